/*
 * Drives the app's own activity from the book list down to one article, then checks the
 * DocumentView screen. The checks cover the title and HTML, more text loading when the page is
 * scrolled to the bottom, and the link schemes handed to the web view client. They also cover
 * bookmarking, recents and the toolbar back button. Every test starts from the article opened in
 * openArticle, so each assertion about "Статья 2" or "Гражданский кодекс" rests on that setup
 * path. Links are never tapped in a page: click hands a URL straight to the shadow's
 * WebViewClient.
 */
package evremex.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import garant.ru.view.DocumentView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DocumentTest extends AppTestBase {
	private EvreMexActivity activity;
	private DocumentView view;

	@Before
	public void openArticle() throws Exception {
		activity = start(EvreMexActivity.class);
		// The taps walk book, chapter, then article; if the test data lacks any of these exact
		// titles, every test in the class fails in setup.
		tap(activity, "Гражданский кодекс");
		tap(activity, "Глава 1. Общие положения");
		tap(activity, "Статья 2");
		view = (DocumentView) activity.findViewById(R.id.doc_view);
		rendered(view);
	}

	private void click(String url) {
		// Calling shouldOverrideUrlLoading directly replaces a tap on a link in the page; idle
		// then runs whatever the handler posted to the main looper.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		idle();
	}

	@Test
	public void leafShowsTitleAndText() {
		assertEquals("Гражданский кодекс", ((TextView) activity.findViewById(R.id.doc_view_title_textview)).getText().toString());
		assertTrue(page(view).contains("<h3>Статья 2</h3>"));
		assertEquals(DocumentView.STATE.VIEW, view.getState());
		// An article with no children shows no contents button.
		assertEquals(View.GONE, activity.findViewById(R.id.doc_view_content_btn).getVisibility());
		assertToolbarFits(activity);
	}

	@Test
	public void scrollingToTheEndLoadsMoreText() {
		int before = page(view).length();
		// Scrolling to the content height reaches the bottom of the page; the 100 ms idle gives
		// delayed work time to append text, which must reach as far as Статья 6.
		view.scrollTo(0, view.getContentHeight());
		idleFor(100);
		assertTrue(page(view).length() > before);
		assertTrue(page(view).contains("<h3>Статья 6</h3>"));
	}

	@Test
	public void entityLinkOpensOtherDocumentAndBackReturns() throws Exception {
		// The entity link opens an article of another book; the title must switch to that book and
		// back must restore both the old title and the old page.
		click("entity://2:8589934604");
		rendered(view);
		assertTrue(page(view).contains("<h3>Статья 3</h3>"));
		assertEquals("Налоговый кодекс", ((TextView) activity.findViewById(R.id.doc_view_title_textview)).getText().toString());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("Гражданский кодекс", ((TextView) activity.findViewById(R.id.doc_view_title_textview)).getText().toString());
		assertTrue(page(view).contains("<h3>Статья 2</h3>"));
	}

	@Test
	public void externalLinkAsksBeforeTheBrowser() {
		click("external://100200:1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.to_web_message), shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://docs.example/document?id=100200&sub=1", browser.getDataString());
		// A plain https link returns true, so the web view does not load it; it goes straight to
		// an intent with no dialog.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://site.example/page"));
		idle();
		assertEquals("https://site.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void multiLinkListsItsTargets() {
		click("multi://0:1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		assertTrue(dialog.getListView().getAdapter().getItem(0).toString().startsWith("Статья 3\n(Налоговый кодекс)"));
		// A multi link lists three targets; the first reads as article, newline, then book in
		// parentheses, and the third is a bare URL string.
		assertEquals("https://docs.example/document?id=100200&sub=3", dialog.getListView().getAdapter().getItem(2));
	}

	@Test
	public void bookmarkIsAddedAtTheReportedPlaceAndDocumentIsRecent() throws Exception {
		activity.findViewById(R.id.doc_view_bookmark_btn).performClick();
		idle();
		// The button alone saves nothing: the test feeds traverseDOMTreeAndroid a rowid_ prefix,
		// an id and the paragraph text, and the stored paragraf is that id without the prefix.
		script(view, "traverseDOMTreeAndroid", String.class, "rowid_4294967306,Первый абзац");
		// Three backs leave the article, the chapter and the book list to reach the menu with
		// Закладки.
		for (int i = 0; i < 3; i++) {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
		}
		tap(activity, "Закладки");
		assertTrue(screen(activity).toString(), screen(activity).contains("Статья 2"));
		assertTrue(screen(activity).contains("Первый абзац"));
		assertEquals("4294967306", activity.dbManager.getBookmarksFromDB().get(0).paragraf);
		// The recent entry records the article's own row, while the bookmark's paragraf is the
		// separate id reported from inside it.
		assertEquals(4294967303L, activity.dbManager.getRecentFromDB().get(0).rowID);
	}

	@Test
	public void backLeavesToTheContentList() {
		activity.findViewById(R.id.doc_view_back_btn).performClick();
		idle();
		assertTrue(screen(activity).contains("Статья 2"));
	}
}
