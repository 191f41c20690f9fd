/*
 * Main activity of the app. It registers a creator for each screen module and swaps screens in and
 * out through changeView, sharing a static back stack and the static instance field with other
 * classes. onResume reads the last saved screen from settings and restores the selected document
 * when needed. Unless it is returning from a browser to the document screen, it then runs
 * showMain, which runs the database copy task behind a splash layout, rebuilds the main list and
 * reopens the saved screen. onPause writes the screen and document state back to settings, clears
 * the data and database managers and releases the wake lock. Session callbacks schedule the
 * free-access alert, the rating dialog and ads with delays.
 */
package garant.ru;

import static utils.reznic.net.Utils.LOG;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.yandex.metrica.YandexMetrica;

import garant.ru.interfaces.ISearchResponder;
import garant.ru.interfaces.ModuleView;
import garant.ru.interfaces.ModuleViewCreator;
import garant.ru.manager.AdvManager;
import garant.ru.manager.CoversManager;
import garant.ru.manager.DBManager;
import garant.ru.manager.DataManager;
import garant.ru.manager.SessionManager;
import garant.ru.manager.SettingsManager;
import garant.ru.modules.BookmarkModule;
import garant.ru.modules.BookmarkModuleCreator;
import garant.ru.modules.CreationDispatcher;
import garant.ru.modules.DocViewModule;
import garant.ru.modules.DocViewModuleCreator;
import garant.ru.modules.MainModuleCreator;
import garant.ru.modules.SearchModule;
import garant.ru.modules.SearchModuleCreator;
import garant.ru.modules.SearchResultModule;
import garant.ru.modules.SearchResultModuleCreator;
import garant.ru.modules.ServiceModule;
import garant.ru.object.BookmarkObject;
import garant.ru.object.CurrentViewHistory;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;
import garant.ru.object.SearchObject;
import garant.ru.object.SearchResultObject;
import garant.ru.tasks.CopyDBTask;
import garant.ru.tasks.SearchTask;
import garant.ru.utils.Const;
import garant.ru.utils.FreeAccessAlert;
import garant.ru.utils.Params;
import garant.ru.utils.ratecontrol.FiveStarsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lib.garant.ru.R;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

import utils.reznic.net.DateUtils;
import utils.reznic.net.Utils;
import utils.reznic.net.interfaces.IProgressSF;

/**
 * Implements the search callbacks, so a SearchTask started from this activity reports its start
 * and finish back here.
 */
public class GarantActivity extends RoboActivity implements ISearchResponder {
	/**
	 * Screen shown now. It is null until onResume sets it and again after onPause, so the next
	 * changeView then skips tearing down the module shown before the pause.
	 */
	protected CURRENT_VIEW currentView=null;
	/**
	 * Module last shown by changeView. It is used for the ad reload after rotation and for the
	 * delayed ad check after a new session.
	 */
	private ModuleView currentModule = null;
	/**
	 * Once the user confirms the leave-for-web prompt for a link, this flag lets later link
	 * openings skip the dialog. onCreate resets it; showGoToWeb works the same way for GO_TO_WEB.
	 */
	public static boolean showLink = false;
	public static boolean showGoToWeb = false;
	
	
	/**
	 * Back stack of screens shared statically: forward moves in changeView push onto it and Back
	 * handling takes from it. It also holds the last search result for the result screen.
	 */
	public static CurrentViewHistory curHistory = new CurrentViewHistory();
	
	/**
	 * Static handle to the live activity. onCreate and onResume assign it, and dialogs, modules,
	 * toasts and the progress dialog use it as their context.
	 */
	public static GarantActivity instance = null;
	protected ModuleView booksModule;
	protected ModuleView contentModule;
	private ServiceModule serviceModule;
	private SearchModule searchModule;
	private BookmarkModule bookmarksModule;
	private DocViewModule docViewModule;
	private ProgressDialog progressDialog;
	private DisplayMetrics metrics;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Set when startOnlineVersion starts a browser intent. onResume reads it to keep the document
	 * screen without rerunning showMain, then clears it.
	 */
	private boolean isOnlineActivityHasStarted = false;
	/**
	 * Delay in milliseconds for the next session prompt. newSessionStartAfterCount resets it to
	 * one minute, and each scheduled free-access alert moves it one minute later.
	 */
	private long alertTimeout = 0;
	static{
		// Runs once at class load, so RoboGuice is configured before any instance of this activity
		// is built.
		RoboGuice.setUseAnnotationDatabases(false);
	}
	public SettingsManager prefs;
	public DataManager dataManager;
	public DBManager dbManager;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.setLogEnabled(true);
		
        String flurryKey = getString(R.string.flurry_key);
        LOG.d(getClass(), "Flurry key:" + flurryKey);
        FlurryAgent.init(this, flurryKey);
		
		LOG.setAndroid(true);
		
		// The static work folder is assigned before the first DBManager.getInstance() call below;
		// onResume assigns it again on every resume.
		DBManager.WORK_FOLDER = getString(R.string.app_work_folder);
		
		DBManager.getInstance();
		
		LOG.d(getClass(), "deleteLock()");
		// Clears the lock used by CopyDBTask before any copy starts. showMain treats a
		// "fileislocked" error from that task by only logging it.
		CopyDBTask.deleteLock();
		instance = GarantActivity.this;

		// Each screen that changeView builds through CreationDispatcher gets its creator here;
		// MENU_SERVICE is instead built directly with new ServiceModule.
		CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.MENU_BOOKS, new MainModuleCreator());
		CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.DOC_VIEW, new DocViewModuleCreator());
		CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.MENU_BOOKMARKS, new BookmarkModuleCreator());
		CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.MENU_SEARCH, new SearchModuleCreator());
		CreationDispatcher.getInstance().registerModuleViewCreator(CURRENT_VIEW.SEARCH_RESULT, new SearchResultModuleCreator());
		
		dataManager = DataManager.getInstance();
		
		// Without mounted external storage only a toast is shown, and prefs, dbManager, metrics
		// and the wake lock stay unset. onResume creates prefs if it is missing and takes the wake
		// lock only when it exists.
		if (!isFlashCard()) {
			showDialogNoSD();
		} else {
			prefs = new SettingsManager(GarantActivity.this);
			metrics = new DisplayMetrics();
			Display dsp = getWindowManager().getDefaultDisplay();
			dsp.getMetrics(metrics);
			// Screen size and density are copied into static Params fields; onConfigurationChanged
			// refreshes them after each configuration change.
			Params.screenDPI = metrics.density;
			Params.screenW = metrics.widthPixels;
			Params.screenH = metrics.heightPixels;
			Params.screenDensityDPI = metrics.densityDpi;
			Params.screenIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			// Scale factor is the screen width divided by 320; it is recomputed the same way after
			// rotation.
			Params.coef = Params.screenW / 320;
			LOG.d(getClass(), Params.print());
			// Applies the saved orientation preference at once; the reset-settings dialog applies
			// it the same way after writing the defaults.
			if (prefs.getAutoOrientation())
				ServiceModule.enableRotation(instance);
			else
				ServiceModule.disableRotation(instance);
			
			showLink = false;
			showGoToWeb = false;
			
			// A freshly created activity starts with an empty back stack, and the web prompt flags
			// above are reset with it.
			curHistory.clear();
			dbManager = DBManager.getInstance();
			
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Keeps the screen on, dimmed, while the activity runs; onPause releases it and
			// onResume takes it again.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "garant");
			wakeLock.acquire();
			
			// Session and ad managers receive this activity before onResume asks SessionManager
			// for session callbacks.
			SessionManager.getInstance().init(this);
			AdvManager.getInstance().init(this);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		LOG.w("On start activity");
		// Flurry session bracket, opened here and closed in onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LOG.w("On stop activity");
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Returns the versionName from the package manager, or an empty string when the package lookup
	 * throws NameNotFoundException.
	 */
	public String getSoftwareVersion() {
		String s = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			s = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		return s;
	}
	
	public void hideKeyboard(final IBinder token) {
		// Posted to the UI thread, so it can be called from background tasks. Any exception while
		// hiding the keyboard is swallowed.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try{
					InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    mgr.hideSoftInputFromWindow(token, 0);
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	public void showKeyboard(View token) {
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example through
		// hideKeyboard.
		mgr.showSoftInput(token, InputMethodManager.SHOW_FORCED);
	}
	
	public void sendStatisticEvents(String paramName, String paramValue){
		// Sends the single name/value pair as the attributes of one "OnTouch" event. Reporting
		// failures are printed and not rethrown.
		Map<String,Object> eventAttributes = new HashMap<String,Object>();
		eventAttributes.put(paramName, paramValue);
		try {
			YandexMetrica.reportEvent("OnTouch", eventAttributes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void showFreeAccesAlert(final int count){
		// Only every fourth count goes on: count 8 continues, count 9 returns at once. A count of
		// 0 also passes this test.
		if (count % 4 != 0){
			return;
		}
		final FreeAccessAlert freeAccesAlert = new FreeAccessAlert(GarantActivity.this);
		// FreeAccessAlert decides on its own whether it is due; if it is not, alertTimeout stays
		// unchanged.
		if(freeAccesAlert.needToShow() == false){
			return;
		}
		
		// The alert waits alertTimeout milliseconds. If the activity is finishing by then, it is
		// only logged and not shown.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (! GarantActivity.this.isFinishing()) {
					freeAccesAlert.showAlert();
					
				} else {
					LOG.d(getClass(), "showFreeAccesAlert when activity is finishing");
				}
				
			}
		}, alertTimeout);
		// Pushes the next prompt one minute later, so dialogs scheduled in the same session do not
		// appear together.
		alertTimeout += DateUtils.MILIS_PER_MIN;
	}
	
	//Показывать диалог каждый 4й запуск сессии
	void newSessionStartAfterCount(int count){
		LOG.d(getClass(), "newSessionStartAfterCount <" + count + ">");
		// Timeline example: with count 8 and the free-access alert due, that alert is posted at
		// one minute. alertTimeout becomes two minutes, so the rating dialog below is posted at
		// two minutes. With count 9, the rating dialog is posted at one minute.
		alertTimeout = DateUtils.MILIS_PER_MIN;
		showFreeAccesAlert(count);
		// The rating dialog object is built now, but it is configured and shown only when the
		// delayed runnable fires.
		final FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(GarantActivity.this, "mobile@company.example");
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Texts and button captions come from string resources. The upper bound, the value
				// 6 and the activity's finishing state are passed unchanged to FiveStarsDialog,
				// which decides whether to show.
				fiveStarsDialog
				.setRateText(getString(R.string.rate_message))
				.setTitle(getString(R.string.rate_title))
				.setForceMode(false)
				.setUpperBound(4)
				.setPositiveButtonCaption(getString(R.string.rate_ok_button_caption))
				.setNegativeButtonCaption(getString(R.string.rate_nutral_button_caption))
				.showAfter(6, GarantActivity.this.isFinishing());
			}
		}, alertTimeout);
		// The ad campaign version is checked at once; the ads themselves are shown 15 seconds
		// later.
		AdvManager.getInstance().checkAdvCampaignVersion();
		Handler h = new Handler();
		
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				// After 15 seconds ads are shown. The module-specific check then runs for the
				// current module unless it is the document viewer or no module is set.
				AdvManager.getInstance().showAdv(true);
				if ( ! (currentModule == null)){
					if (! (currentModule instanceof DocViewModule)){
						AdvManager.getInstance().showAdvIfNeed(currentModule);
					}
				}
			}
		}, 15000);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LOG.d(getClass(), "onResume()");
		// SessionManager calls back with a session count when it starts a new session, and the
		// handler forwards it to newSessionStartAfterCount.
		SessionManager.getInstance().onResume(new SessionManager.INewSessionHandler() {
			
			@Override
			public void newSessionStartAfterCount(int count) {
				GarantActivity.this.newSessionStartAfterCount(count);
			}
		});
		// Manual Yandex activity tracking runs only on API levels above Froyo and below Ice Cream
		// Sandwich; onPause uses the same range.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
			try {
				YandexMetrica.onResumeActivity(this);	
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Static strings taken from resources are reloaded on every resume.
		DBManager.WORK_FOLDER = getString(R.string.app_work_folder);
		Const.EXTERNAL_DOC_URL = getString(R.string.external_doc_url);
		Const.dateNow = getString(R.string.now);
		Const.dateLater = getString(R.string.now2);
		
		//Задаем обновленную БД
		dbManager = DBManager.getInstance();
		curHistory.clear();
		instance = GarantActivity.this;
		// prefs is still null here when onCreate found no mounted storage.
		if (prefs == null)
			prefs = new SettingsManager(GarantActivity.this);
		// Takes the wake lock again after onPause released it, but only if onCreate created one
		// and it is not already held.
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
		
		// Restores the screen saved by onPause. With no saved screen it falls back to the books
		// menu and clears the stored document history.
		currentView = prefs.getCurrentView();
		if (currentView == null) {
			currentView = CURRENT_VIEW.MENU_BOOKS;
			curHistory.clear();
			if (prefs != null) {
				prefs.setCurentView(CURRENT_VIEW.MENU_BOOKS);
				prefs.setDocHistory(null);
			}
		}
        // When returning to the document screen with no selected document, prefs.getDoc fills a
        // fresh DocumentState and the shared history. The state becomes the selection only if its
        // rowID is non-zero.
        if (currentView != null && currentView == CURRENT_VIEW.DOC_VIEW && dataManager.selectedDoc == null) {
            DocumentState doc = new DocumentState();
            prefs.getDoc(doc, curHistory);
            if (doc != null && doc.rowID != 0)
                dataManager.selectedDoc = doc;
        }
        if (currentView != null && currentView == CURRENT_VIEW.MENU_CONTENT) {
			restoreContentHistory();
		}
        // By operator precedence the second test reads (screen set and not DOC_VIEW) or no browser
        // was opened. So after coming back from a browser to the document screen, only the main
        // list is rebuilt and the document module stays as it was. Every other resume runs
        // showMain.
        if (currentView != null && currentView == CURRENT_VIEW.DOC_VIEW && getOnlineActivityHasStarted()) {
        	InitMainPageItems();
        }
        if (currentView != null && currentView != CURRENT_VIEW.DOC_VIEW || !getOnlineActivityHasStarted()) {
			showMain();
		}
        
        // Clears the flag, so only the first resume after startOnlineVersion takes that shortcut.
        setIsOnlineActivityHasStarted(false);
	}
	
	private void showDialogNoSD() {
        // Uses the static instance as context; onCreate assigns it before its storage check calls
        // this.
        Toast.makeText(instance, getString(R.string.no_sd_card), Toast.LENGTH_LONG).show();
	}
	
	public void startOnlineVersion(String url) {
		try{
			// Opens the URL in whatever app handles ACTION_VIEW and records that an external
			// activity started. If starting it throws, the error is printed and the flag keeps its
			// old value.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(url));
			instance.startActivity(intent);
			setIsOnlineActivityHasStarted(true);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public enum DIALOG_TYPE{RESET_SETTINGS,GO_TO_WEB, GO_TO_LINK}
	public void showDialog(DIALOG_TYPE type, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // GO_TO_LINK and GO_TO_WEB behave the same with separate flags. The first call shows a
        // confirmation dialog, and once the user confirms, later calls open the URL directly until
        // onCreate resets the flag.
        switch(type) {
        case GO_TO_LINK:

        if(showLink){
        	startOnlineVersion(url);
        }else{
        builder.setMessage(getResources().getString(R.string.to_web_message))
        .setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.to_web_positive_button), new DialogInterface.OnClickListener() {
        	
        	public void onClick(DialogInterface dialog, int id) {
        		showLink = true;	
        		startOnlineVersion(url);
        	}
        })
        .setNegativeButton(getResources().getString(R.string.to_web_negative_button), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		// The negative button only cancels the dialog while the activity is still alive.
        		if (!instance.isFinishing()){
        			dialog.cancel();
        		}
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
        
        }
        
        
        break;
        case GO_TO_WEB:
            if(showGoToWeb){
            	startOnlineVersion(url);
            }else{
            builder.setMessage(getResources().getString(R.string.to_web_message))
            .setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.to_web_positive_button), new DialogInterface.OnClickListener() {
            	
            	public void onClick(DialogInterface dialog, int id) {
            		showGoToWeb = true;	
            		startOnlineVersion(url);
            	}
            })
            .setNegativeButton(getResources().getString(R.string.to_web_negative_button), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		if (!instance.isFinishing()){
            			dialog.cancel();
            		}
            	}
            });
            AlertDialog alert = builder.create();
            alert.show();
            }
            break;
        case RESET_SETTINGS:
                // The positive button writes every default setting from Const and then applies the
                // orientation rule at once.
                builder.setMessage(getResources().getString(R.string.reset_message))
                       .setCancelable(true)
                       .setPositiveButton(getResources().getString(R.string.reset_positive_button), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               prefs.setAutoOrientation(Const.STANDART_SETTINGS_ORIENTATION);
                               prefs.setFont(Const.STANDART_SETTINGS_FONT);
                               prefs.setSearchOptions(Const.STANDART_SETTINGS_SEARCH_OPTION);
                               prefs.setRecentSize(Const.STANDART_SETTINGS_RECENT_SIZE);
                               prefs.setSearchListSize(Const.STANDART_SETTINGS_SEARCH_SIZE);
                               if (prefs.getAutoOrientation())
                                   ServiceModule.enableRotation(GarantActivity.instance);
                               else
                                   ServiceModule.disableRotation(GarantActivity.instance);
                           }
                       })
                       .setNegativeButton(getResources().getString(R.string.reset_negative_button), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               if (!instance.isFinishing())
                                   dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
                break;
        default:
                break;
        }
	}
	
	private boolean isFlashCard() {
		// True only when the external storage state is MEDIA_MOUNTED; read-only or absent storage
		// counts as missing.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle saver) {
		// Nothing is stored in the bundle. Screen and document state are kept in settings by
		// onPause instead.
		LOG.d(getClass(), "onSaveInstanceState()");
		super.onSaveInstanceState(saver);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle reader) {
		super.onRestoreInstanceState(reader);
		LOG.d(getClass(), "onRestoreInstanceState() " + reader);
	}
	
	public void InitMainPageItems() {
		// Replaces the main-menu list with a fresh load from the database, sorts it, and then sets
		// cover image paths on the sorted items.
		dataManager.parents.clear();
		dataManager.parents = dbManager.loadListForMainMenu();
		// Case-insensitive order by shortDescription: both values are lowercased and sorted, and a
		// comes first when it equals the smaller one. Example: a "beta", b "Alpha" gives
		// ["alpha","beta"]; "beta" does not equal "alpha", so the result is 1 and "Alpha" sorts
		// first. If either description is null, the pair counts as equal.
		Collections.sort(dataManager.parents, new Comparator<DocumentState>(){
			public int compare(DocumentState a, DocumentState b) {
				int ret = 0;
				if(a.shortDescription != null && b.shortDescription != null){
					String l[] = {a.shortDescription.toLowerCase(), b.shortDescription.toLowerCase()};
					Arrays.sort(l);
					ret = l[0].equals(l[1]) ? 0 : a.shortDescription.equalsIgnoreCase(l[0]) ? -1 : 1;
				}
				return ret;
			}
		});
		initMainItemsImagesPath();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LOG.d(getClass(), "|||onConfigurationChanged()");
		// The document viewer adjusts its own layout to the new configuration.
		if (currentView != null && currentView == CURRENT_VIEW.DOC_VIEW && docViewModule != null)
			docViewModule.onConfigurationChanged();
		// The ad reload is posted with a 100 ms delay instead of running inside this callback.
		if (currentView != null && currentModule != null)
			(new Handler()).postDelayed(new Runnable() {
				
				@Override
				public void run() {
					currentModule.reloadAdv();
				}
			}, 100);
		
		// Orientation, width, height, density DPI and the scale factor are recomputed from fresh
		// metrics. screenDPI keeps the value set in onCreate.
		Params.orientation = newConfig.orientation;
		Params.screenIsPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Params.screenW = metrics.widthPixels;
		Params.screenH = metrics.heightPixels;
		Params.screenDensityDPI = metrics.densityDpi;
		Params.coef = Params.screenW / 320;
		LOG.d(getClass(), Params.print());
		// Sets the splash image again if the progress layout is on screen.
		reloadProgressDialogBackground();
	}
	
	public void showMain() {
		LOG.d(getClass(), "showMain");
		try {

			// CopyDBTask reports through IProgressSF, and both callbacks post their work to the UI
			// thread before touching views.
			new CopyDBTask(new IProgressSF() {
				//показ прогресса до копирования
				@Override
				public void onStartLoading() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// COPY_DB shows the full-screen progress layout rather than the
							// dialog.
							showProgressDialog(TASK.COPY_DB);
						}
					});
				}
				//показ основного экрана после копирования
				@Override
				public void onFinishLoading(final Object error) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LOG.d(GarantActivity.class, "onFinishLoading " + error);
							// On success the main list is rebuilt and the saved screen, or the
							// books menu, is opened. isBackPressed is true, so nothing is pushed
							// onto history.
							if(error == null){
								LOG.d(getClass(), "currentView "+currentView);
								InitMainPageItems();
								
								if (currentView == null)
									changeView(CURRENT_VIEW.MENU_BOOKS, true);
								else
									changeView(currentView, true);
								dismissProgressDialog();
							} else {
								LOG.e(getClass(), (String)error);
								// A "fileislocked" error is only logged; any other error shows the
								// missing-storage toast.
								if ("fileislocked".equalsIgnoreCase(((String)error))) {
									
								} else
									showDialogNoSD();
							}
						}
					});
				}
			}).execute(instance);
		} catch (Exception e){
			// An exception while starting the task is logged, and any progress dialog is
			// dismissed.
			LOG.e(getClass(), e, "");
			dismissProgressDialog();
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down is always consumed here and never passed to the superclass. Other keys,
        // and Back events with other actions, go to the default handling.
        boolean handled = true;
		
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				LOG.d(getClass(), "KEYCODE_BACK currentView "+ currentView+" prevs:  "+curHistory.getPreviousNotRemove());
				if (currentView != null) {
					switch (currentView) {
					// SEARCH_RESULT builds a result module for the stored search and shows it.
					// Execution then falls through to the next cases and changes to the previous
					// screen from history.
					case SEARCH_RESULT:
						CreationDispatcher cd = CreationDispatcher.getInstance();
						ModuleViewCreator creator = cd.getModuleViewCreator(CURRENT_VIEW.SEARCH_RESULT);
						SearchResultModule srm = (SearchResultModule) creator.createModuleView(instance);
						srm.setObject(curHistory.searchObject);
						srm.onShow();
					case MENU_BOOKMARKS:
					case MENU_SEARCH:
						// Unlike the logging call above, which uses getPreviousNotRemove, this
						// takes the previous screen with getPrevious. isBackPressed true keeps the
						// screen being left off the stack.
						changeView(curHistory.getPrevious(), true);
						return handled;
					case DOC_VIEW:
						// Document, content and service screens handle Back inside their own
						// modules.
						if (docViewModule != null){
							docViewModule.onBackPressed();
						}
						return handled;
					case MENU_CONTENT:
 						if (contentModule != null)
 							contentModule.onBack();
 						return handled;
					case MENU_SERVICE_SETTINGS:
						if (serviceModule != null)
							serviceModule.goBackToService();
						return handled;
					case MENU_SERVICE_SETTINGS_ANY:
						if (serviceModule != null)
							serviceModule.goBackToSettings();
						return handled;
					default:
						break;
					}
					break;
				}
				return handled;
        default:
            break;
			}
		}
        
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	
	
	@Override
	protected void onPause() {
		LOG.d(getClass(), "onPause");
		// Order matters: the screen is saved before currentView is cleared below and before the
		// managers drop their data.
		SessionManager.getInstance().onPause();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
			try {
				YandexMetrica.onPauseActivity(this);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// For the document screen, the module's history JSON and current node are saved so
		// onResume can reopen it. If there is no module or no node, the stored history is cleared
		// instead.
		if (currentView == CURRENT_VIEW.DOC_VIEW) {
			prefs.setCurentView(currentView);
            if (docViewModule != null) {
                prefs.setDocHistory(docViewModule.history.toJSONString());
                DocumentState stateForHistory = docViewModule.getCurrentNodeForHistory();
                if (stateForHistory != null) {
                    prefs.setDoc(stateForHistory, curHistory);
                } else {
                    prefs.setDocHistory(null);
                }
            } else {
                prefs.setDocHistory(null);
            }
		} else if (currentView == CURRENT_VIEW.MENU_CONTENT) {
			saveContentHistory();
		} else
			prefs.setCurentView(CURRENT_VIEW.MENU_BOOKS);
		// With currentView null, the next changeView does not stop or destroy the module that was
		// shown before the pause.
		currentView = null;
		
		if (dataManager != null) {
			// Cached data in both managers is dropped; onResume and showMain load it again.
			dataManager.clear();
		}
		if (dbManager != null) {
			dbManager.clear();
		}
		
		try {
			// Releases the lock only if it is held, matching onResume, which takes it only when it
			// is not held.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {
			Utils.logE(getClass(), e, "onStop()");
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		LOG.d(getClass(), "onDestroy");
		super.onDestroy();
	}
	
	public void setProgressBackground() {
		// Replaces the whole content view with the progress layout and sets the splash image if
		// that view is visible.
		setContentView(R.layout.progress);
		ImageView splashView = (ImageView) findViewById(R.id.splashView);
		if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
			splashView.setImageDrawable(getResources().getDrawable(R.drawable.progress_fon));
		}
	}
	
	public enum TASK{COVER, LOADING, COPY_DB, SEARCH}
	public void showProgressDialog(TASK task) {
		// Any dialog already on screen is dismissed first.
		dismissProgressDialog();
		if (instance.isFinishing()) {
			LOG.w(getClass(), "instance isFinishing");
			return;
		}
		
		// COPY_DB swaps in the progress layout and returns before the dialog is created or shown.
		if (task == TASK.COPY_DB) {
			setProgressBackground();
			return;
		}
		
		// The dialog is created once and reused. Users cannot cancel it, and it shows an
		// indeterminate spinner.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(instance);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
		}
		
		synchronized (progressDialog) {
			// The message depends on the task; COVER and LOADING get the generic wait text.
			switch(task) {
			case COPY_DB:
				progressDialog.setMessage(instance.getString(R.string.wait_db));
				break;
			case SEARCH:
				progressDialog.setMessage(instance.getString(R.string.wait_search));
				break;
			default:
				progressDialog.setMessage(instance.getString(R.string.wait));
			}
			
			// Finishing is checked again right before show.
			if (instance.isFinishing()) {
				LOG.w(getClass(), "instance isFinishing");
			} else {
				progressDialog.show();
			}
		}
	}
	
	public void dismissProgressDialog() {
		LOG.d(getClass(), "dismissProgressDialog");
		// Dismisses only a dialog that is showing, and only on a live activity. The dialog object
		// is kept for reuse.
		if (progressDialog != null && progressDialog.isShowing()) {
			if (instance != null && !instance.isFinishing()) {
				progressDialog.dismiss();
			} else {
				LOG.w(getClass(), "activity is null");
			}
		}
	}
	
	public void reloadProgressDialogBackground() {
		// Unlike setProgressBackground, this leaves the content view unchanged.
		ImageView splashView = (ImageView) findViewById(R.id.splashView);
		if (splashView != null && splashView.getVisibility() == View.VISIBLE) {
			splashView.setImageDrawable(getResources().getDrawable(R.drawable.progress_fon));
		}
	}
	
	public void startSearch(String query) {
		// SearchTask gets this activity as its responder and runs the query after
		// prepareQueryForAllDocs rewrites it.
		SearchTask task = new SearchTask(query, this);
		task.execute(task.prepareQueryForAllDocs(query));
	}

	@Override
	public void onStartSearch() {
		showProgressDialog(TASK.SEARCH);
	}

	@Override
	public void onFinishSearch(SearchObject rez) {
		// The result is kept in history for the result screen. A non-null result is also saved to
		// the search list in the database. The result screen then opens as a forward move.
		curHistory.searchObject = rez;
		if (rez != null)
			dbManager.addSearchToDB(rez.obj);
		changeView(CURRENT_VIEW.SEARCH_RESULT, false);
		dismissProgressDialog();
	}
	
	public void changeView(CURRENT_VIEW view, boolean isBackPressed) {
		
		LOG.d(getClass(), "changeView to " + view);
		// Tears down the screen being left: the document module is destroyed and the bookmarks
		// module stopped. Other modules are kept as they are.
		if (currentView != null) {
			switch(currentView) {
			case DOC_VIEW:
				if (docViewModule != null)
					docViewModule.onDestroy();
				break;
			case MENU_BOOKMARKS:
				if (bookmarksModule != null)
					bookmarksModule.onStop();
				break;
			default:
			}
		}
		
		// A null target shows a new books module with the keyboard hidden.
		if (view == null) {
			CreationDispatcher cd = CreationDispatcher.getInstance();
			ModuleViewCreator creator = cd.getModuleViewCreator(CURRENT_VIEW.MENU_BOOKS);
			booksModule = creator.createModuleView(instance);
			currentModule = booksModule;
			booksModule.onShow();
			getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
			currentView = CURRENT_VIEW.MENU_BOOKS;
		} else {
			// Forward moves push the screen being left, except moves to the books menu; back moves
			// push nothing. Example: going from MENU_BOOKS to MENU_SEARCH with isBackPressed false
			// pushes MENU_BOOKS, and Back then returns to it.
			if (view != null && view != CURRENT_VIEW.MENU_BOOKS && !isBackPressed) {
				curHistory.addHistory(currentView);
			}
			
			switch (view) {
			case MENU_BOOKMARKS:
				// Bookmarks, search, content and service modules are created once and reused on
				// later visits. Search result and books modules are built new each time.
				if (bookmarksModule == null) {
					CreationDispatcher cd = CreationDispatcher.getInstance();
					ModuleViewCreator creator = cd.getModuleViewCreator(CURRENT_VIEW.MENU_BOOKMARKS);
					bookmarksModule = (BookmarkModule) creator.createModuleView(instance);
				}
				
				bookmarksModule.onShow();
				currentModule = bookmarksModule;
				break;
				
			case MENU_SEARCH:
				if (searchModule == null){
					CreationDispatcher cd = CreationDispatcher.getInstance();
					ModuleViewCreator creator = cd.getModuleViewCreator(CURRENT_VIEW.MENU_SEARCH);
					searchModule = (SearchModule) creator.createModuleView(instance);
				}
				
				searchModule.onShow();
				currentModule = searchModule;
				break;
				
			case SEARCH_RESULT:
				// Without a stored result, the newest saved search, at index 0, is run again, and
				// its onFinishSearch comes back here with the result set. If no search was saved,
				// nothing new is shown.
				if (curHistory.searchObject == null) {
					//показываем последний поиск
					ArrayList<SearchResultObject> objList = dbManager.getSearchesFromDB();
					if (!objList.isEmpty()) {
						SearchResultObject obj = objList.get(0);
						startSearch(obj.searchQuery);
					}
				} else {
					CreationDispatcher cd = CreationDispatcher.getInstance();
					ModuleViewCreator creator = cd.getModuleViewCreator(CURRENT_VIEW.SEARCH_RESULT);
					SearchResultModule srm = (SearchResultModule) creator.createModuleView(instance);
					srm.setObject(curHistory.searchObject);

					srm.onShow();
					currentModule = srm;
				}
				break;
				
			case MENU_CONTENT:
				if (contentModule == null) {
					CreationDispatcher cd = CreationDispatcher.getInstance();
					ModuleViewCreator creator = cd.getModuleViewCreator(CURRENT_VIEW.MENU_CONTENT);
					contentModule = creator.createModuleView(instance);
				} 
				contentModule.onShow();
				currentModule = contentModule;
				break;
				
			case MENU_SERVICE:
				if (serviceModule == null) {
					serviceModule = new ServiceModule(instance);
				}
				
				serviceModule.onShow();
				currentModule = serviceModule;
				break;
				
			case DOC_VIEW:
                // With no selected document, a new books module is shown instead of the viewer.
                if (dataManager.selectedDoc != null) {
                    if (currentView != CURRENT_VIEW.DOC_VIEW)
                        sendStatisticEvents("OnDocument", String.valueOf((dataManager.selectedDoc.rowID >> 32) + 100000));

                    currentView = CURRENT_VIEW.DOC_VIEW;
                    // The document module is created and initialized once and reused after that;
                    // onShow runs on every visit.
                    if (docViewModule == null) {
                        CreationDispatcher cd = CreationDispatcher.getInstance();
                        ModuleViewCreator creator = cd.getModuleViewCreator(CURRENT_VIEW.DOC_VIEW);
                        docViewModule = (DocViewModule) creator.createModuleView(instance);
                        docViewModule.init();
                    }

                    docViewModule.onShow();
                    currentModule = docViewModule;
                } else {
                    CreationDispatcher cd = CreationDispatcher.getInstance();
                    ModuleViewCreator creator = cd.getModuleViewCreator(CURRENT_VIEW.MENU_BOOKS);
                    booksModule = creator.createModuleView(instance);
                    booksModule.onShow();
                    currentModule = booksModule;
                }
                    break;
			// These two screens show nothing from here; only currentView changes after the switch.
			case MENU_SERVICE_SETTINGS:
				break;
			case MENU_SERVICE_SETTINGS_ANY:
				break;
			// MENU_BOOKS takes this branch: a new books module is built and the keyboard is
			// hidden.
			default:
				CreationDispatcher cd = CreationDispatcher.getInstance();
				ModuleViewCreator creator = cd.getModuleViewCreator(CURRENT_VIEW.MENU_BOOKS);
				booksModule = creator.createModuleView(instance);
				booksModule.onShow();
				currentModule = booksModule;
				
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				break;
			}
			// Assigned after the switch, so on the next call the teardown above sees the screen
			// being left.
			currentView = view;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Group 1001 marks bookmark rows and group 1002 search rows. The item id is the row
		// position, which onContextItemSelected reads back.
		if (v.getId() == R.id.lv_bookmarks) {
			menu.add(1001, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0, getString(R.string.delete));
		} else if (v.getId() == R.id.lv_search) {
			menu.add(1002, ((AdapterView.AdapterContextMenuInfo) menuInfo).position, 0, getString(R.string.delete));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
	    boolean handled = true;
	    BookmarkObject bookmarkObj;
	    SearchResultObject searchObj;
	    // Deletes the row at the stored position from the database and from the adapter, then
	    // refreshes the list. If the matching module is null, the item goes to the superclass.
	    if (item.getGroupId() == 1001) {
	    	if (bookmarksModule != null) {
	    		bookmarkObj = bookmarksModule.adapter.getItem(item.getItemId());
				dbManager.removeBookmarkFromDB(bookmarkObj.rowID, bookmarkObj.date);
				bookmarksModule.adapter.remove(bookmarkObj);
				bookmarksModule.adapter.notifyDataSetChanged();
				return handled;
			}
		} else if (item.getGroupId() == 1002) {
			if (searchModule != null) {
				searchObj = searchModule.adapter.getItem(item.getItemId());
				dbManager.removeSearchFromDB(searchObj);
				searchModule.adapter.remove(searchObj);
				searchModule.adapter.notifyDataSetChanged();
				return handled;
			}
		} 
	    handled = super.onContextItemSelected(item);
	    return handled;
	}
	
	public void notifyRecentUpdated() {
		// Refreshes the books list on the UI thread, and only while the books screen is current.
		if(currentView == CURRENT_VIEW.MENU_BOOKS && booksModule != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					booksModule.notifyUpdateList();
				}
			});
		}
	}
	
	public void initMainItemsImagesPath() {
		// CoversManager sets cover paths on the main menu items, so it runs after they are loaded
		// and sorted.
		CoversManager.initPath(dataManager.parents);
	}

	/**
	 * Each screen carries a fixed numeric code, from 1 for MENU_BOOKS to 9 for MENU_CONTENT.
	 */
	public enum CURRENT_VIEW{
		MENU_BOOKS(1), MENU_BOOKMARKS(2), MENU_SEARCH(3),
		MENU_SERVICE(4), DOC_VIEW(5), MENU_SERVICE_SETTINGS(6),
		MENU_SERVICE_SETTINGS_ANY(7), SEARCH_RESULT(8), MENU_CONTENT(9);
		
		public long value;
		
		CURRENT_VIEW(long value){
			this.value = value;
		}
		
		public static CURRENT_VIEW getViewByLong(Long val) {
			// Linear search by code, compared through intValue. An unknown code such as 42 falls
			// back to MENU_BOOKS.
			CURRENT_VIEW[] arrValues = CURRENT_VIEW.values();
			for (CURRENT_VIEW view: arrValues){
				if (view.value == val.intValue()) return view;
			}
			return MENU_BOOKS;
		}
	}
	
	public CURRENT_VIEW getViewFromHistory() {
		// Returns the previous screen from history, or the books menu when history returns none.
		CURRENT_VIEW view = curHistory.getPrevious();
		if (view == null) {
			view = CURRENT_VIEW.MENU_BOOKS;
		}
		return view;
	}
	
	public void saveContentHistory() {
	}
	
	public void clearHistory() {
	}

	public void restoreContentHistory() {
	}

	public boolean getOnlineActivityHasStarted() {
		return isOnlineActivityHasStarted;
	}

	public void setIsOnlineActivityHasStarted(boolean isOnlineActivityHasStarted) {
		this.isOnlineActivityHasStarted = isOnlineActivityHasStarted;
	}

	/**
	 * Если версия рабочей БД устарела, переводит закладки и историю на ключи новой структуры БД
	 * и сбрасывает текущий экран на главный.
	 */
	public void updateLocalStoredInformation() {
		// User tables and structure are checked before the stored version is read.
		DBManager.getInstance().checkWorkDBUserTables();
		DBManager.getInstance()
				.checkWorkDBStructure();
		int workDBVersion = DBManager.getInstance().getDBVersion();
		int update_bookmarks_version_code = getResources().getInteger(R.integer.update_bookmarks_version_code);
		// Runs only when the stored version is below the resource value. The new version is
		// written in finally, so an exception stops the conversion partway and later calls skip
		// it.
		if (workDBVersion < update_bookmarks_version_code) {
			LOG.d(getClass(), "Started to update db version from:" + workDBVersion + " to:" + update_bookmarks_version_code);
			try {
				//Приводим все ссылку к новому формату
				prefs.setCurentView(CURRENT_VIEW.MENU_BOOKS);
				currentView = CURRENT_VIEW.MENU_BOOKS;
				curHistory.clear();
				prefs.setDocHistory(null);
				ArrayList<BookmarkObject> bookmarks = DBManager.getInstance().getBookmarksFromDB();
				for (BookmarkObject bookmarkObject : bookmarks) {
					// A bookmark is converted only when its key no longer finds a document. It is
					// replaced by one pointing at the deepest first child, with title and
					// description kept, scroll and paragraph offset reset, and the paragraph
					// anchor built from the new key.
					if(DBManager.getInstance().getDocByKey(bookmarkObject.rowID) == null) {
						LOG.d(getClass(), "Find unexisted bookmark with key:" + bookmarkObject.rowID);
						long convertTo = convertNode(bookmarkObject.rowID);
						BookmarkObject convertedBookMark = new BookmarkObject();
						convertedBookMark.rowID = convertTo;
						convertedBookMark.title = bookmarkObject.title;
						convertedBookMark.desc = bookmarkObject.desc;
						convertedBookMark.scrollY = 0;
						convertedBookMark.paragraf = "rowid_"+convertTo;
						convertedBookMark.paragrafOffset = "0";
						DBManager.getInstance().removeBookmarkFromDB(bookmarkObject.rowID, bookmarkObject.date);
						DBManager.getInstance().addBookmarkToDB(convertedBookMark);
					}
				}
				ArrayList<RecentObject> recents = DBManager.getInstance().getRecentFromDB();
				for (RecentObject recentObject : recents) {
					// Recent entries follow the same rule; only the title is carried over.
					if(DBManager.getInstance().getDocByKey(recentObject.rowID) == null) {
						LOG.d(getClass(), "Find unexisted recent with key:" + recentObject.rowID);
						long convertTo = convertNode(recentObject.rowID);
						RecentObject convertedRecent = new RecentObject();
						convertedRecent.rowID = convertTo;
						convertedRecent.title = recentObject.title;
						convertedRecent.scrollY = 0;
						convertedRecent.paragraf = "rowid_"+convertTo;
						convertedRecent.paragrafOffset = "0";
						DBManager.getInstance().removeRecentFromDB(recentObject.rowID);
						DBManager.getInstance().addRecentToDB(convertedRecent);
					}
				}
			} catch (Exception e) {
				LOG.e(getClass(), e, "update db version " + e.getMessage());
			} finally {
				DBManager.getInstance().setDBVersion(update_bookmarks_version_code);
				LOG.d(getClass(), "db version successfully updated to version: " + update_bookmarks_version_code);
			}
		}
	}

	// Спускается от корня документа по первым дочерним узлам до самого глубокого и возвращает его ключ
	private long convertNode(long key) {
		// Clears the low 32 bits to get the document root key; for example, key 0x0000000500000007
		// becomes 0x0000000500000000.
		long doc_key =  ((key >> 32) << 32);
		DocumentState documentState = new DocumentState();
		documentState.rowID = doc_key;
		DocumentState lastChild = documentState;
		List<DocumentState> parent = null;
		// Each pass loads the children of the first child of the level before. The loop stops at a
		// node with no children and returns the first element of the last non-empty level. If the
		// root has no children, the root key itself is returned.
		List<DocumentState> result = dbManager.loadChildByParentOnlyRowidCached(documentState.rowID, new HashSet<>());
		while (result != null && result.size() > 0) {
			parent = result;
			result = dbManager.loadChildByParentOnlyRowidCached(result.get(0).rowID, new HashSet<>());
		}
		if(parent != null && parent.size() > 0 ) {
			lastChild = parent.get(0);
		}
		return lastChild.rowID;
	}
}
