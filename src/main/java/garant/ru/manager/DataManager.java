/*
 * Holds shared navigation state as public fields that callers read and write directly: the
 * selected document, its parent chain, the previous content document and the last search result,
 * which clear resets together.
 */
package garant.ru.manager;

import garant.ru.object.DocumentState;
import garant.ru.object.SearchResultObject;

import java.util.ArrayList;

public class DataManager {
    private final static DataManager instance = new DataManager();
    
    private DataManager() {        
    }

    public static DataManager getInstance()  {                                
        return instance;
    }
    
    public ArrayList<DocumentState> parents = new ArrayList<DocumentState>();
    public DocumentState selectedDoc, previousContentDoc;
    public SearchResultObject searchObj = null;
    
    public void clear() {
    	selectedDoc = null;
    	parents.clear();
    	searchObj = null;
    	previousContentDoc = null;
    }
}
