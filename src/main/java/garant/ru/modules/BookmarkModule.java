/*
 * Shows the bookmarks tab: onShow inflates the bookmarks layout, fills a list with the bookmarks
 * read through DBManager and opens a tapped bookmark in the document view. A long press on a row
 * raises the activity's context menu. That menu is registered in onShow and unregistered in
 * onStop, so onStop expects onShow to have run first.
 */
package garant.ru.modules;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import garant.ru.GarantActivity;
import garant.ru.adapter.BookmarkAdapter;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.DBManager;
import garant.ru.object.BookmarkObject;
import garant.ru.object.DocumentState;

import java.util.ArrayList;

import lib.garant.ru.R;

/**
 * класс отвечающий за закладки гаранта
 */
public class BookmarkModule extends ModuleView {
	
	private ListView bookmarkLV;
	private ArrayList<BookmarkObject> list;
	public BookmarkAdapter adapter;
	
	private DBManager dbManager;
	
	public BookmarkModule(GarantActivity instance) {
		this.activity = instance;
		dbManager = DBManager.getInstance();
	}
	
	@Override
	protected int getTabButtonImageViewResource() {
		return R.id.iv_button_bookmark;
	}
	
	@Override
	protected int getTabButtonActiveDrawableResource() {
		return R.drawable.bookmark_active;
	}
	
	@Override
	protected int getTabButtonLayoutResource() {
		return R.id.bookmark_btn;
	}
	
	@Override
	protected int getTabButtonTextResource() {
		return R.id.tv_button_bookmark;
	}
	
	@Override
	public void onShow() {
		this.activity.setContentView(R.layout.bookmarks);
		this.activateTabBarButton();
		this.setMainMenuButton();
		this.setSearchButton();
		this.setServiceButton();
		
		bookmarkLV = (ListView) activity.findViewById(R.id.lv_bookmarks);
		list = dbManager.getBookmarksFromDB();
		
		adapter = new BookmarkAdapter(this.activity, R.layout.bookmark_row, list);
		bookmarkLV.setAdapter(adapter);
		bookmarkLV.setLongClickable(true);
		// Together with setLongClickable above, this lets a long press on a row open the
		// activity's context menu.
		activity.registerForContextMenu(bookmarkLV);
		bookmarkLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookmarkObject bo = (BookmarkObject) parent.getAdapter().getItem(position);
				// Rebuilds the document state from the bookmark (row id, saved scroll offset, ids
				// and a link back to the bookmark itself), then hands it over through
				// dataManager.selectedDoc before switching to DOC_VIEW.
				DocumentState doc = new DocumentState();
				doc.rowID = bo.rowID;
				doc.scroolY = bo.scrollY;
				doc.bookmark = bo;
				doc.addAllIds(bo.ids);
				activity.dataManager.selectedDoc = doc;
				activity.changeView(GarantActivity.CURRENT_VIEW.DOC_VIEW, false);
			}
		});
		super.onShow();
	}
	
	public void onStop(){
		activity.unregisterForContextMenu(bookmarkLV);	
	}
}
