/*
 * Counts app sessions in the "SessionPrefs" preferences. onPause saves the pause time, and
 * onResume starts a new session when more than 30 minutes have passed since it, giving the handler
 * the old count before it increments and saves it. init must run first to set the context and load
 * stored values, and AdvManager reads getSessionNum to rotate banners.
 */
package garant.ru.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import utils.reznic.net.Utils;

public class SessionManager {
    
    private static final String TAG = SessionManager.class.getName();
	
    private static SessionManager instance;
    
    public interface INewSessionHandler {
    	void newSessionStartAfterCount(int count);
    }
    
    private static final String PREFS_NAME = "SessionPrefs";
    private static final String SESSION_NUM = "SESSION_NUM";
    private static final String SESSION_DATE = "SESSION_DATE";
    
    /**
     * 30 minutes is 1,800,000 ms: a resume 31 minutes after the last pause starts a new session,
     * one at 29 minutes does not.
     */
    private final long kSessionLength = 1000 * 30 * 60; //30 min
    private Context context;
    private int mSessionNum;
    private long mSessionDate;
    
    public SessionManager() {
    	context=null;
    	mSessionNum = 0;
    	mSessionDate = 0;
    }
    
    public static SessionManager getInstance() {
        if (null == instance) {
            Log.d(TAG, "CREATE NEW SessionManager");
            instance = new SessionManager();
        }

        return instance;
    }
    
    public void init(Context ctx) {
        Log.d(TAG, "init");
        try {
        	context = ctx;
        	
        	loadStoredSessionInfo();
        }
        catch (Exception e) {
        	Utils.LOG.e(getClass(), e, e.getMessage());
        }
	}
    
    public void onResume(INewSessionHandler hnd) {
   		try {
	        long currentTime;
	        GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	        currentTime = today.getTimeInMillis();
	        // With no stored pause time (0) the first resume always counts as new; a clock set
	        // back before the stored pause never does.
	        if (currentTime > mSessionDate && (currentTime - mSessionDate) > kSessionLength) {	        
	        	// A null handler throws here, the catch swallows it, and the count is not
	        	// incremented.
	        	hnd.newSessionStartAfterCount(mSessionNum);
	        	
	        	++mSessionNum;
	        	SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
	        	editor.putInt(SESSION_NUM, mSessionNum);
	        	editor.commit();
	        }
   		}
   		catch (Exception e) {
   			e.printStackTrace();
   		}
    }
    
    public void onPause() {
        try {
    		GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone("GMT"));    		
    		mSessionDate = today.getTimeInMillis();
	        
	        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
	        editor.putLong(SESSION_DATE, mSessionDate);
	        editor.commit();
        }
        catch (Exception e) {
    		e.printStackTrace();
    	}
        
    }
    
    public void loadStoredSessionInfo() {   	   
    	try {
	    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
	     
	    	mSessionNum = settings.getInt(SESSION_NUM, 0);
	    	mSessionDate = settings.getLong(SESSION_DATE, 0);
	    	
	        Log.d(TAG, "Try to restore Session info:session num <" + mSessionNum + ">, session date <" + mSessionDate +">");
    	}
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
    }
    
    public int getSessionNum() {
    	return mSessionNum;
    }
}
