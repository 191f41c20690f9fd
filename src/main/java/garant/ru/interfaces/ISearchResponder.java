/*
 * Callbacks marking the start of a search and its finished SearchObject result.
 */
package garant.ru.interfaces;

import garant.ru.object.SearchObject;

public interface ISearchResponder {
	public void onStartSearch();

	public void onFinishSearch(SearchObject result);
}
