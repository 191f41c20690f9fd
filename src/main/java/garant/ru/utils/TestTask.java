/*
 * Runs one of five fixed database or native full-text-search calls off the UI thread, chosen by
 * the first integer passed to execute, and logs when the call finishes. Each call uses hard-coded
 * arguments, its result is discarded, and the task always returns null.
 */
package garant.ru.utils;

import android.os.AsyncTask;

import garant.ru.NativeLib;
import garant.ru.manager.DBManager;

import utils.reznic.net.Utils;

public class TestTask extends AsyncTask<Integer, Void, String> {

	@Override
	protected String doInBackground(Integer... query) {
		// execute must receive at least one non-null Integer. A value outside 0 to 4 runs nothing
		// but still returns null.
		switch (query[0]) {
			case 0:
				DBManager.getInstance().getDocWithoutINNER_TEXT(51593741319798784L);
				Utils.LOG.d(getClass(), " getDocWithoutINNER_TEXT finish...");
				break;
			case 1:
				DBManager.getInstance().getDocByKey(51593741319798784L);
				Utils.LOG.d(getClass(), " getDocByKey             finish...");
				break;
			case 2:
				DBManager.getInstance().loadChildByParent(51593741319798784L);
				Utils.LOG.d(getClass(), " loadChildByParent       finish...");
				break;
			case 3:
				NativeLib.FtsSearch(DBManager.DB_PATH, "законодательство");
				Utils.LOG.d(getClass(), " FtsSearch               finish...");
				break;
			case 4:
				NativeLib.FtsQuickOffsets(DBManager.DB_PATH, "text", "<span class=\"HL\">", "</span>", "<span class=\"hidentext\">iii</span>", "",
						51593741319798784L);
				Utils.LOG.d(getClass(), " FtsQuickOffsets         finish...");
				break;
		}
		return null;
	}
}
