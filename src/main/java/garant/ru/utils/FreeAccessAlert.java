/*
 * Shows a dialog offering to open a free-access web page and remembers in private
 * SharedPreferences whether the user accepted. Callers check needToShow before calling showAlert.
 * The flag that needToShow reads is written only after the positive button launches the view
 * intent, so cancelling leaves the dialog eligible to appear again.
 */
package garant.ru.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import lib.garant.ru.R;

public class FreeAccessAlert {

	private static final String PREFS_NAME = "FreeAccessAlertPrefs";
	private static final String IS_COMPLETE = "IS_COMPLETE";
	private static final String TAG = FreeAccessAlert.class.getName();
	private Context mContext = null;
	private Boolean mIsCompelte = false;

	public FreeAccessAlert(Context context) {
		this.mContext = context;

	}

	/**
	 * Reads the stored flag on every call and defaults to false, so on a first run this returns
	 * true.
	 */
	public boolean needToShow() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		mIsCompelte = prefs.getBoolean(IS_COMPLETE, false);
		return !mIsCompelte;
	}

	public void showAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.free_access_title))
				.setMessage(mContext.getResources().getString(R.string.free_access_message))
				.setCancelable(true)
				.setPositiveButton(mContext.getResources().getString(R.string.go_to_free_access_message), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {


						String freeAccessUrl = mContext.getResources().getString(R.string.free_access_url);

						try {
							// The flag is stored after startActivity. If launching throws, for
							// example when no app can handle the URL, the catch skips the write
							// and the dialog will be offered again.
							Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(freeAccessUrl));
							mContext.startActivity(intent);


							SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);

							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(IS_COMPLETE, true);
							// commit writes to storage before returning, so a later needToShow
							// sees the new value.
							editor.commit();


						} catch (Exception e) {
							e.printStackTrace();
						}


					}
				})
				.setNegativeButton(mContext.getResources().getString(R.string.cancel_free_access_message), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cancelling stores nothing, so needToShow keeps returning true.
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}
}
