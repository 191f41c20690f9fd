package garant.ru.interfaces;

import garant.ru.object.DocumentState;

import java.util.List;

import utils.reznic.net.interfaces.IProgressSF;

/**
 * Listener interface used by document view to notify about different events
 */
public interface DocViewCallback extends IProgressSF {
	/**
	 * Called when it is necessary to add current document to history
	 * 
	 * @param current
	 * @param old
	 */
	void addHistory(DocumentState current, DocumentState old);

	/**
	 * called when it is necessary to goto specified link
	 * 
	 * @param url
	 */
	void goToUrl(String url);

	/**
	 * Unlike goToUrl, which takes one url string, this takes several document states at once.
	 */
	void showMultiUrl(List<DocumentState> urls);

	void changeTitle(String title);

	void onBookmarkScrolledOut(String bookmark);

	void onBookmarkScrolledIn(String bookmark);

	/**
	 * Takes no arguments, so the implementer decides which page comes next.
	 */
	void loadNextPage();
}
