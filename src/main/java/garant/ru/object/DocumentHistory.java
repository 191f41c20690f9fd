/*
 * Back stack of DocumentState entries that persists as a JSON array: toJSONString writes each
 * entry's position, row id, button text and encoded added ids, and the constructor rebuilds the
 * stack in position order. getPrevious pops the newest entry, and getPreviousTitle peeks at it for
 * a label.
 */
package garant.ru.object;

import garant.ru.manager.DBManager;
import garant.ru.manager.SettingsManager;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.reznic.net.Utils;

public class DocumentHistory {

	private LinkedList<DocumentState> history = new LinkedList<DocumentState>();

	/**
	 * A null string gives an empty history; a JSONException stops parsing but keeps the entries
	 * already added.
	 */
	public DocumentHistory(String data) {
		if (data != null) {
			try {
				JSONArray obj = new JSONArray(data);
				int num = obj.length();
				JSONObject item;
				// For each position i, scans every item for the one whose pos equals i, so array
				// order does not matter; a position with no match is skipped.
				for (int i = 0; i < num; i++) {
					for (int j = 0; j < num; j++) {
						item = obj.getJSONObject(j);
						if (item.getInt("pos") == i) {
							DocumentState doc = new DocumentState();
							doc.rowID = item.getLong("rowid");
							doc.historyBtnText = item.getString("title");
							doc.addAllIds(SettingsManager.decodeLongToString(item.getString("addedid")));
							addHistory(doc);
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void addHistory(DocumentState path) {
		history.add(path);
		Utils.logI(getClass(), "addHistory" + toString());
	}

	public DocumentState getPrevious() {
		return history.isEmpty() ? null : history.removeLast();
	}

	public String getPreviousTitle() {
		// Returns "" when empty; if zFormat & 4 is non-zero on the newest entry, its title is read
		// from the database by row id, otherwise historyBtnText is used.
		return history.isEmpty() ? "" : (history.getLast().zFormat & 4) > 0 ? DBManager.getInstance()
				.getDocWithoutINNER_TEXT(history.getLast().rowID).title : history.getLast().historyBtnText;
	}

	public boolean isHistory() {
		return !history.isEmpty();
	}

	public int getSize() {
		return history.size();
	}

	/**
	 * pos counts up from 0 in list order; returns null if a put fails.
	 */
	public String toJSONString() {
		JSONArray ar = new JSONArray();
		try {
			JSONObject obj;
			int num = 0;
			for (DocumentState h : history) {
				obj = new JSONObject();
				obj.put("pos", num);
				obj.put("rowid", h.rowID);
				obj.put("title", h.historyBtnText);
				obj.put("addedid", SettingsManager.encodeLongToString(h.getAddedRowID()));
				ar.put(obj);
				num++;
			}
			return ar.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder("\n");
		if (!history.isEmpty()) {
			String space = "=";
			for (DocumentState d : history) {
				buf.append(space).append(d.rowID).append(" ").append(d.historyBtnText).append("\n");
				space += "-";
			}
		}
		return buf.toString();
	}

	public void clear() {
		history.clear();
	}
}
