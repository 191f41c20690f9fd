package garant.ru;

public class NativeLib {

	static {
		System.loadLibrary("search");
	}

	/**
	 * All three methods are static synchronized and share the class lock, so native calls never
	 * overlap.
	 */
	public synchronized native static String FtsQuickOffsets(String ftsIndexPath, String docBodyPath, String docBody, String queryWords, String hiliteBefore, String hiliteAfter, long baseID);

	public synchronized native static String LoadDocumentBody(String dbBodyPath, long baseID);

	public synchronized native static long[] FtsSearch(String ftsIndexPath, String queryWords);

}
