/*
 * Activity that registers this app's six module creators with the shared dispatcher and asks for
 * portrait orientation on all but extra-large screens. It keeps a static history of content row
 * ids. When the view history has nothing left, going back uses that history to reopen the content
 * list. The history is saved to preferences as one encoded string and decoded on restore. A
 * database version check resets views, bookmarks and recents once, when the stored version is
 * below a configured resource value.
 */
package evremex.ru;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import garant.ru.GarantActivity;
import garant.ru.interfaces.ISearchResponder;
import garant.ru.manager.DBManager;
import garant.ru.manager.SettingsManager;
import garant.ru.modules.CreationDispatcher;
import garant.ru.object.DocumentState;

import evremex.ru.manager.DpiCoversManager;
import evremex.ru.modules.DpiBookmarkModuleCreator;
import evremex.ru.modules.DpiContentListModuleCreator;
import evremex.ru.modules.DpiDocViewModuleCreator;
import evremex.ru.modules.DpiMainModuleCreator;
import evremex.ru.modules.DpiSearchModuleCreator;
import evremex.ru.modules.DpiSearchResultModuleCreator;
import evremex.ru.object.ContentViewHistory;

import utils.reznic.net.Utils;

public class EvreMexActivity extends GarantActivity implements ISearchResponder {
	/**
	 * Static, so one history is shared across activity instances and with the grid adapter, which
	 * adds row ids to it directly.
	 */
	public static ContentViewHistory contentViewHistory = new ContentViewHistory();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//registration of module creators
		CreationDispatcher.getInstance().registerModuleViewCreator(
				CURRENT_VIEW.MENU_BOOKS, new DpiMainModuleCreator());
		CreationDispatcher.getInstance().registerModuleViewCreator(
				CURRENT_VIEW.MENU_CONTENT, new DpiContentListModuleCreator());
		CreationDispatcher.getInstance().registerModuleViewCreator(
				CURRENT_VIEW.DOC_VIEW, new DpiDocViewModuleCreator());
		CreationDispatcher.getInstance().registerModuleViewCreator(
				CURRENT_VIEW.MENU_BOOKMARKS, new DpiBookmarkModuleCreator());
		CreationDispatcher.getInstance().registerModuleViewCreator(
				CURRENT_VIEW.MENU_SEARCH, new DpiSearchModuleCreator());
		CreationDispatcher.getInstance().registerModuleViewCreator(
				CURRENT_VIEW.SEARCH_RESULT, new DpiSearchResultModuleCreator());
		
		// Masking screenLayout keeps only the size bits, so the switch sees one SCREENLAYOUT_SIZE
		// constant or an undefined value, which falls to default.
		int screenSize = getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK;

		switch(screenSize) {
		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    	break;
		    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        break;
		    case Configuration.SCREENLAYOUT_SIZE_SMALL:
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    	break;
		    // Extra-large screens are the only case that leaves orientation unrequested.
		    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		        break;
		    default:
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        break;
		}
	}
	
	@Override
	public void sendStatisticEvents(String paramName, String paramValue) {}
	
	@Override
	public void initMainItemsImagesPath(){
		DpiCoversManager.initPath(dataManager.parents, this);
	}

	@Override
	public CURRENT_VIEW getViewFromHistory() {
		CURRENT_VIEW view = curHistory.getPrevious();
        // With the view history exhausted, fall back to content history: a stored row id reopens
        // the content list for that document, an empty history goes to the books menu.
        if(view == null){
        	
        	if(contentViewHistory.getSize() > 0){
        		long rowId = contentViewHistory.getPreviousNotRemove();
        		
        		// The new document state carries only the row id; its other fields keep their
        		// defaults.
        		DocumentState doc = new DocumentState();
				doc.rowID = rowId;
				
    			instance.dataManager.selectedDoc = doc;
    			
    			// The view change is requested here as well as returned, so the caller gets
    			// MENU_CONTENT after the switch has already started.
    			instance.changeView(CURRENT_VIEW.MENU_CONTENT, false);
    			view = CURRENT_VIEW.MENU_CONTENT;
        	}else{
        		view = CURRENT_VIEW.MENU_BOOKS;
        	}
        	
        }
        return view;
	}
	
	@Override
	public void clearHistory() {
		// Only the content row-id history is cleared; curHistory is left as it is.
		contentViewHistory.clear();
	}
	
	@Override
	public void saveContentHistory() {
		// Saving the content history also records MENU_CONTENT as the current view in preferences.
		prefs.setCurentView(CURRENT_VIEW.MENU_CONTENT);
		
		// The row ids are packed into one string by SettingsManager, in the format
		// restoreContentHistory decodes.
		String history = SettingsManager.encodeLongToString(contentViewHistory.getAll()); 
		Utils.LOG.d("ContentViewHistory", "saveContentHistory "+history);
		prefs.setContentHistory(history);
	}

	@Override
	public void restoreContentHistory() {
		String contentHistory = prefs.getContentHistory(); 
		Utils.LOG.d("ContentViewHistory","restoreContentHistory "+contentHistory);
		// Decodes the stored string back into row ids and loads them through initAll.
		contentViewHistory.initAll(SettingsManager.decodeLongToString(contentHistory));	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only the books menu is rebuilt after a configuration change, for example when an
		// extra-large screen rotates.
		if(currentView != null && currentView == CURRENT_VIEW.MENU_BOOKS){
			showMain();
		}
   	}
	@Override
	public void updateLocalStoredInformation() {
        // update internal db if needed
        DBManager.getInstance().checkWorkDBUserTables();
        DBManager.getInstance().checkWorkDBStructure();
        int workDBVersion = DBManager.getInstance().getDBVersion();
        int update_bookmarks_version_code = getResources().getInteger(R.integer.update_bookmarks_version_code);
        // A stored version below update_bookmarks_version_code triggers the reset. For example,
        // version 3 against code 4 resets and stores 4, so later launches skip it.
        if(workDBVersion < update_bookmarks_version_code) {
        	Utils.LOG.d(getClass(), "Started to update db version from:"+workDBVersion+" to:"+update_bookmarks_version_code);
        	
        	try {
        		// View state and the document history are reset before the bookmark and recent
        		// rows are deleted.
        		prefs.setCurentView(CURRENT_VIEW.MENU_BOOKS);
        		currentView = CURRENT_VIEW.MENU_BOOKS;
        		curHistory.clear();
        		prefs.setDocHistory(null);
        		
        		//delete bookmarks
        		dbManager.removeAllBookmarks();
        		//delete recents
        		dbManager.removeAllRecents();
        	} catch(Exception e) {
        		Utils.LOG.e(getClass(), e, "update db version " + e.getMessage());
        	} finally {
        		// Sitting in finally, the new version is written even when the cleanup throws, so
        		// a failed reset is not retried on the next launch.
        		DBManager.getInstance().setDBVersion(update_bookmarks_version_code);
        		Utils.LOG.d(getClass(), "db version successfully updated to version: " + update_bookmarks_version_code);
        	}
        }
	}
}
