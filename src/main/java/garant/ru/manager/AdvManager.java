/*
 * Decides when to show a rotating banner, records clicks and closes, and keeps that state in the
 * "AdvPrefs" preferences. A caller gets the shared instance, calls init with the activity, and
 * then calls showAdvIfNeed with a handler. showAdvIfNeedImpl goes on only when the show flag is
 * set, the handler's needToShow agrees, showCondition passes and the host was found reachable.
 * showCondition checks the campaign window and a one-day pause since the last click, and once per
 * showAdv(true) starts a background host check that re-enters showAdvIfNeedImpl on success. A
 * shown banner is hidden after one minute by a timer, which onLink and onClose cancel, and
 * SessionManager's session number decides which banner is picked.
 */
package garant.ru.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.yandex.metrica.YandexMetrica;

import garant.ru.GarantActivity;
import garant.ru.web.HttpStatisticsClient;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jedi.tuple.Tuple2;

import lib.garant.ru.R;

import utils.reznic.net.Utils;

public class AdvManager {
	private static final String TAG = AdvManager.class.getName();
	
	private static AdvManager instance;
	
	private static final String PREFS_NAME = "AdvPrefs";
	private static final String IS_ADV_COMPLETED = "advCompleted";
	private static final String ADV_LINK_COUNT = "advLinkCount";
	private static final String ADV_LAST_SHOWN_DATE = "advLastShownDate";
	private static final String SESSION_FOR_INDEX = "sessionForIndex";
	private static final String ADV_INDEX = "advIndex";
	private static final String ADV_CAMPAIGN_VERSION= "advCampaignVersion";
	
	/**
	 * Implemented by the view hosting the banner: showAdv toggles it, and needToShow lets the view
	 * refuse a show, asked before every attempt in showAdvIfNeedImpl.
	 */
	public interface IAdvVisibilityHandler {
		void showAdv(boolean flag);
		boolean needToShow();
	}
	
	/**
	 * One day, 86,400,000 ms; after a click the banner stays hidden until more than this has
	 * passed.
	 */
	private final long kIntervalDate = 60 * 60 * 24 * 1000;
	/**
	 * 31 days, 2,678,400,000 ms; the 60L makes the product long, since as an int it would pass
	 * Integer.MAX_VALUE (2,147,483,647) and overflow.
	 */
	private final long kAdvCampaignDuration = 60L * 60 * 24 * 31 * 1000;
	
	private GarantActivity context;
	/**
	 * Each entry pairs (image, placeholder) drawable ids with the link opened on click; the stored
	 * ADV_INDEX selects the entry.
	 */
	private List<Tuple2<Tuple2<Integer, Integer>, String>> mAdvResourceList;
	private int mAdvLinkCount;
	private boolean mAdvCompleted;
	private long mLastShownDate;
	/**
	 * Set by showAdv and cleared by the hide timer, onLink and onClose; while false
	 * showAdvIfNeedImpl returns at once.
	 */
	private boolean mShowAdv;
	private IAdvVisibilityHandler mAdvHandler;
	private Timer mHideTimer;
	private String mHost;
	private int mPort;
	/**
	 * One minute, 60,000 ms, before the hide timer takes the banner down.
	 */
	private final long kHideAdvDelay = 1000 * 60 * 1;
	/**
	 * Together these limit the reachability check to once per showAdv(true): the first blocks
	 * repeated background checks, the second records a successful result.
	 */
	private boolean mAdvHostWasCheckedOnce;
    private boolean mAdvHostAvailable;
	/**
	 * Stays Long.MAX_VALUE until init computes the campaign start.
	 */
	private long mAdvCampaignStartDate;
	
	public AdvManager() {
		context=null;
		
		mAdvLinkCount = 0;
		mAdvCompleted = false;
		mLastShownDate = 0;
		mShowAdv = false;
		mAdvHandler = null;
		mHideTimer = null;
		mAdvHostWasCheckedOnce = false;
		mAdvHostAvailable = false;
		mAdvCampaignStartDate = Long.MAX_VALUE;
	}
	
	public static AdvManager getInstance() {
		if (null == instance) {
            instance = new AdvManager();
        }

        return instance;
	}
	
	/**
	 * Must run before any other method that uses context; it builds the banner list, fixes the
	 * campaign start and reads host, port and stored state, and an exception is logged and leaves
	 * later fields unset.
	 */
	public void init(GarantActivity ctx) {
        Log.d(TAG, "init");
        try {
        	mAdvResourceList = new ArrayList<Tuple2<Tuple2<Integer, Integer>, String>>();
        	
        	mAdvResourceList.add(
        		new Tuple2<Tuple2<Integer, Integer>, String>(
        		  new Tuple2<Integer, Integer>(R.drawable.arseniy, R.drawable.arseniy_placeholder),
        		  "http://www.fund.example/children/child_one/?utm_source=garantapp&utm_medium=banner&utm_campaign=campaign_one960"
        		)
        	);
        	
        	mAdvResourceList.add(
        		new Tuple2<Tuple2<Integer, Integer>, String>(
        		   new Tuple2<Integer, Integer>(R.drawable.liza, R.drawable.liza_placeholder), 
        		   "http://www.fund.example/children/child_two/?utm_source=garantapp&utm_medium=banner&utm_campaign=campaign_two960"
        		)         		
        	);
        	    	
        	//May 4, 2017, 0:00:00 GMT
        	GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        	// The month argument of GregorianCalendar.set is zero-based, and this set does not
        	// clear milliseconds, so the start keeps the millisecond of the calendar's creation.
        	today.set(2017, 4, 4, 0, 0, 0);
            mAdvCampaignStartDate = today.getTimeInMillis();
        	
        	context    = ctx;
        	
        	mHost= context.getResources().getString(R.string.adv_host);
        	mPort= context.getResources().getInteger(R.integer.adv_host_port);
        	
        	// Runs last because it reads preferences through the context assigned just above.
        	loadStoredAdvInfo();
        }
        catch (Exception e) {
        	Utils.LOG.e(getClass(), e, e.getMessage());
        }
	}
	
	/**
	 * Removes every stored counter except the campaign version and zeroes the matching fields;
	 * checkAdvCampaignVersion is its only caller.
	 */
	private void reset() {
		SharedPreferences settings = context.getSharedPreferences(AdvManager.PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
	    editor.remove(IS_ADV_COMPLETED); 
	    editor.remove(ADV_LINK_COUNT);
	    editor.remove(ADV_LAST_SHOWN_DATE);
	    editor.remove(ADV_INDEX);
	    editor.remove(SESSION_FOR_INDEX);
	     
	    editor.commit(); 
	    
        this.mAdvCompleted = false;
        this.mAdvLinkCount = 0;
    	this.mLastShownDate = 0;
    	
	}
	
	/**
	 * A stored version of 0 is assumed when none exists; a higher resource value, say 2 over a
	 * stored 1, clears the stored state and saves 2, so the campaign starts over.
	 */
	public void checkAdvCampaignVersion() {
		int version = context.getResources().getInteger(R.integer.adv_campaign_version);
		SharedPreferences settings = context.getSharedPreferences(AdvManager.PREFS_NAME, 0);
		int storedVersion = settings.getInt(ADV_CAMPAIGN_VERSION, 0);
		if (version > storedVersion) {
			reset();
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(ADV_CAMPAIGN_VERSION, version); 
			editor.commit();
		}
	}
	
	public void installVisibilityHandler(IAdvVisibilityHandler hnd) {
		mAdvHandler = hnd;
	}
	
	/**
	 * Count and last click time are read only for an unfinished campaign; a completed one keeps
	 * whatever the fields held.
	 */
	public void loadStoredAdvInfo() {
	     try { 	
	    	SharedPreferences settings = context.getSharedPreferences(
	        AdvManager.PREFS_NAME, 0);
	     
	    	mAdvCompleted = settings.getBoolean(IS_ADV_COMPLETED, false); 
	    	
	    	if (!mAdvCompleted) {
		    	mAdvLinkCount = settings.getInt(ADV_LINK_COUNT, 0);
		    	mLastShownDate = settings.getLong(ADV_LAST_SHOWN_DATE, 0);
	    	}
	    	
	        Log.d(TAG, "Try to restore Adv info:completed flag <" + mAdvCompleted + ">, link count <" + mAdvLinkCount +">, lastshowndate <" + mLastShownDate + ">");
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Turning the banner on re-arms the host check, so the next showCondition starts a fresh
	 * background test.
	 */
	public void showAdv(boolean flag) {
		mShowAdv = flag;
		if (mShowAdv) {
		    mAdvHostWasCheckedOnce = false;
		    mAdvHostAvailable = false;
		}
	}
	
	/**
	 * Runs on the background thread of showCondition's task; a missing connection or unreachable
	 * host is thrown, printed and turned into false.
	 */
	private boolean isNetworkAvailable() {
		boolean ret = false;
		
        try {
        	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                if (HttpStatisticsClient.getHostAvailability(mHost, mPort)) {
                	ret = true;
                }
                else {
                	throw new Exception("AdvManager: Host <" + mHost + "> doesn't available on port:" + mPort);
                }
            }
            else {
            	throw new Exception("AdvManager: No Internet Connection!");
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }

        return ret;
	}
		
	/**
	 * Returns true only inside the campaign window, more than a day after the last click, once the
	 * host check has been started; the first qualifying call starts the check and returns false,
	 * and its task calls showAdvIfNeedImpl again when the host answers.
	 */
	private boolean showCondition() {
		boolean ret = false;
		
		if (!mAdvCompleted) {
		   	GregorianCalendar today    = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		   	long currentTime = today.getTimeInMillis();
		   	// Example: after a click at time T, a call at T plus 23 hours fails the next test and
		   	// shows nothing, while T plus 25 hours passes it.
		   	if (currentTime > mLastShownDate && currentTime > mAdvCampaignStartDate && currentTime < (mAdvCampaignStartDate + kAdvCampaignDuration)) {
		    	if (currentTime - mLastShownDate > kIntervalDate) {   	        
		    		 if (!mAdvHostWasCheckedOnce) {
		    		     mAdvHostWasCheckedOnce = true;
		    		     (new AsyncTask<Void, Void, Void>() {	
		    		    	 private boolean isNetworkAvailable = false;
		    				 @Override
		    				 protected Void doInBackground(Void... arg0) {
		    					 isNetworkAvailable = AdvManager.this.isNetworkAvailable();					 
		    					 Log.d(TAG, "AdvManager check host availability result:" + isNetworkAvailable);
		    					 
		    					 return null;
		    				 }
		    				 @Override
		    				 protected void onPostExecute(Void result) {
		    					 // onPostExecute runs on the UI thread; on failure the once-flag
		    					 // stays set, so later calls return true while mAdvHostAvailable
		    					 // stays false and nothing shows until showAdv(true) re-arms the
		    					 // check.
		    					 if (isNetworkAvailable) {
		    						 mAdvHostAvailable = true;
		    						 showAdvIfNeedImpl();
		    					 }
		    				 }
		    						 
		    		     }).execute();
		    		 }
		    		 else {
		    		     ret = true;
		    		 }
		       }    	      
		   	}
		   	else {
		    	// This branch is also reached before the start or when the clock is not past the
		    	// last click; only the window's end completes the campaign.
		    	if (currentTime >= (mAdvCampaignStartDate + kAdvCampaignDuration)) {
		    		completeAdv();
		    	}
		   	}
		}
		
		return ret;
	}
	
	/**
	 * Only a call made while no timer exists schedules the hide and reports a display to metrics;
	 * later calls leave the running timer as it is.
	 */
	private void showAdvAndStartTimer() {
		try {	    
		    boolean showFirst = false;
		    if (null == mHideTimer) {
		    	showFirst = true;
		    	mHideTimer = new Timer();
		        mHideTimer.schedule(new TimerTask() {
		               public void run() {	
		             	  // Hiding goes through the UI thread because the timer runs on its own
		             	  // thread, and clearing mHideTimer there lets the next show schedule a
		             	  // new timer.
		             	  context.runOnUiThread(new Runnable() {
		             		   public void run() {	              		   
		             			   mShowAdv = false;
		             		       if (null != mAdvHandler) {
		             		    	    mAdvHandler.showAdv(false);
		             		       }
		             		       mHideTimer = null;
		             	       }
		             	  });
		                  
		               }
		         }, kHideAdvDelay);
		    }
		    	    
			SharedPreferences settings = context.getSharedPreferences(AdvManager.PREFS_NAME, 0);
			// -1 when nothing is stored, so the first show always advances the index.
			int sessionIndex = settings.getInt(SESSION_FOR_INDEX, -1);
			int sessionNumber = SessionManager.getInstance().getSessionNum();
			// The banner rotates at most once per session: with two entries and stored index 1, a
			// new session gives 2, which wraps to 0, and further shows in that session keep 0.
			if (sessionNumber != sessionIndex) {
			    int index = settings.getInt(ADV_INDEX, 0);
			    ++index;
			    if (index >= mAdvResourceList.size()) {
			    	index = 0;
			    }
			    
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putInt(ADV_INDEX, index);
			    editor.putInt(SESSION_FOR_INDEX, sessionNumber);

			    editor.commit(); 
			}
						
			// showAdvIfNeedImpl, the only caller, has already checked that the handler is not
			// null.
			mAdvHandler.showAdv(true);
			
	        if (showFirst) {
	            Map<String, Object> eventAttributes = new HashMap<String, Object>();
	            eventAttributes.put("Events", "show_banner");
	            YandexMetrica.reportEvent("Advertisement", eventAttributes);
	        }			
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Reached from showAdvIfNeed and from the host check's callback; showCondition runs only after
	 * the flag and needToShow pass, so its side effects (starting the check, completing the
	 * campaign) happen only then.
	 */
	private void showAdvIfNeedImpl() {
		if (null != mAdvHandler) {
		    if (!mShowAdv || !mAdvHandler.needToShow()) {
		    	return;
		    }
		    
		    if (showCondition()) {    			    		    	
	            if (mAdvHostAvailable) {
	                showAdvAndStartTimer();
	            }
		    }		
		}
	}
	
	/**
	 * A null handler is ignored and the previous one is kept.
	 */
	public void showAdvIfNeed(IAdvVisibilityHandler hand) {
		if (null != hand) {
		    mAdvHandler = hand;
		    showAdvIfNeedImpl();
		}
	}
	
	/**
	 * Returns the (image, placeholder) pair at the stored index, or null when that index is past
	 * the list end.
	 */
	public Tuple2<Integer, Integer> getAdvDrawable() {
		SharedPreferences settings = context.getSharedPreferences(AdvManager.PREFS_NAME, 0);
	    int index = settings.getInt(ADV_INDEX, 0); 
		if (index < mAdvResourceList.size()) {
	    	return mAdvResourceList.get(index).a();
	    }
		
		return null;
	}
	
	private void stopTimer() {
		if (null != mHideTimer) {
			mHideTimer.cancel();
			mHideTimer = null;
		}
	}
	
	/**
	 * The flag is set in memory before saving, so even if saving fails no further show is
	 * attempted in this process.
	 */
	private void completeAdv() {
		   try {
		   		mAdvCompleted = true;
		   		SharedPreferences settings = context.getSharedPreferences(AdvManager.PREFS_NAME, 0);
		   		SharedPreferences.Editor editor = settings.edit();
		   		editor.putBoolean(IS_ADV_COMPLETED, mAdvCompleted);
				    
		   		editor.commit();
		        
		        Log.d(TAG, "Adv was completed");
		   }
		   catch (Exception e) {
			   e.printStackTrace();
		   } 
	}
	
	/**
	 * The first click starts the one-day pause; the second one (count above 1) completes the
	 * campaign.
	 */
	public void onLink() {
		try {	
	        SharedPreferences settings = context.getSharedPreferences(AdvManager.PREFS_NAME, 0);		        	
		    int index = settings.getInt(ADV_INDEX, 0);  
		    if (index < mAdvResourceList.size()) {
		    	context.startOnlineVersion(mAdvResourceList.get(index).b());
		    	
		    	try {	
		        	Map<String, Object> eventAttributes = new HashMap<String, Object>();
		        	eventAttributes.put("Events", "open_banner");
		        	YandexMetrica.reportEvent("Advertisement", eventAttributes);
		    	}
		    	catch (Exception e) {
		            e.printStackTrace();
		    	}    	
		    	
		        // This time hides the banner for kIntervalDate, and while the clock is not past it
		        // showCondition's currentTime > mLastShownDate test fails.
		        GregorianCalendar today    = new GregorianCalendar(TimeZone.getTimeZone("GMT"));		        

		        mLastShownDate = today.getTimeInMillis();
		        SharedPreferences.Editor editor = context.getSharedPreferences(AdvManager.PREFS_NAME, 0).edit();
		        editor.putLong(ADV_LAST_SHOWN_DATE, mLastShownDate);
		        ++mAdvLinkCount;
		        editor.putInt(ADV_LINK_COUNT, mAdvLinkCount);
		        
		        editor.commit();
		        
		        mShowAdv = false;
		        stopTimer();
		        
		        if (mAdvLinkCount > 1) {
		        	completeAdv();
		        }
		    }			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike a click, a close completes the campaign at once.
	 */
	public void onClose() {	
        try {	
        	Map<String, Object> eventAttributes = new HashMap<String, Object>();
            eventAttributes.put("Events", "close_banner");
        	YandexMetrica.reportEvent("Advertisement", eventAttributes);
        }
        catch (Exception e) {
    		e.printStackTrace();
    	}
		
		mShowAdv = false;
		stopTimer();
		
		completeAdv();
	}
}
