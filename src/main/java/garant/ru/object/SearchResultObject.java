/*
 * Search record: query, date, counter and from-list flag.
 */
package garant.ru.object;

public class SearchResultObject {

	public long date;
	public String searchQuery;
	public int counter;
	
	public boolean isFromSearchList = false;

}
