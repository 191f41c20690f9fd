/*
 * Each level sends a message either to the Utils Android log helpers or to standard out, chosen on
 * each call by the android flag. The flag starts false, so output goes to the console until
 * setAndroid(true) is called. The overloads without a class pass null for it, and e without a
 * throwable passes null for that.
 */
package utils.reznic.net;

/**
 * Logger behind Utils.LOG. On Android it writes through android.util.Log like Utils.logD and the
 * others; otherwise it prints to standard out.
 */
public class LibGdxLogger {

  private boolean android = false;

  public void setAndroid( boolean android ) {
    this.android = android;
  }

  public void d( final Class<?> clazz, final String... text ) {
    if( android ) {
      Utils.logD( clazz, text );
    } else {
      print( "D", clazz, text );
    }
  }

  public void d( final String... text ) {
    d( null, text );
  }

  public void i( final Class<?> clazz, final String... text ) {
    if( android ) {
      Utils.logI( clazz, text );
    } else {
      print( "I", clazz, text );
    }
  }

  public void i( final String... text ) {
    i( null, text );
  }

  public void w( final Class<?> clazz, final String... text ) {
    if( android ) {
      Utils.logW( clazz, text );
    } else {
      print( "W", clazz, text );
    }
  }

  public void w( final String... text ) {
    w( null, text );
  }

  public void e( final Class<?> clazz, final String... text ) {
    e( clazz, null, text );
  }

  /**
   * On the console, the throwable's stack trace follows the message line on standard out.
   */
  public void e( final Class<?> clazz, Throwable e, final String... text ) {
    if( android ) {
      Utils.logE( clazz, e, text );
    } else {
      print( "E", clazz, text );
      if( e != null ) {
        e.printStackTrace( System.out );
      }
    }
  }

  /**
   * Synchronized so that console messages from different threads through this logger print one at
   * a time.
   */
  private synchronized void print( String level, final Class<?> clazz, final String... text ) {
    System.out.println( level + "/" + Utils.TAG + ": " + Utils.prepareLog( clazz, text ) );
  }
}
