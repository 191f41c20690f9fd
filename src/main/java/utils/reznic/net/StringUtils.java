/*
 * Null-tolerant string checks, where null counts as both empty and blank, plus a length cap and a
 * long parser that defers to Utils.
 */
package utils.reznic.net;

public class StringUtils {

  public static boolean isEmpty( final String str ) {
    return str == null || str.length() == 0;
  }

  /**
   * Example: "  " is blank but not empty.
   */
  public static boolean isBlank( final String str ) {
    return str == null || str.trim().length() == 0;
  }

  public static boolean isNotBlank( final String str ) {
    return !isBlank( str );
  }

  public static long stringToLong( String data, long defaultValue ) {
    return Utils.stringToLong( data, defaultValue );
  }

  /**
   * Keeps at most size characters; a shorter string is returned as it is.
   */
  public static String trimToSize( final String str, final int size ) {
    // Example: ("abcdef", 3) gives "abc"; ("ab", 3) and null come back unchanged.
    return str == null || str.length() <= size ? str : str.substring( 0, size );
  }
}
