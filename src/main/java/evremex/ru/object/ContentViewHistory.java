/*
 * Keeps a stack of visited row ids: addHistory pushes onto the end, removeLast pops from it, and
 * getPreviousNotRemove peeks at it.
 */
package evremex.ru.object;

import java.util.LinkedList;
import java.util.List;

import utils.reznic.net.Utils;

public class ContentViewHistory {
	private LinkedList<Long> history = new LinkedList<Long>();

	public void addHistory(long d) {
		Utils.LOG.d(getClass(), "addHistory " + d);
		history.add(d);
	}

	/**
	 * Returns the backing list itself, so any change a caller makes alters this history.
	 */
	public List<Long> getAll() {
		return this.history;
	}

	public void initAll(List<Long> data) {
		this.history.clear();
		this.history.addAll(data);
	}

	/**
	 * Pops the newest id and returns it; an empty history returns 0.
	 */
	public long removeLast() {
		long remRowId = 0;
		if (!history.isEmpty()) {
			remRowId = history.removeLast();
			Utils.LOG.d(getClass(), "removeLast " + remRowId);
		}
		
		return remRowId;
	}

	/**
	 * Like removeLast but leaves the id in place; 0 when empty.
	 */
	public long getPreviousNotRemove() {
		long remRowId = 0;
		if (!history.isEmpty()) {
			remRowId = history.getLast();
		}
		
		return remRowId;
	}

	public boolean isHistory() {
		return !history.isEmpty();
	}

	public int getSize() {
		return history.size();
	}
	
	/**
	 * For ids 5 then 7 the output is "|||5=>7=>".
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("|||");
		if (!history.isEmpty()) {
			for (Long d: history) {
				buf.append(d).append("=>");
			}
		}
		return buf.toString();
	}

	public void clear() {
		Utils.LOG.d(getClass(), "clear");
		if (isHistory()) {
			history.clear();
		}
	}
}
