/*
 * Bookmark record made from a DocumentState and a scroll offset; its list of added row ids
 * round-trips through a pipe-separated string via getIDS and parceIDS.
 */
package garant.ru.object;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import utils.reznic.net.StringUtils;

public class BookmarkObject {

	public long date;
	public long rowID;
	public String title;
	public List<Long> ids = new ArrayList<Long>();
	public String paragraf;
	public String paragrafOffset;
	public int scrollY;
	public String desc;

	public BookmarkObject() {
	}

	/**
	 * Stamps the current time and copies the state's added ids into this bookmark's own list.
	 */
	public BookmarkObject(DocumentState state, int scrollY) {
		date = System.currentTimeMillis();
		this.rowID = state.rowID;
		this.title = state.title;
		this.ids.addAll(state.getAddedRowID());
		this.scrollY = scrollY;
	}

	/**
	 * Each id gets a trailing "|", so [5, 7] gives "5|7|".
	 */
	public String getIDS() {
		StringBuilder buf = new StringBuilder();
		for (Long id : ids) {
			buf.append(id).append("|");
		}
		return buf.toString();
	}

	/**
	 * Clears ids first; StringTokenizer skips empty tokens, so the trailing "|" written by getIDS
	 * adds nothing.
	 */
	public void parceIDS(String sids) {
		ids.clear();
		StringTokenizer token = new StringTokenizer(sids, "|");
		while (token.hasMoreElements()) {
			String ss = token.nextToken();
			ids.add(StringUtils.stringToLong(ss, 0L));
		}
	}

	@Override
	public String toString() {
		return rowID + " - " + title + " - " + paragraf + " - " + paragrafOffset;
	}

}
