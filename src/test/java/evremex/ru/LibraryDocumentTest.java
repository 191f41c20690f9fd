/*
 * Opens the first book cover in the library activity and checks its document screen. The checks
 * cover the contents dialog with its filter box, a book whose part name is blank, and search
 * inside the document. The contents dialog is read by position, with the filter EditText as child
 * 0 and a ScrollView holding the RecyclerView as child 1, so a change to the dialog layout breaks
 * these casts.
 */
package evremex.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import garant.ru.GarantActivity;
import garant.ru.manager.DBManager;
import garant.ru.view.DocumentView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The document screen of the library's own activity: content menu and search in the document. */
public class LibraryDocumentTest extends AppTestBase {
	private GarantActivity activity;
	private DocumentView view;

	@Before
	public void openBook() throws Exception {
		activity = start(GarantActivity.class);
		activity.findViewById(lib.garant.ru.R.id.image1).performClick();
		idle();
		view = (DocumentView) activity.findViewById(R.id.doc_view);
		rendered(view);
	}

	/** The filter works on its own thread, then publishes on the main one. */
	private static void filtered() throws InterruptedException {
		// Twenty rounds of a 25 ms sleep and an idle give about half a second: the sleep lets the
		// filter thread finish, and the idle delivers what it posted to the main looper.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(25);
			idle();
		}
	}

	@Test
	public void contentMenuListsFiltersAndOpensNodes() throws Exception {
		assertToolbarFits(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.doc_view_content_btn).getVisibility());
		activity.findViewById(R.id.doc_view_content_btn).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
		RecyclerView list = (RecyclerView) ((ScrollView) layout.getChildAt(1)).getChildAt(0);
		assertTrue(texts(list).toString(), texts(list).contains("Глава 2. Налогоплательщики"));
		assertTrue(texts(list).contains("Статья 12"));
		((EditText) layout.getChildAt(0)).setText("налогоплательщики");
		filtered();
		assertTrue(texts(list).toString(), texts(list).contains("Статья 6"));
		// After filtering, Статья 6 must remain and Статья 1 must be gone, so the list is really
		// narrowed and not only redrawn.
		assertFalse(texts(list).contains("Статья 1"));
		// A tap on a node must close the dialog and open that article; the toolbar back button
		// then carries the book name.
		tap(list, "Статья 6");
		rendered(view);
		assertFalse(dialog.isShowing());
		assertTrue(page(view).contains("<h3>Статья 6</h3>"));
		assertEquals("Налоговый кодекс", ((Button) activity.findViewById(R.id.doc_view_back_btn)).getText().toString());
		assertToolbarFits(activity);
	}

	@Test
	public void contentMenuOfABookWithoutAPartName() {
		// The database file at DB_PATH is edited directly before the dialog opens, blanking
		// ZShortDescription for that row; the chapters must still be listed.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DBManager.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE TableDocumentState SET ZShortDescription = '' WHERE ROWID = 8589934592");
		db.close();
		activity.findViewById(R.id.doc_view_content_btn).performClick();
		idle();
		LinearLayout layout = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(texts(layout).contains("Глава 2. Налогоплательщики"));
	}

	@Test
	public void searchInDocumentHighlightsMatches() throws Exception {
		activity.findViewById(R.id.doc_view_search_btn).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("налог");
		// The positive button searches the open document; each match comes back wrapped in an HL
		// span right after a hidden span, and the stylesheet link must survive the rewrite.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		rendered(view);
		assertTrue(page(view), page(view).contains("<span class=\"hidentext\">zzz</span><span class=\"HL\">налог</span>"));
		assertTrue(page(view).contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"BaseWeb.css\">"));
	}
}
