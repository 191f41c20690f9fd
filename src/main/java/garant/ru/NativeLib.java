/*
 * Loads the native search library on class initialization; its static synchronized calls run one
 * at a time across all threads.
 */
package garant.ru;

public class NativeLib {

	static {
		System.loadLibrary("search");
	}

	public synchronized native static String FtsQuickOffsets(String dbPath, String queryWords, String hiliteBefore, String hiliteAfter, String markBefore, String markAfter, long baseID);

	public synchronized native static String LoadDocumentBody(String dbPath, long baseID);

	public synchronized native static long[] FtsSearch(String dbPath, String sql);

}
