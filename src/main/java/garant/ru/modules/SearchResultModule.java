/*
 * Shows the results held in the SearchObject given through setObject, which must be called before
 * onShow for results to appear. With no object or no documents, it shows a fallback title and the
 * search_result_nothing text; otherwise each row is one result document. Choosing a row records
 * the document, the query and the search object on shared state, then opens the document view
 * through a delayed handler message. The back button returns to the previous view in curHistory.
 */
package garant.ru.modules;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import garant.ru.GarantActivity;
import garant.ru.adapter.SearchResultAdapter;
import garant.ru.interfaces.ModuleView;
import garant.ru.object.DocumentState;
import garant.ru.object.SearchObject;

import lib.garant.ru.R;

/**
 * класс отвечающий за список результатов поиска
 * @see {@link ModuleView}
 */
public class SearchResultModule extends ModuleView {

	private SearchResultAdapter adapter;
	private ListView searchRList;
	private SearchObject searchObject;
	private Resources res;
	/**
	 * Created with the no-argument constructor, so it is tied to the looper of the thread that
	 * constructs the module. It ignores the message contents and always switches to DOC_VIEW.
	 */
	Handler openDocHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			activity.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);
		}
	};
	public SearchResultModule(GarantActivity instance) {
		this.activity = instance;
		res = instance.getResources();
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
		this.activity.setContentView(R.layout.search_result_search);
		this.activateTabBarButton();
		this.setMainMenuButton();
		this.setBookMarkButton();
		this.setServiceButton();
				
		this.activity.hideKeyboard(null);		
		
		Button back = (Button) activity.findViewById(R.id.bt_sresult);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SearchResultModule.this.activity.changeView(GarantActivity.curHistory.getPrevious(), true);
			}
		});
		TextView title = (TextView) activity.findViewById(R.id.tv_sresult_title);
		searchRList = (ListView) activity.findViewById(R.id.search_result_search_list);
		
		// A null object, null docs and an empty list all take this branch; INVISIBLE hides the
		// list but keeps its space in the layout.
		if (searchObject == null || searchObject.docs == null || searchObject.docs.size() <= 0) {
			title.setText(res.getString(R.string.search_btn));
			searchRList.setVisibility(View.INVISIBLE);
			TextView nothing = (TextView) activity.findViewById(R.id.search_result_nothing);
			nothing.setVisibility(View.VISIBLE);
		} else {
			title.setText(searchObject.obj.searchQuery);
			adapter = new SearchResultAdapter(activity, R.layout.search_row, searchObject.docs);
			searchRList.setAdapter(adapter);
			searchRList.setLongClickable(false);
			searchRList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					activity.dataManager.selectedDoc = (DocumentState) parent.getAdapter().getItem(position);
					activity.dataManager.searchObj = searchObject.obj;
					// The flag is set on the same object now stored in dataManager.searchObj, so
					// it also changes searchObject.obj.
					activity.dataManager.searchObj.isFromSearchList = true;
					GarantActivity.curHistory.searchObject = searchObject;
					// The view change runs 100 ms later on the handler, after all the shared
					// fields above are set; the message code 100 is not read.
					openDocHandler.sendEmptyMessageDelayed(100, 100);
				}
			});
			searchRList.setVisibility(View.VISIBLE);
		}
		super.onShow();
	}
	
	/**
	 * устанавливает объект {@link SearchObject} с результатами поиска
	 * @param object
	 */
	public void setObject(SearchObject object) {
		searchObject = object;
	}
}
