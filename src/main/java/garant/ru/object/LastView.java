/*
 * Remembers the last shown CURRENT_VIEW together with the document and search state that go with
 * it.
 */
package garant.ru.object;

import garant.ru.GarantActivity.CURRENT_VIEW;

import utils.reznic.net.Utils;

public class LastView {

	private CURRENT_VIEW lastView;
	public DocumentState doc;

	public SearchObject searchObject;

	public LastView() {
	}

	public CURRENT_VIEW getLastView() {
		return lastView;
	}

	public void setLastView(CURRENT_VIEW lastView) {
		this.lastView = lastView;
		Utils.LOG.d(getClass(), "setLastView to " + lastView);
	}

	/**
	 * Resets all three fields to null.
	 */
	public void clear() {
		lastView = null;
		doc = null;
		searchObject = null;
	}

}
