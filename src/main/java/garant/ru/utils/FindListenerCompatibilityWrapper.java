/*
 * Attaches a WebView find listener to a DocumentView so that, once a text search has finished
 * counting matches, the view loads its previous page. installFindListener stores the view before
 * registering the listener, because the inner listener reads that field when results arrive.
 */
package garant.ru.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebView;

import garant.ru.view.DocumentView;

import utils.reznic.net.Utils;

/**
 * WebView.setFindListener exists only from API level 16 (Jelly Bean), so this class should only be
 * used on such devices.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FindListenerCompatibilityWrapper {

	private DocumentView docView = null;

	public void installFindListener(DocumentView target) {
		docView = target;
		target.setFindListener(new CustomFindListener());
	}

	class CustomFindListener implements WebView.FindListener {
		@Override
		public void onFindResultReceived(int activeMatchOrdinal,
		                                 int numberOfMatches, boolean isDoneCounting) {
			// WebView reports partial counts while it is still searching; only the final report
			// triggers the page load, so it runs once per completed search.
			if (isDoneCounting) {

				Utils.LOG.d("onFindResultReceived activeMatchOrdinal:"+activeMatchOrdinal+" numberOfMatches "+numberOfMatches+" isDoneCounting "+isDoneCounting);
				docView.loadPreviousPage();
			}
		}
	}
}
