/*
 * Runs a document screen. onShow builds the layout, wires the toolbar buttons and loads the
 * document chosen in the activity's data manager into the DocumentView, which reports back through
 * the DocViewCallback methods here: loading progress, title, links, bookmark visibility and
 * paging. Following a link pushes the open root onto the history and loads the target. Back pops
 * that history until it is empty, and only then returns to the activity's previous view. init must
 * run before onShow, because the back button text reads the history.
 */
package garant.ru.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdanor.software.ContentAdapter;

import garant.ru.GarantActivity;
import garant.ru.interfaces.DocViewCallback;
import garant.ru.interfaces.ISearchResponder;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.DBManager;
import garant.ru.object.BookmarkObject;
import garant.ru.object.DocumentHistory;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;
import garant.ru.object.SearchObject;
import garant.ru.tasks.SearchTask;
import garant.ru.view.DocumentView;

import java.util.List;

import lib.garant.ru.R;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

/**
 * Document screen: the DocumentView with its toolbar (back, title, content menu, bookmark,
 * search in the document). Links open other documents with a history that back climbs first.
 */
public class DocViewModule extends ModuleView implements DocViewCallback {

	/**
	 * Stack of documents left through links; its previous title labels the back button.
	 */
	public DocumentHistory history;
	protected DocumentView bookView;
	private DBManager dbManager;
	private ImageButton bookmarkBtn;
	/** Root row of the last document written to the recent list. */
	private long recentRowID = 0;

	public DocViewModule(GarantActivity activity) {
		this.activity = activity;
		dbManager = DBManager.getInstance();
	}

	/**
	 * Restores the document history that GarantActivity.onPause saved.
	 */
	public void init() {
		history = new DocumentHistory(activity.prefs.getDocHistory());
	}

	@Override
	public void onShow() {
		activity.setContentView(R.layout.doc_view);
		// The callback is set before the first load, so progress and title events reach this
		// module.
		bookView = (DocumentView) activity.findViewById(R.id.doc_view);
		bookView.setCallback(this);

		Button back = (Button) activity.findViewById(R.id.doc_view_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		bookmarkBtn = (ImageButton) activity.findViewById(R.id.doc_view_bookmark_btn);
		bookmarkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBookmark();
			}
		});
		setTitleProperties();
		setDefaultBackBtnText();
		setContentButtonForToolBar();
		setSearchButtonForToolBar();

		// Reset so that the first finished load after each showing is written to the recent list,
		// even for the same document.
		recentRowID = 0;
		bookView.loadSelectedRoot(activity.dataManager.selectedDoc);
		super.onShow();
	}

	public void setContentButtonForToolBar() {
		ImageButton content = (ImageButton) activity.findViewById(R.id.doc_view_content_btn);
		content.setVisibility(View.VISIBLE);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bookView.getState() != DocumentView.STATE.LOADING)
					showContentMenu();
			}
		});
	}

	public void setSearchButtonForToolBar() {
		ImageButton search = (ImageButton) activity.findViewById(R.id.doc_view_search_btn);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bookView.getState() != DocumentView.STATE.LOADING)
					showSearchInDocument();
			}
		});
	}

	public void setTitleProperties() {
	}

	protected void setDefaultBackBtnText() {
		if (history.isHistory()) {
			changeBackBtnText(history.getPreviousTitle());
		} else {
			changeBackBtnText(activity.getString(R.string.book_button));
		}
	}

	protected void changeBackBtnText(String text) {
		((Button) activity.findViewById(R.id.doc_view_back_btn)).setText(text);
	}

	/**
	 * Lists the document's visible nodes in a RecyclerView, filtered by the text typed above it; a
	 * tapped node opens its article.
	 */
	private void showContentMenu() {
		DocumentState root = dbManager.getRootDoc(bookView.getRootDoc());
		final List<DocumentState> nodes = dbManager.loadAllVisibleNodesInDocument(root);
		final RecyclerView list = new RecyclerView(activity);
		// A one-slot array lets the item listener, which is built before the dialog exists, reach
		// the dialog that is created at the end of this method.
		final AlertDialog[] dialog = new AlertDialog[1];
		final ContentAdapter adapter = new ContentAdapter(activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter is read back from the list tag, and the tapped row's adapter
				// position picks the node. The dialog closes before the linked article is pushed
				// into history.
				ContentAdapter adapter = (ContentAdapter) list.getTag();
				DocumentState node = (DocumentState) adapter.getItemAt(list.getChildAdapterPosition(v));
				dialog[0].dismiss();
				addHistory(bookView.getRootDoc().clone(), dbManager.getStatiaFromDoc(node.rowID));
			}
		}, nodes, true);
		list.setTag(adapter);
		list.setAdapter(adapter);
		adapter.getFilter().filter("");

		EditText filter = new EditText(activity);
		filter.setSingleLine(true);
		filter.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Each edit filters the list again with the trimmed text.
				adapter.getFilter().filter(s.toString().trim());
			}
		});
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(filter);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(list);
		layout.addView(scroll);
		// dialog[0] is assigned before show, so no tap can reach the item listener while the slot
		// is still null.
		dialog[0] = new AlertDialog.Builder(activity).setTitle(root.title).setView(layout).create();
		dialog[0].show();
	}

	/**
	 * Searches the open document; the matches are highlighted when it loads again. A blank query
	 * turns the highlighting off.
	 */
	private void showSearchInDocument() {
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		new AlertDialog.Builder(activity).setView(input)
				.setPositiveButton(activity.getString(R.string.search_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String query = input.getText().toString().trim();
						if (StringUtils.isBlank(query)) {
							bookView.disableHightlight();
							return;
						}
						// A new state is built from the open root's row id, so a reload after a
						// hit starts from that root.
						final DocumentState current = new DocumentState(bookView.getRootDoc().rowID);
						SearchTask task = new SearchTask(query, new ISearchResponder() {
							public void onStartSearch() {
								activity.showProgressDialog(GarantActivity.TASK.SEARCH);
							}

							public void onFinishSearch(SearchObject result) {
								activity.dismissProgressDialog();
								// When nothing matches, the current page and its highlighting stay
								// as they are.
								if (result.docs.isEmpty()) {
									Toast.makeText(activity, activity.getString(R.string.nothing_found), Toast.LENGTH_LONG).show();
									return;
								}
								// The ids must be set before loadSelectedRoot, because the reload
								// is what applies them.
								activity.dataManager.searchObj = result.obj;
								bookView.setSearchHightLightIDS(result.ids);
								bookView.loadSelectedRoot(current);
							}
						});
						// The query is limited to the root of the open document.
						task.execute(task.prepareQueryForDoc(query, dbManager.getRootDoc(current).rowID));
					}
				}).create().show();
	}

	/**
	 * Asks the page for the paragraph at the top of the screen and bookmarks it. A document opened
	 * from a bookmark moves that bookmark instead.
	 */
	private void addBookmark() {
		if (bookView.getState() == DocumentView.STATE.LOADING)
			return;
		// The root is read at the tap, before the page answers, so the bookmark belongs to the
		// document that was open when the button was pressed.
		final DocumentState root = bookView.getRootDoc();
		bookView.getDocFromView(new DocumentView.JavaScriptResponder() {
			@Override
			public void saveDoc(long rowID, String key, String text) {
				// The scroll offset at answer time is stored with the bookmark; the offset inside
				// the paragraph is always 0.
				BookmarkObject bookmark = new BookmarkObject(root, bookView.getScrollY());
				bookmark.title = dbManager.getStatiaFromDoc(rowID).title;
				bookmark.desc = text;
				bookmark.paragraf = key;
				bookmark.paragrafOffset = "0";
				// Moving a bookmark updates its row and keeps the original date.
				if (root.bookmark != null) {
					bookmark.date = root.bookmark.date;
					dbManager.updateBookmark(bookmark);
				} else {
					dbManager.addBookmarkToDB(bookmark);
				}
				bookView.addNewBookmark(key);
			}
		});
	}

	public void onBackPressed() {
		if (history.isHistory()) {
			// Popping also sets the selected document, so a later onShow reopens the document
			// shown after back.
			DocumentState previous = history.getPrevious();
			activity.dataManager.selectedDoc = previous;
			bookView.onBackPressed(previous);
			setDefaultBackBtnText();
		} else {
			// With an empty history, the screen is left for the view the activity recorded before
			// it.
			activity.changeView(activity.getViewFromHistory(), true);
		}
	}

	public void onConfigurationChanged() {
		bookView.invalidate();
	}

	public void onDestroy() {
		if (bookView != null)
			bookView.onDestroy();
	}

	/**
	 * The open document with what is loaded of it, or null before it is loaded.
	 */
	public DocumentState getCurrentNodeForHistory() {
		if (bookView == null || bookView.getRootDoc() == null)
			return null;
		// The caller gets a clone, not the live root; its recent field is set from the live root.
		DocumentState doc = bookView.getRootDoc().clone();
		doc.recent = bookView.getRootDoc().recent;
		return doc;
	}

	@Override
	public boolean needToShow() {
		return false;
	}

	@Override
	public void onStartLoading() {
		activity.showProgressDialog(GarantActivity.TASK.LOADING);
	}

	/**
	 * After the first load of a document it goes to the top of the recent list.
	 */
	@Override
	public void onFinishLoading(Object error) {
		activity.dismissProgressDialog();
		DocumentState root = bookView.getRootDoc();
		// A further finish for the same root is skipped. Example: root 7 loads (written,
		// recentRowID becomes 7); it loads again (7 equals 7, skipped); a link opens root 9
		// (written).
		if (error == null && root != null && root.rowID != recentRowID) {
			recentRowID = root.rowID;
			RecentObject recent = new RecentObject(String.valueOf(root.rowID), "0");
			recent.rowID = root.rowID;
			recent.title = root.title;
			dbManager.addRecentToDB(recent);
			activity.notifyRecentUpdated();
		}
	}

	/**
	 * Pushes the open document and opens the linked one.
	 */
	@Override
	public void addHistory(DocumentState current, DocumentState linked) {
		// The pushed state carries its article title, which is used for the back button text.
		current.historyBtnText = dbManager.getStatiaFromDoc(current.rowID).title;
		history.addHistory(current);
		activity.dataManager.selectedDoc = linked;
		// selectedDoc is set before loading, so a later onShow reopens the linked document; the
		// back text is refreshed after the push.
		bookView.loadSelectedRoot(linked);
		setDefaultBackBtnText();
	}

	@Override
	public void goToUrl(String url) {
		activity.showDialog(GarantActivity.DIALOG_TYPE.GO_TO_LINK, url);
	}

	/**
	 * Lists the targets of a multi link; an external target goes to the browser.
	 */
	@Override
	public void showMultiUrl(final List<DocumentState> urls) {
		// A null list shows nothing.
		if (urls == null)
			return;
		String[] titles = new String[urls.size()];
		for (int i = 0; i < titles.length; i++) {
			DocumentState doc = urls.get(i);
			// External targets show their URL; the others show the title and short description on
			// two lines.
			titles[i] = doc.hasExternal ? doc.externalUrl : doc.title + "\n" + doc.shortDescription;
		}
		new AlertDialog.Builder(activity).setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DocumentState doc = urls.get(which);
				if (doc.hasExternal) {
					goToUrl(doc.externalUrl);
				} else {
					// Internal targets take the same path as a link: the open root is pushed and
					// the target is loaded.
					addHistory(bookView.getRootDoc().clone(), doc);
				}
			}
		}).create().show();
	}

	@Override
	public void changeTitle(String title) {
		((TextView) activity.findViewById(R.id.doc_view_title_textview)).setText(title);
	}

	/**
	 * The bookmark button's selected state follows the page: it is cleared when a bookmark leaves
	 * the screen and set when one enters it.
	 */
	@Override
	public void onBookmarkScrolledOut(String bookmark) {
		Utils.LOG.d(getClass(), "onBookmarkScrolledOut " + bookmark);
		bookmarkBtn.setSelected(false);
	}

	@Override
	public void onBookmarkScrolledIn(String bookmark) {
		Utils.LOG.d(getClass(), "onBookmarkScrolledIn " + bookmark);
		bookmarkBtn.setSelected(true);
	}

	@Override
	public void loadNextPage() {
		// Paging is passed straight to the view.
		bookView.loadNextPages();
	}
}
