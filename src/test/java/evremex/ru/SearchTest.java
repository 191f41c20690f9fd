/*
 * Exercises full-text search in the library activity. The tests open a hit with the query
 * highlighted, save a query, rerun it and delete it, and send a blank query and one with no hits.
 * They also search from the books menu box through the keyboard action. search types the query
 * into menu_searchSearch, presses searchButton and idles, so results are on screen before any
 * assertion.
 */
package evremex.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.view.DocumentView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class SearchTest extends AppTestBase {
	private GarantActivity activity;

	@Before
	public void openSearch() {
		activity = start(GarantActivity.class);
		// Each test starts on the search menu, opened from the main toolbar.
		activity.findViewById(R.id.search_btn).performClick();
		idle();
	}

	private void search(String query) {
		((EditText) activity.findViewById(R.id.menu_searchSearch)).setText(query);
		activity.findViewById(R.id.searchButton).performClick();
		idle();
	}

	private ListView list(int id) {
		return (ListView) activity.findViewById(id);
	}

	@Test
	public void resultsListDocumentsAndOneOpensHighlighted() throws Exception {
		search("договор");
		assertEquals("договор", ((TextView) activity.findViewById(R.id.tv_sresult_title)).getText().toString());
		ListView results = list(R.id.search_result_search_list);
		// The bundled data must hold more than three documents that contain "договор".
		assertTrue(results.getCount() > 3);
		View row = results.getAdapter().getView(0, null, results);
		assertTrue(texts(row).get(0).startsWith("Статья "));
		// A row's second text is the book in parentheses, a newline, then the chapter.
		assertTrue(texts(row).get(1), texts(row).get(1).startsWith("(") && texts(row).get(1).contains("кодекс)\nГлава"));
		results.performItemClick(row, 0, 0);
		// The 200 ms idle leaves time for the document to open before the view is looked up.
		idleFor(200);
		DocumentView view = (DocumentView) activity.findViewById(R.id.doc_view);
		rendered(view);
		assertTrue(page(view).contains("<span class=\"HL\">договор</span>"));
	}

	@Test
	public void searchIsSavedRerunAndDeleted() {
		search("налог");
		// bt_sresult saves the current query; the saved list then holds one row showing the query
		// and a found-documents count.
		activity.findViewById(R.id.bt_sresult).performClick();
		idle();
		ListView saved = list(R.id.lv_search);
		assertEquals(1, saved.getCount());
		View row = saved.getAdapter().getView(0, null, saved);
		assertEquals("налог", texts(row).get(0));
		assertTrue(texts(row).get(1).startsWith("Найдено документов: "));
		// Clicking the saved row reruns the query and shows its results.
		saved.performItemClick(row, 0, 0);
		idle();
		assertEquals("налог", ((TextView) activity.findViewById(R.id.tv_sresult_title)).getText().toString());
		activity.findViewById(R.id.bt_sresult).performClick();
		idle();
		// A RoboMenuItem with item 0 in group 1002 goes straight to onContextItemSelected as the
		// delete entry; both the list and the database must be empty afterwards.
		RoboMenuItem delete = new RoboMenuItem(0);
		delete.setGroupId(1002);
		activity.onContextItemSelected(delete);
		assertEquals(0, list(R.id.lv_search).getCount());
		assertEquals(0, activity.dbManager.getSearchesFromDB().size());
	}

	@Test
	public void blankQueryIsIgnoredAndNoHitsSaysNothingFound() {
		// Three spaces must not search, so the saved-search list stays visible.
		search("   ");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lv_search).getVisibility());
		search("пароход");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result_nothing).getVisibility());
	}

	@Test
	public void booksMenuBoxSearchesWithTheKeyboardAction() {
		activity.findViewById(R.id.books_btn).performClick();
		idle();
		EditText box = (EditText) activity.findViewById(R.id.menu_searchBooks);
		box.setText("отпуск");
		// The search is triggered only by the IME search action; no button is pressed.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertEquals("отпуск", ((TextView) activity.findViewById(R.id.tv_sresult_title)).getText().toString());
		assertTrue(list(R.id.search_result_search_list).getCount() > 0);
	}
}
