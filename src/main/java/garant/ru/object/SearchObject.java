/*
 * Search state: matched ids, found documents, result record and navigate flag.
 */
package garant.ru.object;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchObject {

	public HashSet<Long> ids;
	public ArrayList<DocumentState> docs;
	public SearchResultObject obj;
	
	public boolean navigateToResults = true;

}
