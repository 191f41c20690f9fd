/*
 * Drives the main tab, which switches between two panes: a grid of book covers and a history of
 * recently opened documents. onShow builds the cover rows from dataManager.parents, three to a
 * row. load then passes this module to CoversManager as its ICoverResponder, and onCoverTaskUpdate
 * marks single cells as loaded. The history pane lists recent documents from DBManager and is
 * refreshed by notifyUpdateList. Text typed in the search box starts a search through the activity
 * and is stored in the database, and tapping a recent entry opens it in the document view.
 */
package garant.ru.modules;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.adapter.BooksAdapter;
import garant.ru.adapter.RecentAdapter;
import garant.ru.interfaces.ICoverResponder;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.CoversManager;
import garant.ru.manager.DBManager;
import garant.ru.manager.DataManager;
import garant.ru.manager.SettingsManager;
import garant.ru.object.CoverObject;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;
import garant.ru.object.SearchResultObject;

import java.util.ArrayList;

import lib.garant.ru.R;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

/**
 * класс отвечающий за главное окно гаранта
 * 
 * @see {@link ModuleView}
 * @see {@link ICoverResponder}
 */
public class MainModule extends ModuleView implements ICoverResponder {
	private CoversManager cm;
	private ArrayList<RecentObject> list;
	private EditText searchInput;
	private Button historyBtn;
	private Button codecsBtn;
	private ListView recentLV;
	private RecentAdapter adapter;
	private DBManager dbManager;
	private DataManager dataManager;
	private ArrayList<DocumentState> documents;
	private ListView booksListView;
	private BooksAdapter booksAdapter;
	private ArrayList<CoverObject> coverObjects;
	
	public MainModule(GarantActivity instance) {
		this.activity = instance;
		dbManager = DBManager.getInstance();
		dataManager = DataManager.getInstance();
	}
	
	@Override
	protected int getTabButtonImageViewResource() {
		return R.id.iv_button_book;
	}
	
	@Override
	protected int getTabButtonActiveDrawableResource() {
		return R.drawable.codex__active;
	}
	
	@Override
	protected int getTabButtonLayoutResource() {
		return R.id.books_btn;
	}
	
	@Override
	protected int getTabButtonTextResource() {
		return R.id.tv_button_book;
	}
	
	@Override
	public void onShow() {
		
		this.activity.setContentView(R.layout.books2);
		this.activateTabBarButton();
		this.setBookMarkButton();
		this.setSearchButton();
		this.setServiceButton();
		
		final LinearLayout booksListViewLL = (LinearLayout) this.activity.findViewById(R.id.books_codecs_layout_main);
		
		booksListView = (ListView) activity.findViewById(R.id.booksListView);
		booksListView.setLongClickable(false);
		// Группируем документы по три на одну строку обложек
		coverObjects = new ArrayList<CoverObject>();
		// Rows are filled left to right, and the last row is padded with null. With seven parents,
		// i=0 gives (0,1,2), i=3 gives (3,4,5) and i=6 gives (6,null,null); with no parents there
		// are no rows.
		for (int i = 0; i < dataManager.parents.size(); i += 3) {
			if (i + 2 < dataManager.parents.size()) {
				coverObjects.add(new CoverObject(dataManager.parents.get(i), dataManager.parents.get(i + 1), dataManager.parents.get(i + 2)));
			} else if (i + 1 < dataManager.parents.size()) {
				coverObjects.add(new CoverObject(dataManager.parents.get(i), dataManager.parents.get(i + 1), null));
			} else {
				coverObjects.add(new CoverObject(dataManager.parents.get(i), null, null));
			}
		}
		booksAdapter = new BooksAdapter(this.activity, R.layout.list_row, coverObjects);
		booksListView.setAdapter(booksAdapter);
		//Выставляем сохранённую позицию списка
		booksListView.setSelection(SettingsManager.getInstance().getItemPosition());
		// Загружаем обложки
		load(dataManager.parents, this);
		
		final LinearLayout historyLayout = (LinearLayout) activity.findViewById(R.id.books_history_layout);
		codecsBtn = (Button) activity.findViewById(R.id.books_codecs_btn);
		codecsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				historyLayout.setVisibility(View.GONE);
				booksListViewLL.setVisibility(View.VISIBLE);
				codecsBtn.setSelected(true);
				// historyBtn is assigned further down, but because it is a field read only when
				// the click happens, it is set by then.
				historyBtn.setSelected(false);
			}
		});
		historyBtn = (Button) activity.findViewById(R.id.books_history_btn);
		historyBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				historyLayout.setVisibility(View.VISIBLE);
				booksListViewLL.setVisibility(View.GONE);
				// adapter is the recent-list adapter created later in onShow; it is read only when
				// the button is pressed.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();					
					}
				});
				codecsBtn.setSelected(false);
				historyBtn.setSelected(true);
			}
		});
		searchInput = (EditText) activity.findViewById(R.id.menu_searchBooks);
		searchInput.setSelected(false);
		searchInput.clearFocus();
		recentLV = (ListView) activity.findViewById(R.id.books_listview_recent);
		list = dbManager.getRecentFromDB();
		
		adapter = new RecentAdapter(activity, R.layout.books_row, list);
		recentLV.setAdapter(adapter);
		recentLV.setLongClickable(false);
		recentLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				activity.hideKeyboard(searchInput.getWindowToken());
				RecentObject ro = (RecentObject) parent.getAdapter().getItem(position);
				
				// A recent entry carries only its row id and the recent record, unlike a bookmark,
				// which also brings a scroll offset and ids.
				DocumentState doc = new DocumentState();
				doc.rowID = ro.rowID;
				doc.recent = ro;
				
				activity.dataManager.selectedDoc = doc;
				activity.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);
			}
		});
		adapter.notifyDataSetChanged();
		Button bookSearch = (Button) activity.findViewById(R.id.book_search);
		bookSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Blank text is dropped inside doSearch, so pressing the button with an empty box
				// does nothing.
				doSearch(searchInput.getText().toString());
			}
		});
		Button goToWeb = (Button) activity.findViewById(R.id.menu_web_btn);
		goToWeb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showDialog(GarantActivity.DIALOG_TYPE.GO_TO_WEB, activity.getString(R.string.site));
			}
		});
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action with non-blank text is handled; in every other
				// case false is returned and the default editor action runs.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) && StringUtils.isNotBlank(searchInput.getText().toString())) {
					doSearch(searchInput.getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		// Initial state: the cover pane is shown, history is hidden and the codecs button is
		// selected, matching what codecsBtn's listener sets.
		historyLayout.setVisibility(View.GONE);
		booksListViewLL.setVisibility(View.VISIBLE);
		codecsBtn.setSelected(true);
		historyBtn.setSelected(false);
		super.onShow();
	}

	/**
	 * подзагрузка обложек
	 * @param list
	 * @param coverResponder
	 */
	public void load(final ArrayList<DocumentState> list, final ICoverResponder coverResponder) {
		// documents is reassigned on every call. Only the first document's normalBitmap is
		// checked, and a non-null value is taken to mean all covers are already in memory. In that
		// case every row is marked LOADED_ALL and redrawn without CoversManager. coverObjects must
		// already be built, which onShow does before calling load.
		documents = list;
		if (documents.size() > 0 && documents.get(0).normalBitmap != null) {
			for (CoverObject cv : coverObjects) {
				cv.changeLoadedTo(CoverObject.LOADED_STATE.LOADED_ALL);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						booksAdapter.notifyDataSetChanged();
					}
				});
			}
		} else {
			// The CoversManager is created once per module and reused on later calls.
			if (this.cm == null)
				this.cm = new CoversManager(coverResponder, activity);
			this.cm.loadCovers(documents);
		}
	}
	
	/**
	 * Обновляет список недавних документов 
	 */
	@Override
	public void notifyUpdateList() {
		// Re-reads the recent records and refills the existing adapter in place, so the list keeps
		// the same adapter that the history button's listener refreshes.
		list = dbManager.getRecentFromDB();
		adapter.clear();
		for (RecentObject recent : list) {
			adapter.add(recent);
		}
		adapter.notifyDataSetChanged();	
	}
	
	/**
	 * Выполняет поиск из поиска гаранта 
	 * @param text - то, что размечтались найти
	 */
	private void doSearch(String text) {
		// Blank input is dropped. Otherwise the query is timestamped and passed to startSearch,
		// then written through updateSearchInDB, and the keyboard is hidden.
		if (!StringUtils.isBlank(text)) {
			SearchResultObject obj = new SearchResultObject();
			obj.counter = Utils.getRandomInt(25);
			obj.date = System.currentTimeMillis();
			obj.searchQuery = text;
			activity.startSearch(obj.searchQuery);
			dbManager.updateSearchInDB(obj);
			activity.hideKeyboard(searchInput.getWindowToken());
		}
	}
	
	/**
	 * устанавливаем фокус на editText
	 * 
	 * @param isFocused
	 */
	public void setEditTextFocus(boolean isFocused) {
		// The cursor and both focusable flags follow isFocused; focus is requested only when
		// enabling.
		searchInput.setCursorVisible(isFocused);
		searchInput.setFocusable(isFocused);
		searchInput.setFocusableInTouchMode(isFocused);
		if (isFocused) {
			searchInput.requestFocus();
		}
	}

	@Override
	public void onCoverTaskStarted(GarantActivity.TASK task) {
		
	}

	@Override
	public void onCoverTaskFinished(ArrayList<DocumentState> list) {
		
	}

	@Override
	public void onCoverTaskUpdate(final int index) {
		// index is the document's position in dataManager.parents, split into row and column with
		// the same three-per-row layout built in onShow. For index 7, coverIndex is 2 and docOrder
		// is 1, so the second cover of the third row changes state.
		final int docOrder = index % 3;
		final int coverIndex = index / 3;
		coverObjects.get(coverIndex).changeLoadedTo(CoverObject.LOADED_STATE.getStateByInt(docOrder));
		// The refresh goes through runOnUiThread, so it runs on the UI thread whichever thread
		// reports the update.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				booksAdapter.notifyDataSetChanged();
			}
		});
	}
	
	
}
