/*
 * Turns millisecond values into display text: a duration as zero-padded days plus
 * hours:minutes:seconds, and an epoch time as a date or as a clock time, in the default time zone.
 */
package utils.reznic.net;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

  public final static long MILIS_PER_SEC = 1000;
  public final static long MILIS_PER_MIN = 60 * 1000;
  public final static long MILIS_PER_HOUR = 60 * 60 * 1000;
  public final static long MILIS_PER_DAY = 24 * 60 * 60 * 1000;

  /**
   * Positive when targetTime lies before currentTime; the signed difference goes unchanged to
   * formatDataDiffs.
   */
  public static String getDateDiffs( long currentTime, long targetTime ) {
    long milisDiff = currentTime - targetTime;
    return formatDataDiffs( milisDiff );
  }

  /**
   * Each unit is the total divided down, with the larger unit taken off by the modulo. Example:
   * 90061000 ms gives days 1, hours 25 % 24 = 1, minutes 1501 % 60 = 1, seconds 90061 % 60 = 1, so
   * "01 day 01:01:01".
   */
  public static String formatDataDiffs( long milisDiff ) {
    long days = Math.round( milisDiff / MILIS_PER_DAY );
    long hours = Math.round( milisDiff / MILIS_PER_HOUR ) % 24;
    long min = (milisDiff / MILIS_PER_MIN) % 60;
    long sec = (milisDiff / MILIS_PER_SEC) % 60;
    StringBuilder buf = new StringBuilder();
    buf.append( String.format( "%02d", days ) );
    if( days > 9 ) {
      buf.append( " days " );
    } else {
      buf.append( " day " );
    }
    buf.append( String.format( "%02d", hours ) ).append( ":" );
    buf.append( String.format( "%02d", min ) ).append( ":" );
    buf.append( String.format( "%02d", sec ) );
    return buf.toString();
  }

  public static String formatDate( long date ) {
    // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
    // threads.
    SimpleDateFormat dd = new SimpleDateFormat( "dd.MM.yyyy" );
    return dd.format( new Date( date ) );
  }

  public static String formatDateOnlyTime( long date ) {
    SimpleDateFormat dd = new SimpleDateFormat( "HH:mm" );
    return dd.format( new Date( date ) );
  }

}
