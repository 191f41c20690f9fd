/*
 * Holds screen metrics in public static fields that other code fills in and reads. print turns the
 * current values into a multi-line block for logging.
 */
package garant.ru.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class Params {

	public static int screenH; //screen height
	public static int screenW; //screen width
	public static float screenDPI;
	public static int screenDensityDPI;
	public static int orientation;
	public static float coef; // коэфициент растягивания
	public static boolean screenIsPortrait;

	public static boolean isFromSD = false;

	/**
	 * Each segment starts with "]" to close the previous bracket, and the trailing "]" closes the
	 * last one. Example: 480x800 at high density in portrait gives "| size[480x800]", then the dpi
	 * line, "| density[DENSITY_HIGH]" and "| orientation[PORTRAIT]".
	 */
	public static String print() {
		StringBuilder buf = new StringBuilder("\n-------\n");
		buf.append("| size[").append(screenW).append("x").append(screenH);
		buf.append("]\n| dpi["   ).append(screenDPI);
		switch (screenDensityDPI) {
			case DisplayMetrics.DENSITY_LOW: //120
				buf.append("]\n| density[").append("DENSITY_LOW");
				break;
			case DisplayMetrics.DENSITY_MEDIUM: //160
				buf.append("]\n| density[").append("DENSITY_MEDIUM");
				break;
			case DisplayMetrics.DENSITY_HIGH: //240
				buf.append("]\n| density[").append("DENSITY_HIGH");
				break;
			case DisplayMetrics.DENSITY_XHIGH: //320
				buf.append("]\n| density[").append("DENSITY_XHIGH");
				break;
			// Any density other than the four listed, such as 480, is labelled DENSITY_DEFAULT.
			default:
				buf.append("]\n| density[").append("DENSITY_DEFAULT");
				break;
		}
		// An orientation value outside these four cases adds no orientation line; the final "]"
		// then closes the density bracket.
		switch (orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				buf.append("]\n| orientation[").append("LANDSCAPE");
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				buf.append("]\n| orientation[").append("PORTRAIT");
				break;
			case Configuration.ORIENTATION_SQUARE:
				buf.append("]\n| orientation[").append("SQUARE");
				break;
			case Configuration.ORIENTATION_UNDEFINED:
				buf.append("]\n| orientation[").append("UNDEFINED");
				break;
		}
		buf.append("]\n-------");
		return buf.toString();
	}

}
