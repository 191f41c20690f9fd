package garant.ru.utils.ratecontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import lib.garant.ru.R;

/**
 * Rating dialog shown once the app has been launched the given number of times. Stars at or above
 * the upper bound (or any rating in force mode) lead to the store page, fewer to a message to the
 * support address. Either answer ends the asking; the negative button asks again later.
 */
public class FiveStarsDialog {
	private static final String PREFS_NAME = "FiveStarsDialogPrefs";
	private static final String LAUNCHES = "LAUNCHES";
	private static final String RATED = "RATED";

	private final Context context;
	private final String supportEmail;
	private String rateText;
	private String title;
	private boolean forceMode = false;
	private int upperBound = 4;
	private String positiveButtonCaption = "Ok";
	private String negativeButtonCaption = "Not now";

	public FiveStarsDialog(Context context, String supportEmail) {
		this.context = context;
		this.supportEmail = supportEmail;
	}

	public FiveStarsDialog setRateText(String rateText) {
		this.rateText = rateText;
		return this;
	}

	public FiveStarsDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public FiveStarsDialog setForceMode(boolean forceMode) {
		this.forceMode = forceMode;
		return this;
	}

	public FiveStarsDialog setUpperBound(int upperBound) {
		this.upperBound = upperBound;
		return this;
	}

	public FiveStarsDialog setPositiveButtonCaption(String caption) {
		this.positiveButtonCaption = caption;
		return this;
	}

	public FiveStarsDialog setNegativeButtonCaption(String caption) {
		this.negativeButtonCaption = caption;
		return this;
	}

	/**
	 * Counts this launch; once the count reaches launches, the dialog shows, unless the app was
	 * rated already or the activity is finishing.
	 */
	public void showAfter(int launches, boolean finishing) {
		SharedPreferences prefs = prefs();
		if (prefs.getBoolean(RATED, false)) {
			return;
		}
		int count = prefs.getInt(LAUNCHES, 0) + 1;
		prefs.edit().putInt(LAUNCHES, count).commit();
		if (count >= launches && !finishing) {
			show();
		}
	}

	private void show() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(rateText);
		layout.addView(text);
		final RatingBar ratingBar = new RatingBar(context);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(ratingBar, params);

		new AlertDialog.Builder(context).setTitle(title).setView(layout)
				.setPositiveButton(positiveButtonCaption, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						int rating = (int) ratingBar.getRating();
						if (rating == 0) {
							return;
						}
						prefs().edit().putBoolean(RATED, true).commit();
						if (forceMode || rating >= upperBound) {
							openStore();
						} else {
							sendEmail();
						}
					}
				}).setNegativeButton(negativeButtonCaption, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Ask later: the launches are counted again from zero.
						prefs().edit().putInt(LAUNCHES, 0).commit();
						dialog.cancel();
					}
				}).create().show();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private void openStore() {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(R.string.packageName))));
	}

	private void sendEmail() {
		start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail)).putExtra(Intent.EXTRA_SUBJECT, title));
	}

	private void start(Intent intent) {
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
