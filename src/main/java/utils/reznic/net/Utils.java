/*
 * Static helpers used across the app: tagged Android logging, number parsing with fallbacks,
 * random values, byte-array search and joining, bitmap loading, scaling and JPEG encoding, and
 * reading a URL into memory. The only state kept between calls is the shared Random and the log
 * buffer. prepareLog is synchronized, so log calls from several threads cannot interleave their
 * text in that buffer.
 */
package utils.reznic.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import garant.ru.utils.Const;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.UUID;

public class Utils {

  /**
   * Seeded from the clock and used by getRandomInt and getRandomFloat; getUniqueName makes its own
   * Random instead.
   */
  private static final Random rand = new Random( System.currentTimeMillis() );

  public static LibGdxLogger LOG = new LibGdxLogger();

  public static String TAG = "kestrel";

  /**
   * One static builder is reused by every log call and cleared at the start of prepareLog, which
   * holds the class lock while it builds.
   */
  private static final StringBuilder buf = new StringBuilder();

  /**
   * Every log method sends prepareLog's text under TAG, so all messages share one logcat tag and
   * differ only by their class prefix.
   */
  public static void logV( final Class<?> clazz, final String... text ) {
    Log.v( TAG, prepareLog( clazz, text ) );
  }

  public static void logI( final Class<?> clazz, final String... text ) {
    Log.i( TAG, prepareLog( clazz, text ) );
  }

  public static void logD( final Class<?> clazz, final String... text ) {
    Log.d( TAG, prepareLog( clazz, text ) );
  }

  public static void logW( final Class<?> clazz, final String... text ) {
    Log.w( TAG, prepareLog( clazz, text ) );
  }

  public static void logE( final Class<?> clazz, final String... text ) {
    Log.e( TAG, prepareLog( clazz, text ) );
  }

  public static void logE( final Class<?> clazz, Throwable e, final String... text ) {
    Log.e( TAG, prepareLog( clazz, text ), e );
  }

  /**
   * Example: prepareLog(Utils.class, "a", "b") returns "Utils| ab", because the pieces are joined
   * with no separator. A null clazz drops the prefix.
   */
  public static synchronized String prepareLog( final Class<?> clazz, final String... text ) {
    buf.setLength( 0 );
    if( clazz != null ) {
      buf.append( clazz.getSimpleName() ).append( "| " );
    }
    for( int i = 0; i < text.length; i++ ) {
      buf.append( text[i] );
    }
    return buf.toString();
  }

  /**
   * The separator is a set of delimiter characters, and only the first two tokens are kept.
   * "key=value" with "=" gives ["key", "value"]; input with fewer than two tokens throws
   * NoSuchElementException.
   */
  public static final String[] parceKeyValueData( String data, String separator ) {
    String[] res = new String[2];
    StringTokenizer token = new StringTokenizer( data, separator );
    res[0] = token.nextToken();
    res[1] = token.nextToken();
    return res;
  }

  /**
   * Example: getPercent(25, 200) is 12.5. A zero oneHandred gives infinity or NaN under float
   * rules rather than an exception.
   */
  public static final float getPercent( float needed, float oneHandred ) {
    return (100 * needed) / oneHandred;
  }

  /**
   * Inverse of getPercent: getValueFromPercent(12.5, 200) is 25.
   */
  public static final float getValueFromPercent( float procent, float oneHandredPercentValue ) {
    return oneHandredPercentValue * procent / 100;
  }

  /**
   * A linear scan that stops at the first match; a null array gives false.
   */
  public static boolean search( byte[] data, byte value ) {
    boolean found = false;

    if( data != null ) {
      for( byte b : data ) {
        if( value == b ) {
          return true;
        }
      }
    }
    return found;
  }

  /**
   * Draws names at random until one is not in notThisNames. At least one name must stay free of
   * exclusion or the loop never ends, and an empty names array makes nextInt throw.
   */
  public static String getUniqueName( final String[] names, ArrayList<String> notThisNames ) {
    java.util.Random rand = new java.util.Random();
    String name;
    boolean exist;
    do {
      name = names[rand.nextInt( names.length )];
      exist = false;
      for( String nn : notThisNames ) {
        if( nn.equals( name ) ) {
          exist = true;
        }
      }

    } while( exist );

    return name;
  }

  /**
   * Result lies in 0 to max - 1; a max of zero or below gives 0 instead of the exception nextInt
   * would throw.
   */
  public static int getRandomInt( final int max ) {
    if( max <= 0 )
      return 0;

    return rand.nextInt( max );
  }

  public static float getRandomFloat( final int max ) {
    if( max <= 0 )
      return 0;

    // A whole part plus a fraction, so the result lies in [0, max); for example a draw of 2 and
    // 0.4 gives 2.4.
    return rand.nextInt( max ) + rand.nextFloat();
  }

  /**
   * Any parse failure, including null or text such as "12a", leaves the caller's default in place;
   * the same holds for the long, float and double variants below.
   */
  public static final int stringToInt( String data, int defaultValue ) {
    try {
      defaultValue = Integer.parseInt( data );
    } catch( Exception e ) {
    }
    return defaultValue;
  }

  public static final long stringToLong( String data, long defaultValue ) {
    try {
      defaultValue = Long.parseLong( data );
    } catch( Exception e ) {
    }
    return defaultValue;
  }

  public static final float stringToFloat( String data, float defaultValue ) {
    try {
      defaultValue = Float.parseFloat( data );
    } catch( Exception e ) {
    }
    return defaultValue;
  }

  public static final double stringToDouble( String data, double defaultValue ) {
    try {
      defaultValue = Double.parseDouble( data );
    } catch( Exception e ) {
    }
    return defaultValue;
  }

  public static int getUUID() {
    SecureRandom secureRandom;
    try {
      // SHA1PRNG is seeded from a random UUID string's bytes; if that algorithm is unavailable, a
      // plain Random supplies the value instead. Both paths give a non-negative int below
      // Integer.MAX_VALUE.
      secureRandom = SecureRandom.getInstance( "SHA1PRNG" );
      secureRandom.setSeed( UUID.randomUUID().toString().getBytes() );
    } catch( NoSuchAlgorithmException ex ) {
      ex.printStackTrace();
      return new Random().nextInt( Integer.MAX_VALUE );
    }

    return secureRandom.nextInt( Integer.MAX_VALUE ); // 2147483647
  }

  public static byte[] concatArray( byte[] array1, byte[] array2 ) {
    // Neither array may be null; array2 is copied in right after array1's last byte.
    byte[] result = new byte[array1.length + array2.length];
    System.arraycopy( array1, 0, result, 0, array1.length );
    System.arraycopy( array2, 0, result, array1.length, array2.length );
    return result;
  }

  public static int getTextY( int y, int height, Paint paint ) {
    // This changes the caller's Paint, which keeps antialiasing on after the call.
    paint.setFlags( Paint.ANTI_ALIAS_FLAG );
    Paint.FontMetricsInt fm = paint.getFontMetricsInt();
    // Ascent is negative and descent positive, so this is their difference in size. Example:
    // ascent -20, descent 5, leading 0, height 40, y 10 gives textSize 15, top (40 - 15) / 2 = 12,
    // and a result of 37.
    int textSize = Math.abs( fm.ascent + fm.descent );
    int top = (height - textSize + fm.leading) / 2;
    return y + textSize + top;
  }

  /**
   * In prefix mode each byte of string is compared with data from index 0, and data must be at
   * least as long as string. A null or empty data gives false in both modes.
   */
  public static boolean dataEquals( byte[] data, byte[] string, boolean start ) {
    boolean matched = false;
    if( data != null && data.length > 0 ) {
      if( start ) {
        for( int i = 0; i < string.length; i++ ) {
          if( string[i] != data[i] ) {
            return matched;
          }
        }
        return true;
      } else {
        if( data.length >= string.length ) {
          // compares the last five bytes of data
          int si = 0;
          for( int i = data.length - 5; i < data.length; i++ ) {
            if( i >= data.length || string[si] != data[i] ) {
              return matched;
            }
            si++;
          }
          matched = true;
        }
      }

    }
    return matched;
  }

  public static Bitmap readBitmapFromSDBitmap( final String path ) {
    Log.d( "app","read image from path: "+path );
    // BitmapFactory.decodeFile also gives null when the file cannot be decoded.
    return path == null ? null : BitmapFactory.decodeFile( path );
  }
  
  public static byte[] readFileFromURL( final String url ) throws IOException {
    URL url2 = new URL( url );
    InputStream input = url2.openStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] data = new byte[1024];
    int count = 0;
    // Reads in 1024-byte chunks until read returns -1, so the whole response is held in memory.
    while( (count = input.read( data )) != -1 ) {
      out.write( data, 0, count );
    }
    try {
      if( input != null )
        input.close();
    } catch( Exception e ) {
    }
    return out.toByteArray();
  }

  public static byte[] readBitmapFromSD( final String path ) {
    Bitmap bitmap = readBitmapFromSDBitmap( path );
    if( bitmap != null ) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The bitmap is encoded again as JPEG at quality 100, so the bytes need not match the file
      // on disk; null comes back when the path is null or cannot be decoded.
      bitmap.compress( Bitmap.CompressFormat.JPEG, 100, bos );
      return bos.toByteArray();
    }
    return null;
  }

  public static Bitmap scaleBitmap( Bitmap src, float scale ) {
    // Only shrinks: a scale of 1 or more returns the same instance. Example: 0.5 on a 200x100
    // bitmap gives a new, filtered 100x50 bitmap.
    if( scale >= 1 ) {
      return src;
    }
    Matrix matrix = new Matrix();
    matrix.setScale( scale, scale );

    return Bitmap.createBitmap( src, 0, 0, src.getWidth(), src.getHeight(), matrix, true );
  }

  /**
   * 
   * Returns the index within this byte-array of the first occurrence of the specified(pattern)
   * array.
   * 
   * Knuth-Morris-Pratt Algorithm for Pattern Matching
   */

  public static int indexOf( byte[] data, byte[] pattern ) {
    return indexOf( data, pattern, 0 );
  }

  public static int indexOf( byte[] data, byte[] pattern, int from ) {
    int ret = -1;
    // Gives -1 for null or empty data, a start past the end, or fewer remaining bytes than the
    // pattern holds.
    if( data == null || data.length <= 0 || from >= data.length || data.length < (pattern.length + from) ) {
      return ret;
    }

    int[] failure = computeFailure( pattern );

    // j counts how many pattern bytes match so far. On a mismatch it falls back through the
    // failure table, so data is never rescanned. Example: data "aab", pattern "ab": i=0 gives j=1;
    // at i=1 the mismatch sets j to 0, then 'a' matches and j=1; at i=2 j reaches 2, so the result
    // is 2 - 2 + 1 = 1.
    int j = 0;

    for( int i = from; i < data.length; i++ ) {
      while( j > 0 && pattern[j] != data[i] ) {
        j = failure[j - 1];
      }
      if( pattern[j] == data[i] ) {
        j++;
      }
      if( j == pattern.length ) {
        ret = i - pattern.length + 1;
        return ret;
      }
    }
    return ret;
  }

  public static boolean indexOfStart( byte[] data, byte[] pattern ) {
    // True only when the first occurrence starts at index 0; when it does not, the search still
    // runs on past the start.
    return indexOf( data, pattern ) == 0;
  }

  /**
   * Computes the failure function using a boot-strapping process, where the pattern is matched
   * against itself.
   */
  private static int[] computeFailure( byte[] pattern ) {
    // failure[i] is the length of the longest proper prefix of the pattern that also ends at
    // position i; for "abab" the table is [0, 0, 1, 2].
    int[] failure = new int[pattern.length];

    int j = 0;
    for( int i = 1; i < pattern.length; i++ ) {
      while( j > 0 && pattern[j] != pattern[i] ) {
        j = failure[j - 1];
      }
      if( pattern[j] == pattern[i] ) {
        j++;
      }
      failure[i] = j;
    }

    return failure;
  }

  public static String[] parseUrlData( final String data, final String separator ) {
    String[] res = null;
    // Splits at the first occurrence only; "12.3" with "." gives ["12", "3"], and no occurrence
    // gives null.
    int index = data.indexOf( separator );
    if( index == -1 ) {
    } else {
      String first = data.substring( 0, index );
      // Skips exactly one character, so any further characters of a longer separator stay at the
      // start of the second part.
      String last = data.substring( index + 1 );
      res = new String[2];
      res[0] = first;
      res[1] = last;
    }
    return res;
  }

  public static String getExternalUrl( final String[] data ) {
    // data must hold at least two elements; they are inserted as given into the id and sub query
    // parameters.
    String url = Const.EXTERNAL_DOC_URL + "/document?id=" + data[0] + "&sub=" + data[1];
    return url;
  }

}
