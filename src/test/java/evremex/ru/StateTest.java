/*
 * Checks what survives destroying and restarting an activity: the open document with its history,
 * the place in the contents list, and the upgrade of a version 1 work database. leave pauses,
 * stops and destroys through the base controller, and the next start builds a new activity that
 * must restore from what was stored.
 */
package evremex.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.manager.DBManager;
import garant.ru.object.BookmarkObject;
import garant.ru.object.RecentObject;
import garant.ru.view.DocumentView;

import org.junit.Test;

public class StateTest extends AppTestBase {

	private void leave() {
		controller.pause().stop().destroy();
	}

	private static String title(GarantActivity activity) {
		return ((TextView) activity.findViewById(R.id.doc_view_title_textview)).getText().toString();
	}

	@Test
	public void documentAndItsHistoryComeBack() throws Exception {
		GarantActivity activity = start(GarantActivity.class);
		activity.findViewById(R.id.image1).performClick();
		idle();
		DocumentView view = (DocumentView) activity.findViewById(R.id.doc_view);
		rendered(view);
		String first = title(activity);
		// The link opens a third book, so the history holds two documents before leaving.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "entity://3:12884901894");
		idle();
		rendered(view);
		leave();

		activity = start(GarantActivity.class);
		view = (DocumentView) activity.findViewById(R.id.doc_view);
		rendered(view);
		assertEquals("Трудовой кодекс", title(activity));
		assertTrue(page(view).contains("<h3>Статья 2</h3>"));
		// The back button must name the first document, showing the history came back and not only
		// the last page.
		assertEquals(first, ((Button) activity.findViewById(R.id.doc_view_back_btn)).getText().toString());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(first, title(activity));
	}

	@Test
	public void contentListComesBack() {
		EvreMexActivity activity = start(EvreMexActivity.class);
		tap(activity, "Трудовой кодекс");
		tap(activity, "Глава 2. Трудовой договор");
		leave();
		activity = start(EvreMexActivity.class);
		// The chapter's articles show again after restart; Содержание then goes up to the book's
		// chapters.
		assertTrue(screen(activity).toString(), screen(activity).contains("Статья 6"));
		tap(activity, "Содержание");
		assertTrue(screen(activity).contains("Глава 3. Рабочее время"));
	}

	@Test
	public void olderWorkDatabaseRemapsLostBookmarksAndRecents() {
		start(GarantActivity.class);
		DBManager db = DBManager.getInstance();
		BookmarkObject lost = new BookmarkObject();
		// (1L << 32) | 999 is 4294968295; after the upgrade the bookmark must be 4294967300, which
		// is (1L << 32) | 4, so the upper half is kept, and paragraf follows the new id.
		lost.rowID = (1L << 32) | 999;
		lost.title = "Утраченная";
		lost.paragraf = "999";
		db.addBookmarkToDB(lost);
		RecentObject recent = new RecentObject("999", "0");
		recent.rowID = (2L << 32) | 999;
		db.addRecentToDB(recent);
		// Dropping the version to 1 makes the next start run the upgrade, which must leave version
		// 2.
		db.setDBVersion(1);
		leave();

		start(GarantActivity.class);
		db = DBManager.getInstance();
		assertEquals(2, db.getDBVersion());
		BookmarkObject moved = db.getBookmarksFromDB().get(0);
		assertEquals(4294967300L, moved.rowID);
		assertEquals("Утраченная", moved.title);
		assertEquals("4294967300", moved.paragraf);
		// The recent row (2L << 32) | 999 likewise becomes 8589934596, which is (2L << 32) | 4.
		assertEquals(8589934596L, db.getRecentFromDB().get(0).rowID);
	}

	@Test
	public void olderWorkDatabaseIsClearedByTheApp() {
		start(EvreMexActivity.class);
		DBManager db = DBManager.getInstance();
		BookmarkObject kept = new BookmarkObject();
		kept.rowID = 4294967300L;
		kept.title = "Статья 1";
		kept.paragraf = "4294967300";
		db.addBookmarkToDB(kept);
		db.setDBVersion(1);
		leave();

		start(EvreMexActivity.class);
		// Under EvreMexActivity the same upgrade leaves no bookmarks, even though this one's id
		// was not remapped.
		assertEquals(0, DBManager.getInstance().getBookmarksFromDB().size());
		assertEquals(2, DBManager.getInstance().getDBVersion());
	}
}
