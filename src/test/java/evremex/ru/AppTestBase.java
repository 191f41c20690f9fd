package evremex.ru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.manager.DBManager;
import garant.ru.manager.DataManager;
import garant.ru.view.DocumentView;

import java.lang.reflect.Method;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as the host does: external storage mounted, AsyncTasks run in place so they
 * finish before the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderedWebView.class)
public abstract class AppTestBase {
	protected ActivityController<? extends GarantActivity> controller;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DBManager.getInstance().clear();
		DataManager.getInstance().clear();
		GarantActivity.curHistory.clear();
		GarantActivity.curHistory.searchObject = null;
		EvreMexActivity.contentViewHistory.clear();
	}

	protected <T extends GarantActivity> T start(Class<T> type) {
		ActivityController<T> started = Robolectric.buildActivity(type).setup();
		controller = started;
		idle();
		return started.get();
	}

	/**
	 * The page reports it has loaded and drawn, and answers a paragraph offset request, as the
	 * WebView engine and BaseWeb.js do.
	 */
	protected static void rendered(DocumentView view) throws Exception {
		for (int i = 0; i < 5 && view.getState() != DocumentView.STATE.VIEW; i++) {
			shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
			idleFor(200);
			String url = shadowOf(view).getLastLoadedUrl();
			if (url != null && url.startsWith("javascript:getElementOffsetAndroid")) {
				script(view, "getElementOffsetAndroid", long.class, 0L);
			}
		}
	}

	/** The HTML last loaded into the document view. */
	protected static String page(DocumentView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** BaseWeb.js calling back through the "android" interface. */
	protected static void script(DocumentView view, String function, Class<?> type, Object value) throws Exception {
		Object page = shadowOf(view).getJavascriptInterface("android");
		Method method = page.getClass().getMethod(function, type);
		method.setAccessible(true);
		method.invoke(page, value);
		idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Texts of the visible TextViews under the view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Taps the shown view with the text, as a finger does: a list row or the clickable view. */
	protected static void tap(Activity activity, String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	protected static void tap(View root, String text) {
		View view = find(root, text);
		if (view == null)
			throw new AssertionError("not on screen: " + text + " in " + texts(root));
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				v.performClick();
				break;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
		}
		idle();
	}

	protected static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The document toolbar fits the screen: every button shown, the title 100 px wide or more on two lines at most. */
	protected static void assertToolbarFits(Activity activity) {
		TextView title = (TextView) activity.findViewById(R.id.doc_view_title_textview);
		ViewGroup bar = (ViewGroup) title.getParent();
		assertTrue(title.getWidth() + " px, " + title.getLineCount() + " lines", title.getWidth() >= 100 && title.getLineCount() <= 2);
		assertTrue(bar.getChildAt(bar.getChildCount() - 1).getRight() <= bar.getWidth());
	}

	protected static List<String> screen(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}
}
