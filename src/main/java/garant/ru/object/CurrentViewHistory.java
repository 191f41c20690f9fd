/*
 * Stack of visited CURRENT_VIEW screens, stored as their long values: addHistory pushes,
 * getPrevious pops the newest and getPreviousNotRemove peeks at it. getAll and initAll expose and
 * restore the raw list of values.
 */
package garant.ru.object;

import garant.ru.GarantActivity.CURRENT_VIEW;

import java.util.LinkedList;
import java.util.List;

import utils.reznic.net.Utils;

public class CurrentViewHistory {
	public SearchObject searchObject;


	private LinkedList<Long> history = new LinkedList<Long>();

	/**
	 * A null view is logged but not stored.
	 */
	public void addHistory(CURRENT_VIEW path) {
		Utils.LOG.d(getClass(), "addHistory " + path);
		if (path != null) {
			history.add(path.value);
		}
	}

	/**
	 * Returns the live list, not a copy, so changes by callers alter this history.
	 */
	public List<Long> getAll() {
		return history;
	}

	public void initAll(List<Long> list) {
		history.clear();
		history.addAll(list);
	}

	/**
	 * Removes and returns the newest entry, or null when the history is empty.
	 */
	public CURRENT_VIEW getPrevious() {
		if (history.isEmpty()) {
			Utils.LOG.d(getClass(), "getPrevious - history is empty ");
			return null;
		}
		long lastRemoved = history.removeLast();
		Utils.LOG.d(getClass(), "getPrevious lastRemoved " + CURRENT_VIEW.getViewByLong(lastRemoved));
		return CURRENT_VIEW.getViewByLong(lastRemoved);
	}

	public CURRENT_VIEW getPreviousNotRemove() {
		if (history.isEmpty()) {
			return null;
		}
		long last = history.getLast();
		Utils.LOG.d(getClass(), "getPrevious check last " + CURRENT_VIEW.getViewByLong(last));
		return CURRENT_VIEW.getViewByLong(last);
	}

	public boolean isHistory() {
		return !history.isEmpty();
	}

	public int getSize() {
		return history.size();
	}

	@Override
	public String toString() {
		// Views are appended oldest first after "|||", each followed by "=>".
		StringBuilder buf = new StringBuilder("|||");
		if (!history.isEmpty()) {
			for (Long d : history) {
				buf.append(CURRENT_VIEW.getViewByLong(d)).append("=>");
			}
		}
		return buf.toString();
	}

	public void clear() {
		Utils.LOG.d(getClass(), "clear ");
		history.clear();
	}
}
