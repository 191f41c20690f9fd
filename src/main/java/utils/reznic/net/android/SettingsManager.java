/*
 * Keeps app flags in one SharedPreferences file: which screen to restore to, the sound and rated
 * flags, and the time of the last click. That last value blocks ads for one minute after it.
 * Subclasses pass the file name and mode to the constructor, and every setter writes at once with
 * commit.
 */
package utils.reznic.net.android;

import android.content.Context;
import android.content.SharedPreferences;

import utils.reznic.net.DateUtils;

public abstract class SettingsManager {

  /**
   * The key constants below are built from this initial value when the class loads, so they keep
   * the "kestrelfrefs" prefix even after the constructor replaces PREFS_NAME.
   */
  protected static String PREFS_NAME = "kestrelfrefs";

  public static final String PREFS_RESTORED = PREFS_NAME + "PREFS_RESTORED";
  public static final String PREFS_RATED = PREFS_NAME + "PREFS_RATED";
  public static final String PREFS_SOUND = PREFS_NAME + "PREFS_SOUND";
  
  public static final String PREFS_CLICK_TIME = PREFS_NAME + "PREFS_CLICK_TIME";

  public static enum RestoreState {
    // nothing
    NONE( 0 ),
    // need to restore to menu
    MENU( 1 ),
    // need to restore to offline game
    GAME_VIEW( 2 ),
    // need to restore to online game
    GAME_VIEW_ONLINE( 3 ),
    // need to restore to banners
    BANNER_VIEW( 4 ),
    // need to restore to help
    HELP( 5 );

    private final int inValue;

    private RestoreState( final int value ) {
      this.inValue = value;
    }

    public int getValue() {
      return inValue;
    }

    /**
     * Maps each stored int back to its constant; 0 and any unknown value give NONE.
     */
    public static RestoreState getInstance( final int value ) {
      switch( value ) {
      case 1:
        return MENU;
      case 2:
        return GAME_VIEW;
      case 3:
        return GAME_VIEW_ONLINE;
      case 4:
        return BANNER_VIEW;
      case 5:
        return HELP;

      default:
        break;
      }
      return NONE;
    }
  }

  protected SharedPreferences prefs;

  public SettingsManager( Context context, String preffName, int mode ) {
    // PREFS_NAME is static, so each new instance renames the file used by every later one.
    PREFS_NAME = preffName;
    if( prefs == null ) {
      prefs = context.getSharedPreferences( PREFS_NAME, mode );
    }
  }

  public synchronized void setRestoredState( RestoreState value ) {
    prefs.edit().putInt( PREFS_RESTORED, value.getValue() ).commit();
  }

  public RestoreState getRestoredState() {
    // With no stored value the default 0 gives NONE.
    int stored = prefs.getInt( PREFS_RESTORED, 0 );
    return RestoreState.getInstance( stored );
  }

  public boolean getSound() {
    // Sound is on until it is saved as off.
    return prefs.getBoolean( PREFS_SOUND, true );
  }
  public synchronized void setSound( boolean value ) {
    prefs.edit().putBoolean( PREFS_SOUND, value ).commit();
  }

  public boolean isRated() {
    return prefs.getBoolean( PREFS_RATED, false );
  }

  public synchronized void setRated( boolean value ) {
    prefs.edit().putBoolean( PREFS_RATED, value ).commit();
  }
  
  public void saveClickTime(long time) {
    prefs.edit().putLong( PREFS_CLICK_TIME, time ).commit();
  }
  
  public boolean canShowAds() {
    // With no saved click the default is the current time, so the difference is about zero and ads
    // stay off. Example: a click at t blocks ads at t + 30000 but allows them from t + 60000.
    long time = prefs.getLong( PREFS_CLICK_TIME, System.currentTimeMillis() );
    if((System.currentTimeMillis()-time) < DateUtils.MILIS_PER_MIN){
      return false;
    }
    return true;
  }
}
