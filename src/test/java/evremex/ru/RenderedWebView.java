package evremex.ru;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView has no renderer: this one reports a page height that grows with the HTML
 * loaded into it, at scale 1, as a rendered page does.
 */
@Implements(WebView.class)
public class RenderedWebView extends ShadowWebView {

	@Implementation
	protected int getContentHeight() {
		LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
		return page == null ? 0 : page.data.length() / 4;
	}

	@Implementation
	protected float getScale() {
		return 1f;
	}
}
