/*
 * Stores the app's reading state and user options in Android SharedPreferences through the
 * inherited prefs field. Each simple setter commits one key at once, and each getter falls back to
 * a value from Const or a literal. The constructor records the newest instance in a static field,
 * so getInstance returns null until one has been built. setDoc and getDoc are a pair: setDoc
 * writes the open document, its added ids, view history and last paragraph under fixed keys, and
 * getDoc reads them back into objects the caller supplies. Id lists are stored as comma-separated
 * text through encodeLongToString and decodeLongToString.
 */
package garant.ru.manager;

import android.content.Context;
import android.content.SharedPreferences;

import garant.ru.GarantActivity;
import garant.ru.object.CurrentViewHistory;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;
import garant.ru.utils.Const;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

public class SettingsManager extends utils.reznic.net.android.SettingsManager {
	private static SettingsManager instance;
	/**
	 * Each of these keys starts with the superclass's PREFS_NAME, unlike the bare keys that setDoc
	 * and getDoc use.
	 */
	public static final String PREFS_CURRENT = PREFS_NAME + "PREFS_CURRENT";
	public static final String PREFS_AUTO_ORIENTATION = PREFS_NAME
			+ "PREFS_AUTO_ORIENTATION";
	public static final String PREFS_FONT = PREFS_NAME + "PREFS_FONTS";

	public static final String PREFS_RECENT_SIZE = PREFS_NAME
			+ "PREFS_RECENT_SIZE";
	public static final String PREFS_SEARCH_SIZE = PREFS_NAME
			+ "PREFS_SEARCH_SIZE";
	public static final String PREFS_SEARCH_IN_CONTENTS = PREFS_NAME
			+ "PREFS_SEARCH_IN_CONTENTS";
	public static final String PREFS_CURRENT_VIEW = PREFS_NAME
			+ "PREFS_CURRENT_VIEW";

	private static final String PREFS_DOC_HISTORY = PREFS_NAME
			+ "PREFS_DOC_HISTORY";
	
	private static final String PREFS_ITEM_POS = PREFS_NAME
	+ "PREFS_ITEM_POS";
	
	public enum SEARCH_IN_CONTENTS {
		FROM_BEGINING(1), ANY_PLACE(2);

		public int value;

		private SEARCH_IN_CONTENTS(int value) {
			this.value = value;
		}

		/**
		 * Scans every constant for a matching value; an unknown stored number such as 5 falls back
		 * to FROM_BEGINING, so this never returns null.
		 */
		public static SEARCH_IN_CONTENTS getSearchOptionByInt(int value) {
			for (SEARCH_IN_CONTENTS op : values()) {
				if (op.value == value) {
					return op;
				}
			}

			return FROM_BEGINING;
		}
	}

	public enum FONT_SIZE {
		SMALL(1), NORMAL(2), BIG(3);

		public int value;

		private FONT_SIZE(int value) {
			this.value = value;
		}

		/**
		 * Same lookup as for search options; an unmatched value such as 0 gives NORMAL.
		 */
		public static FONT_SIZE getFontByInt(int value) {
			for (FONT_SIZE op : values()) {
				if (op.value == value) {
					return op;
				}
			}

			return NORMAL;
		}
	}

	public SettingsManager(Context context) {
		super(context, "garant.ru", 0);
		// Every construction replaces the static instance, so getInstance returns the most
		// recently built manager.
		SettingsManager.instance = this;
	}

	public static SettingsManager getInstance() {
		return instance;
	}

	public void setItemPosition(int position){
		Utils.LOG.d(this.getClass(), "position: "+position);
		prefs.edit().putInt(PREFS_ITEM_POS, position).commit();
	}
	
	public int getItemPosition(){
		return prefs.getInt(PREFS_ITEM_POS,0);
	}
	
	public void setCurrent(int doc) {
		prefs.edit().putInt(PREFS_CURRENT, doc).commit();
	}

	public int getCurrent() {
		// Returns -1 when no current document has been stored.
		return prefs.getInt(PREFS_CURRENT, -1);
	}

	public void setAutoOrientation(boolean auto) {
		prefs.edit().putBoolean(PREFS_AUTO_ORIENTATION, auto).commit();
	}

	public boolean getAutoOrientation() {
		return prefs.getBoolean(PREFS_AUTO_ORIENTATION, Const.STANDART_SETTINGS_ORIENTATION);
	}

	public void setRecentSize(int size) {
		prefs.edit().putInt(PREFS_RECENT_SIZE, size).commit();
	}

	public int getRecentSize() {
		return prefs.getInt(PREFS_RECENT_SIZE, Const.STANDART_SETTINGS_RECENT_SIZE);
	}

	public void setSearchListSize(int size) {
		prefs.edit().putInt(PREFS_SEARCH_SIZE, size).commit();
	}

	public int getSearchListSize() {
		return prefs.getInt(PREFS_SEARCH_SIZE, Const.STANDART_SETTINGS_SEARCH_SIZE);
	}

	public void setSearchOptions(SEARCH_IN_CONTENTS options) {
		prefs.edit().putInt(PREFS_SEARCH_IN_CONTENTS, options.value).commit();
	}

	public SEARCH_IN_CONTENTS getSearchOptions() {
		int value = prefs.getInt(PREFS_SEARCH_IN_CONTENTS, Const.STANDART_SETTINGS_SEARCH_OPTION.value);
		return SEARCH_IN_CONTENTS.getSearchOptionByInt(value);
	}

	public void setFont(FONT_SIZE size) {
		prefs.edit().putInt(PREFS_FONT, size.value).commit();
	}

	public FONT_SIZE getFontSize() {
		int value = prefs.getInt(PREFS_FONT, Const.STANDART_SETTINGS_FONT.value);
		return FONT_SIZE.getFontByInt(value);
	}

	public void setDocHistory(String history) {
		Utils.LOG.d(this.getClass(), "setDocHistory "+history);
		prefs.edit().putString(PREFS_DOC_HISTORY, history).commit();
	}

	public String getDocHistory() {
		return prefs.getString(PREFS_DOC_HISTORY, null);
	}

	public void setCurentView(GarantActivity.CURRENT_VIEW view) {
		prefs.edit().putLong(PREFS_CURRENT_VIEW, view.value).commit();
	}

	public GarantActivity.CURRENT_VIEW getCurrentView() {
		// The view is stored as a long; when nothing is saved, 1 is passed to getViewByLong.
		long val = prefs.getLong(PREFS_CURRENT_VIEW, 1);
		return GarantActivity.CURRENT_VIEW.getViewByLong(val);
	}

	/**
	 * Esli null to ne sohranaetsya nikakoe znachenie
	 */
	public void setDoc(DocumentState doc, CurrentViewHistory curr) {
		// A row id of 0 counts as no document; returning early leaves the previously saved state
		// unchanged.
		if (doc == null || doc.rowID == 0) {
			Utils.LOG
					.w(this.getClass(), "doc == null || doc.rowID == 0 >>> doc: "+doc);
			return;
		}
		Utils.LOG.d(this.getClass(), "setDoc "+doc);
		SharedPreferences.Editor editor = prefs.edit();
		
		//ложим ID open document
		editor.putLong("rowid", doc.rowID);
		
		//ложим список всего что добавлено в document
		String added = encodeLongToString(doc.getAddedRowID());
		editor.putString("added", added);
		
		//ложим историю документа
		String history = encodeLongToString(curr.getAll());
		editor.putString("his", history);
		
		//ложим инфо о последнем выбранном параграфе
		if(doc.recent!=null){
			// The paragraph is saved with a "rowid_" prefix, which getDoc strips off again; for
			// example, paragraph "42" is stored as "rowid_42".
			String key = "rowid_" + doc.recent.paragraf;
			editor.putString("parag", key);
			editor.putString("paragoff", doc.recent.paragrafOffset);
		} else {
			// Both keys are removed together, so getDoc cannot restore a paragraph left over from
			// an earlier document.
			editor.remove("parag");
			editor.remove("paragoff");
		}
		
		// All keys are written in a single commit, so the saved state is updated as one unit.
		editor.commit();
	}

	/**
	 * Получаем все что было сохранено в PREF
	 */
	public void getDoc(DocumentState doc, CurrentViewHistory curr) {
		// A missing key yields 0, the same value that setDoc refuses to save.
		doc.rowID = prefs.getLong("rowid", 0);
		String temp = prefs.getString("added", null);
		// The added ids and the history are loaded only when their strings exist; otherwise the
		// caller's objects keep their current contents.
		if(temp != null){
			List<Long> added = decodeLongToString(temp);
			doc.addAllIds(added);
		}
		
		temp = prefs.getString("his", null);
		if(temp!=null){
			List<Long> added = decodeLongToString(temp);
			curr.initAll(added);
		}
		
		String key = prefs.getString("parag", null);
		String paragOffset = prefs.getString("paragoff", null);
		// Both values are required; if either one is missing, doc.recent stays as it was.
		if(key!=null && paragOffset!=null){
			RecentObject obj = new RecentObject();
			// String.replace removes every occurrence of "rowid_", not only the leading one.
			obj.paragraf = key.replace("rowid_", "");
			obj.paragrafOffset = paragOffset;
			doc.recent = obj;
		}
		Utils.LOG.d(this.getClass(), "getDoc "+doc);
	}
	

	/**
	 * Each id is followed by a comma, so [5, 7] becomes "5,7," and an empty list becomes "".
	 */
	public static String encodeLongToString(List<Long> ids) {
		StringBuilder buf = new StringBuilder();
		for (Long value : ids) {
			long id = value;
			buf.append(id).append(",");
		}
		return buf.toString();
	}

	public static List<Long> decodeLongToString(String value) {
		List<Long> ids = null;
		// An empty input returns a new empty list rather than null, so callers can iterate the
		// result directly.
		if (StringUtils.isEmpty(value)) {
			ids = new ArrayList<Long>();
		} else {
			ids = new ArrayList<Long>();
			// StringTokenizer skips empty tokens, so the trailing comma from encodeLongToString
			// adds no element: "5,7," decodes to [5, 7].
			StringTokenizer token = new StringTokenizer(value, ",");
			while (token.hasMoreElements()) {
				String tok = token.nextToken();
				// A token that converts to 0, including one that falls back to the 0L default, is
				// dropped, so zero ids never survive a round trip.
				long id = Utils.stringToLong(tok, 0L);
				if (id != 0)
					ids.add(id);
			}
		}
		return ids;
	}
	
	 private static final String PREFS_CONTENT_HISTORY = PREFS_NAME
	 + "PREFS_CONTENT_HISTORY";
	/**
	 * The content history is stored as given; getContentHistory returns null until a value has
	 * been saved.
	 */
	public void setContentHistory(String value) {
		Utils.LOG.d(this.getClass(), "setContentHistory "+value);
		prefs.edit().putString(PREFS_CONTENT_HISTORY,value).commit();
	}

	public String getContentHistory() {
		return prefs.getString(PREFS_CONTENT_HISTORY, null);
	}
}
