/*
 * A single test launches the activity through AppTestBase.start, which sets it up and idles the
 * main looper. It then lists the screen's visible texts and draws the decor view into a bitmap
 * saved as PNG. The native graphics mode lets that drawing produce real pixels.
 */
package evremex.ru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import garant.ru.GarantActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric is the host. Starts EvreMexActivity, or the activity
 * named by -Dactivity, prints the texts on screen and writes target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		String name = System.getProperty("activity", EvreMexActivity.class.getName());
		// The named class must be a GarantActivity subclass.
		GarantActivity activity = start((Class<? extends GarantActivity>) Class.forName(name));
		System.out.println("=== " + name + " shows:");
		for (String text : screen(activity))
			System.out.println(text);
		View decor = activity.getWindow().getDecorView();
		// The bitmap matches the decor size after layout; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		// The path is relative to the working directory, and the try block closes the stream.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screenshot: " + png.getAbsolutePath());
	}
}
