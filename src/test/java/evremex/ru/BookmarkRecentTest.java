/*
 * Drives the app the way a user would, using the AppTestBase helpers: it opens a document from a
 * cover image, bookmarks, goes back, and checks the bookmark and recent lists and the stored rows.
 * The bookmark helper taps the toolbar button and then answers the page's paragraph request
 * through the JavaScript interface, which is what lets DocViewModule.addBookmark save. Each test
 * starts its own activity after the base class has cleared the shared managers.
 */
package evremex.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.view.DocumentView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class BookmarkRecentTest extends AppTestBase {
	private GarantActivity activity;

	/**
	 * Waits until the view reaches VIEW state, so the toolbar buttons act instead of being ignored
	 * while the document loads.
	 */
	private DocumentView openCover(int image) throws Exception {
		activity.findViewById(image).performClick();
		idle();
		DocumentView view = (DocumentView) activity.findViewById(R.id.doc_view);
		rendered(view);
		return view;
	}

	/**
	 * Back is sent as a key event, so it goes through the activity's own back handling.
	 */
	private void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private void bookmark(DocumentView view, String place) throws Exception {
		activity.findViewById(R.id.doc_view_bookmark_btn).performClick();
		idle();
		// The string is the page's answer; its text part turns up as the bookmark's desc in the
		// assertions below.
		script(view, "traverseDOMTreeAndroid", String.class, place);
	}

	@Test
	public void bookmarksAreListedOpenedAtTheirPlaceAndDeleted() throws Exception {
		activity = start(GarantActivity.class);
		DocumentView view = openCover(R.id.image1);
		bookmark(view, "rowid_8589934597,Заработный отпуск");
		bookmark(view, "rowid_8589934602,Договор правило");
		back();
		activity.findViewById(R.id.bookmark_btn).performClick();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.lv_bookmarks);
		// The second bookmark is listed first, and its row shows its title and desc.
		assertEquals(Arrays.asList("Статья 2", "Договор правило"), texts(list.getAdapter().getView(0, null, list)));
		assertEquals("Статья 1", texts(list.getAdapter().getView(1, null, list)).get(0));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		view = (DocumentView) activity.findViewById(R.id.doc_view);
		rendered(view);
		// Opening a bookmark asks the page for the offset of that bookmark's paragraph key.
		assertEquals("javascript:getElementOffsetAndroid('8589934602',0 )", shadowOf(view).getLastLoadedUrl());
		// Bookmarking again in a document opened from a bookmark moves that bookmark. Both
		// bookmarks remain, and the moved one carries the new text.
		bookmark(view, "rowid_8589934598,Перенесена");
		assertEquals("Перенесена", activity.dbManager.getBookmarksFromDB().get(0).desc);
		assertEquals("Заработный отпуск", activity.dbManager.getBookmarksFromDB().get(1).desc);
		back();

		// The context menu delete in group 1001 leaves one bookmark: the one that was not moved.
		RoboMenuItem delete = new RoboMenuItem(0);
		delete.setGroupId(1001);
		activity.onContextItemSelected(delete);
		assertEquals(1, ((ListView) activity.findViewById(R.id.lv_bookmarks)).getCount());
		assertEquals("Заработный отпуск", activity.dbManager.getBookmarksFromDB().get(0).desc);
		assertEquals(1, activity.dbManager.getBookmarksFromDB().size());
	}

	@Test
	public void sameTitleTwiceGetsANumber() throws Exception {
		activity = start(GarantActivity.class);
		DocumentView view = openCover(R.id.image1);
		bookmark(view, "rowid_8589934597,Первый");
		bookmark(view, "rowid_8589934598,Второй");
		// A second bookmark in the same article gets a numbered title.
		assertEquals("Статья 1 - (2)", activity.dbManager.getBookmarksFromDB().get(0).title);
	}

	@Test
	public void recentListsNewestFirstUpToItsSizeAndReopens() throws Exception {
		activity = start(GarantActivity.class);
		// With room for 2 entries, three opened documents keep only the last two, newest first.
		activity.prefs.setRecentSize(2);
		String[] titles = new String[3];
		long[] rows = new long[3];
		int[] covers = {R.id.image1, R.id.image2, R.id.image3};
		for (int i = 0; i < 3; i++) {
			openCover(covers[i]);
			titles[i] = ((TextView) activity.findViewById(R.id.doc_view_title_textview)).getText().toString();
			rows[i] = activity.dataManager.selectedDoc.rowID;
			back();
		}
		activity.findViewById(R.id.books_history_btn).performClick();
		idle();
		ListView recent = (ListView) activity.findViewById(R.id.books_listview_recent);
		assertEquals(2, recent.getCount());
		assertEquals(titles[2], texts(recent.getAdapter().getView(0, null, recent)).get(0));
		View row = recent.getAdapter().getView(1, null, recent);
		assertEquals(titles[1], texts(row).get(0));
		// Tapping the older entry reopens its row and shows the document view.
		recent.performItemClick(row, 1, 0);
		idle();
		assertEquals(rows[1], activity.dataManager.selectedDoc.rowID);
		assertTrue(activity.findViewById(R.id.doc_view) != null);
	}

	@Test
	public void evremexTabBarReachesBookmarksAndSearchWithoutService() {
		// The EvreMex tab bar reaches bookmarks, search and search results, and the Сервис tab is
		// absent on each of them.
		EvreMexActivity evremex = start(EvreMexActivity.class);
		tap(evremex, "Закладки");
		assertTrue(evremex.findViewById(R.id.lv_bookmarks) != null);
		assertFalse(screen(evremex).contains("Сервис"));
		tap(evremex, "Поиск");
		assertTrue(evremex.findViewById(R.id.lv_search) != null);
		assertFalse(screen(evremex).contains("Сервис"));
		((EditText) evremex.findViewById(R.id.menu_searchSearch)).setText("налог");
		evremex.findViewById(R.id.searchButton).performClick();
		idle();
		assertTrue(evremex.findViewById(R.id.search_result_search_list) != null);
		assertFalse(screen(evremex).contains("Сервис"));
	}
}
