/*
 * Runs the search tab: it shows past searches read from DBManager and starts a new search from the
 * input field, either through the keyboard's search action or the search button. Both entry points
 * ignore blank input, hide the keyboard and pass the text to the activity's startSearch. Tapping a
 * past search runs its stored query again, and a long press opens the activity's context menu for
 * the list.
 */
package garant.ru.modules;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.adapter.SearchModuleAdapter;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.DBManager;
import garant.ru.object.SearchResultObject;

import java.util.ArrayList;

import lib.garant.ru.R;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

/**
 * класс отвечающий за окно с выполнением запроса поиска Гаранта
 * @see {@link ModuleView}
 */
public class SearchModule extends ModuleView {
	private EditText searchInput;
	private Button searchButton;
	private ListView searchLV;
	public SearchModuleAdapter adapter;
	private ArrayList<SearchResultObject> list;
	private DBManager dbManager;
	
	public SearchModule(GarantActivity instance) {
		this.activity = instance;
		dbManager = DBManager.getInstance();
	}

	@Override
	protected int getTabButtonImageViewResource() {
		return R.id.iv_button_search;
	}
	
	@Override
	protected int getTabButtonActiveDrawableResource() {
		return R.drawable.search_active;
	}

	@Override
	protected int getTabButtonLayoutResource() {
		return R.id.search_btn;
	}

	@Override
	protected int getTabButtonTextResource() {
		return R.id.tv_button_search;
	}

	@Override
	public void onShow() {
		Utils.LOG.d(getClass(), "onShow");
		this.activity.setContentView(R.layout.search);
		this.activateTabBarButton();
		this.setMainMenuButton();
		this.setBookMarkButton();
		this.setServiceButton();
		
		searchInput = (EditText) activity.findViewById(R.id.menu_searchSearch);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action with non-blank text is consumed; in other cases false is
				// returned and the event goes to the default editor handling.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) && StringUtils.isNotBlank(searchInput.getText().toString())) {
					SearchResultObject obj = new SearchResultObject();
					obj.counter = Utils.getRandomInt(25);
					obj.date = System.currentTimeMillis();
					obj.searchQuery = String.valueOf(searchInput.getText());

					activity.hideKeyboard(searchInput.getWindowToken());
					activity.startSearch(obj.searchQuery);
					handled = true;
				}
				return handled;
			}
		});
		searchLV = (ListView) activity.findViewById(R.id.lv_search);
		searchButton = (Button) activity.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the same check as in the editor action, so a blank field makes the
				// button do nothing.
				if (StringUtils.isNotBlank(searchInput.getText().toString())) {
					SearchResultObject obj = new SearchResultObject();
					obj.counter = Utils.getRandomInt(25);
					obj.date = System.currentTimeMillis();
					obj.searchQuery = String.valueOf(searchInput.getText());
					
					activity.hideKeyboard(searchInput.getWindowToken());
					activity.startSearch(obj.searchQuery);
				}
			}
		});

		list = dbManager.getSearchesFromDB();
		
		adapter = new SearchModuleAdapter(activity, R.layout.search_row, list);
		searchLV.setAdapter(adapter);
		searchLV.setLongClickable(true);
		// A long press on a saved search raises the activity's context menu; the list is
		// registered again on every onShow.
		activity.registerForContextMenu(searchLV);
		
		searchLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Re-runs the stored query directly with startSearch instead of filling the input
				// field.
				SearchResultObject sro = (SearchResultObject) parent.getAdapter().getItem(position);
				activity.startSearch(sro.searchQuery);
			}
		});
		super.onShow();
	}
}
