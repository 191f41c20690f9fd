/*
 * Gives the app one access point to two SQLite files kept in a folder on external storage. The
 * first is a document database, read as a tree of rows linked by ZKParent and ordered by ZIndex.
 * The second is a work database that holds bookmarks, recent documents, past searches and a
 * version number. Each query method opens the database it needs, runs its query, turns cursor rows
 * into DocumentState, BookmarkObject, RecentObject or SearchResultObject values and closes the
 * database again, so no connection stays open between calls. Tree walks such as root, parent and
 * article lookups are chains of getDocByKey calls, and two unsynchronized maps cache child lists
 * and single rows until clearCache or clear runs. Many work-database failures are caught and
 * reported to YandexMetrica instead of being thrown.
 */
package garant.ru.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.yandex.metrica.YandexMetrica;

import garant.ru.object.BookmarkObject;
import garant.ru.object.DocumentState;
import garant.ru.object.RecentObject;
import garant.ru.object.SearchResultObject;
import garant.ru.utils.Const;
import garant.ru.view.DocumentView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

public class DBManager
{
    public static final int ID_COLUMN_INDEX = 0;
    public static final int NAME_COLUMN_INDEX = 1;
    public static final int PATH_COLUMN_INDEX = 2;
    public static final int VERSION_COLUMN_INDEX = 3;

    public static final String ID = "id";
    public static final String USER_NAME = "name";
    public static final String AVATAR_PATH = "path";
    public static final String AVATAR_VERSION = "version";
    private static final String COL_BOOKMARKS_ID = "docId";
    private static final String COL_BOOKMARKS_TITLE = "title";
    private static final String COL_BOOKMARKS_SCROLL_Y = "scrolly";
    /**
     * The date column name is also used by the search and recent tables, and docId, scrolly, paraf
     * and parafOffset by the recent table, so one constant names the same column in several
     * tables.
     */
    private static final String COL_BOOKMARKS_DATE = "date";
    private static final String COL_BOOKMARKS_IDS = "ids";
    private static final String COL_BOOKMARKS_DESC = "desc";
    private static final String COL_BOOKMARKS_PARAGRAF = "paraf";
    private static final String COL_BOOKMARKS_PARAGRAF_OFFSET = "parafOffset";
    private static final String COL_SEARCH_QUERY = "query";
    private static final String COL_SEARCH_COUNTER = "documentsCount";
    private static final String COL_VERSION_NUM = "version";

    private static final String TABLE_NAME = "TableDocumentState";
    private static final String TABLE_LINK_NAME = "TableContentLinkState";
    private static final String TABLE_BOOKMARKS_NAME = "Bookmarks";
    private static final String TABLE_SEARCH_NAME = "search";
    private static final String TABLE_RECENT_NAME = "recent";
    private static final String TABLE_DB_VERSION_NAME = "dbversion";

    /**
     * Schemas for the four work-database tables. openWorkDB runs all of them when it has to create
     * the file, and the check methods rerun single ones for tables they find missing.
     */
    private static final String sql_RECENT_TABLE = "CREATE TABLE " + TABLE_RECENT_NAME + "(" + COL_BOOKMARKS_ID + " INTEGER," + COL_BOOKMARKS_DATE + " INTEGER," + COL_BOOKMARKS_SCROLL_Y + " INTEGER,"
                    + COL_BOOKMARKS_PARAGRAF + " STRING," + COL_BOOKMARKS_PARAGRAF_OFFSET + " STRING)";
    private static final String sql_BOOKMARK_TABLE = "CREATE TABLE " + TABLE_BOOKMARKS_NAME + " (" + COL_BOOKMARKS_ID + " INTEGER," + COL_BOOKMARKS_TITLE + " STRING," + COL_BOOKMARKS_SCROLL_Y
                    + " INTEGER," + COL_BOOKMARKS_DATE + " INTEGER," + COL_BOOKMARKS_IDS + " STRING," + COL_BOOKMARKS_DESC + " STRING," + COL_BOOKMARKS_PARAGRAF + " STRING,"
                    + COL_BOOKMARKS_PARAGRAF_OFFSET + " STRING" + ")";
    private static final String sql_SEARCH_TABLE = "CREATE TABLE " + TABLE_SEARCH_NAME + "(" + COL_SEARCH_QUERY + " TEXT," + COL_BOOKMARKS_DATE + " INTEGER," + COL_SEARCH_COUNTER
                    + " INTEGER" + ")";
    private static final String sql_VERSION_TABLE = "CREATE TABLE " + TABLE_DB_VERSION_NAME + "(" + COL_VERSION_NUM + " INTEGER DEFAULT 0" + ")";

    /**
     * Start time set by startQuery and read by finishQuery to log how long a query took. It is one
     * field shared by all calls, not a value kept per call.
     */
    long startQueryTime;

    private static DBManager instance;

    /**
     * Creates the single manager lazily on first call. After clear() sets instance to null, the
     * next call builds a fresh one, which reruns createWorkFolder and starts with empty caches.
     */
    public static DBManager getInstance()
    {
        if (instance == null)
        {
            instance = new DBManager();
        }
        return instance;
    }

    /**
     * createWorkFolder combines these folder and file names and overwrites DB_PATH and
     * WORK_DB_PATH with absolute paths, so their initial values only hold until the first manager
     * is constructed.
     */
    public static String WORK_FOLDER = "garant.ru";
    public static String DB_FILE_NAME = "CommonGuideDB";
    public static String DB_PATH = "";

    public static String WORK_DB_PATH = "garantWork.db";

    /**
     * Connections to the document database and the work database. Each is opened at the start of
     * an operation and closed at its end; closeDB sets db back to null, while closeWorkDB keeps
     * the closed workDB object.
     */
    private SQLiteDatabase db = null;
    private SQLiteDatabase workDB = null;

    /**
     * Second monitor taken inside the synchronized document-database methods. Java monitors are
     * reentrant, so nested calls on the same thread, such as getMultiLinks calling getDocByKey, do
     * not block.
     */
    private final Object lock = new Object();
    /**
     * Caches filled by the Cached methods: childsMap maps a parent row id to its child list, and
     * documentsMap maps a row id to its row. They are plain HashMaps with no synchronization and
     * are emptied only by clearCache or by building a new manager.
     */
    private Map<Long, List<DocumentState>> childsMap;
    private Map<Long, DocumentState> documentsMap;

    /**
     * Drops the singleton and closes both databases. Callers that still hold the old reference
     * keep using its caches.
     */
    public void clear()
    {
        instance = null;

        closeDB();
        closeWorkDB();
    }

    public enum STATE
    {
        INIT,
        OPENED,
        CLOSED,
        ERROR
    }

    /**
     * Starts with empty caches and resolves the database paths through createWorkFolder before any
     * query can run.
     */
    private DBManager()
    {
        childsMap = new HashMap<Long, List<DocumentState>>();
        documentsMap = new HashMap<Long, DocumentState>();

        createWorkFolder();

        Utils.LOG.d(this.getClass(), "DB_PATH " + DB_PATH);
    }

    private void createWorkFolder()
    {
        File folder;

        {
            // When external storage is not mounted, startDir stays null, and File(null,
            // WORK_FOLDER) then gives a path relative to the process working directory.
            File startDir = null;
            String status = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(status))
            {
                startDir = Environment.getExternalStorageDirectory();
            }

            folder = new File(startDir, WORK_FOLDER);
        }

        // Only a missing folder causes the folder and an empty document database file to be
        // created. An existing folder is used as it is, even when the file is absent. mkdir
        // creates one level only, and its result is not checked.
        if (!folder.exists())
        {
            Utils.LOG.d(this.getClass(), "make folder: " + folder.getAbsolutePath());
            folder.mkdir();

            File dbFile = new File(folder, DB_FILE_NAME);
            Utils.LOG.d(this.getClass(), dbFile.toString());
            if (!dbFile.exists())
            {
                try
                {
                    dbFile.createNewFile();

                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Paths are rebuilt on every construction, and the work database is always work.db in the
        // same folder.
        DB_PATH = folder.getAbsolutePath() + "/" + DB_FILE_NAME;
        WORK_DB_PATH = folder.getAbsolutePath() + "/work.db";
    }

    /**
     * Returns the children of rowID in ZIndex order, at most limit of them when limit is positive.
     * A limit of 0 or less leaves an empty limit string, which the query builder omits, so all
     * children come back. The LinkedHashSet keeps the ZIndex order, and null is returned instead
     * of an empty set.
     */
    public synchronized Set<DocumentState> loadChildByParent(final long rowID, final int limit)
    {
        Set<DocumentState> rez = new LinkedHashSet<DocumentState>();
        // One string holding all ten column names, which becomes the SELECT list. initFromCursor
        // reads positions 0 to 9 in exactly this order.
        String[] rows = new String[] {"ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText"
        + ",ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat"};
        synchronized (this.lock)
        {
            openDB();

            String sLimit = "";
            if(limit > 0)
            {
                sLimit = String.valueOf(limit);
            }

            Cursor cursor = db.query(TABLE_NAME, rows, "ZKParent=" + rowID, null,
                    null, null, "ZIndex", sLimit);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    rez.add(initFromCursor(cursor));
                } while (cursor.moveToNext());
            }

            if (cursor != null)
            {
                cursor.close();
            }
            closeDB();
        }

        if (rez.isEmpty())
        {
            rez = null;
        }
        return rez;
    }

    /**
     * Finds the sibling just before documentState in ZIndex order. It scans the rows with the same
     * parent until its own rowID appears, then steps the cursor back one row. Example: siblings
     * 10, 11, 12 with ZIndex 1, 2, 3; for rowID 12 the cursor stops on the third row and
     * moveToPrevious lands on 11. Returns null when the document is the first sibling or is not
     * among its parent's children.
     */
    public synchronized DocumentState loadPreviousNeighbor(DocumentState documentState)
    {
        DocumentState doc = null;

        String[] rows = new String[] {"ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText"
                + ",ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat"};
        synchronized (this.lock)
        {
            openDB();

            Cursor cursor = db.query(TABLE_NAME, rows, "ZKParent=" + documentState.parentRowID, null, null, null, "ZIndex");

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    long rowId = Utils.stringToLong(cursor.getString(0), -1);
                    if(rowId ==  documentState.rowID) {
                        if(cursor.moveToPrevious()) {
                            doc = initFromCursor(cursor);
                        }
                        break;
                    }

                } while (cursor.moveToNext());
            }

            if (cursor != null)
            {
                cursor.close();
            }
            closeDB();
        }

        return doc;
    }

    /**
     * Same as loadChildByParent with a limit, except that the bitwise test in the where clause
     * leaves out rows whose ZFormat has the 8 bit set. Returns null when nothing matches.
     */
    public synchronized Set<DocumentState> loadVisibleRootDoc(final long rowID, final int limit)
    {
        Set<DocumentState> rez = new LinkedHashSet<DocumentState>();
        String[] rows = new String[] {"ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText"
            + ",ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat"};
        synchronized (this.lock)
        {
            openDB();

            String sLimit = "";
            if(limit > 0)
            {
                sLimit = String.valueOf(limit);
            }

            Cursor cursor = db.query(TABLE_NAME, rows,
                    "ZKParent=" + rowID + " AND ZFormat & 8 = 0", null,
                    null, null, "ZIndex", sLimit);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    rez.add(initFromCursor(cursor));
                } while (cursor.moveToNext());
            }

            if (cursor != null)
            {
                cursor.close();
            }
            closeDB();
        }

        if (rez.isEmpty())
        {
            rez = null;
        }
        return rez;
    }

    public Set<DocumentState> loadChildByParent(final long rowID)
    {
        return loadChildByParent(rowID, 0);
    }

    /**
     * Top-level rows (parent 0) without the 8 flag, copied into a list that is empty instead of
     * null when there are none.
     */
    public ArrayList<DocumentState> loadListForMainMenu()
    {
        final Set<DocumentState> docs = loadVisibleRootDoc(0, 0);

        final ArrayList<DocumentState> rez = new ArrayList<DocumentState>();

        if (docs != null)
        for (DocumentState documentState : docs)
        {
            rez.add(documentState);
        }

        return rez;
    }

    /**
     * All rows under parent 0, including flagged ones, as a list that is empty instead of null.
     */
    public ArrayList<DocumentState> loadAllParents()
    {
        final Set<DocumentState> docs = loadChildByParent(0);

        final ArrayList<DocumentState> rez = new ArrayList<DocumentState>();

        if (docs != null)
        for (DocumentState documentState : docs)
        {
            rez.add(documentState);
        }

        return rez;
    }

    /**
     * Returns the list from childsMap when present. Otherwise it loads the list and stores it only
     * if it is non-null, so empty parents are queried again every time. The added filter of the
     * call that fills an entry stays in the cached list, and later calls with a different added
     * set get that same list.
     */
    public List<DocumentState> loadChildByParentOnlyRowidCached(long parentID, Set<Long> added)
    {
        List<DocumentState> list;
        if (childsMap.containsKey(parentID))
        {
            list = childsMap.get(parentID);
        }
        else
        {
            list = loadChildByParentOnlyRowid(parentID, added);
            if(list != null) {
                childsMap.put(parentID, list);
            }
        }

        return list;
    }

    /**
     * Row lookup with the same caching rule: found rows are kept, and misses are not cached but
     * hit the database again. Callers share the cached DocumentState objects, so a change made
     * through one caller is seen by later callers.
     */
    public DocumentState getDocByKeyCached(long parentID)
    {
        DocumentState doc;
        if (documentsMap.containsKey(parentID))
        {
            doc = documentsMap.get(parentID);
        }
        else
        {
            doc = getDocByKey(parentID);
            if(doc != null) {
                documentsMap.put(parentID, doc);
            }
        }

        return doc;
    }

    public void clearCache()
    {
        childsMap.clear();
        documentsMap.clear();
    }

    /**
     * Lighter child query that reads only row id, parent, index and title, and skips any row id
     * already in added. added is only read here, so repeats across calls are avoided only if the
     * caller adds the returned ids to it. Returns null when there are no children or every child
     * was skipped.
     */
    public synchronized List<DocumentState> loadChildByParentOnlyRowid(long parentID, Set<Long> added)
    {
        List<DocumentState> res = new ArrayList<DocumentState>();
        String[] rows = new String[] {"ROWID,ZKParent,ZIndex,ZTitle"};

        startQuery();
        synchronized (this.lock)
        {
            openDB();
            Cursor cursor = db.query(TABLE_NAME, rows,
                    "ZKParent=" + parentID, null,
                    null, null, "ZIndex");

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    long rowID = Utils.stringToLong(cursor.getString(0), -1);

                    // do not add duplicate values in list
                    if(!added.contains(rowID)) {
                        DocumentState line = new DocumentState();
                        line.rowID = rowID;
                        line.parentRowID = Utils.stringToLong(cursor.getString(1), -1);
                        line.index = cursor.getInt(2);
                        line.title = cursor.getString(3);
                        res.add(line);
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null)
            {
                cursor.close();
            }
            closeDB();
        }

        if (res.isEmpty()) {
            res = null;
        }
        return res;
    }

    public synchronized List<DocumentState> getMultiLinks(long rowID)
    {
        List<DocumentState> res = new ArrayList<DocumentState>();
        String[] rows = new String[] {"ZLinksList"};
        synchronized (this.lock)
        {
            openDB();
            Cursor cursor = db.query(TABLE_LINK_NAME, rows,
                    "ROWID=" + rowID, null,
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                ArrayList<String[]> externalLinks = new ArrayList<String[]>();
                List<DocumentState> internalLinks = new ArrayList<DocumentState>();

                do
                {
                    // links
                    {
                        String links = cursor.getString(0);
                        // Tokens starting with neither prefix are ignored, and StringTokenizer
                        // skips empty tokens between consecutive separators.
                        StringTokenizer token = new StringTokenizer(links, "|");
                        while (token.hasMoreElements())
                        {
                            String link = token.nextToken();

                            Utils.LOG.d(this.getClass(), "link: " +  link);
                            // internal links
                            if (link.startsWith("entity://"))
                            {
                                long rID = Utils.stringToLong(link.replace("entity://", ""), -1);
                                if(rID != -1) {
                                    DocumentState doc = new DocumentState();
                                    doc.rowID = rID;
                                    internalLinks.add(doc);
                                }
                            }
                            // external links
                            else if (link.startsWith("external://"))
                            {
                                // parseUrlData splits the rest of the token on ':'. The code below
                                // uses the first two elements of the result as the two parts of
                                // one id.
                                String[] rez = DocumentView.parseUrlData(link.replace("external://", ""), ":");
                                externalLinks.add(rez);
                            }
                        }
                    }
                } while (cursor.moveToNext());

                // Each linked document gets a trimmed title and a short description prefixed by
                // its root document's title in parentheses on a line of its own. Example: root
                // Civil Code and description Part one give (Civil Code), a line break, then Part
                // one.
                for (DocumentState state : internalLinks) {
                    DocumentState linkedDoc = getDocByKey(state.rowID);
                    DocumentState root = getRootDoc(linkedDoc);
                    linkedDoc.title = linkedDoc.title.trim();
                    linkedDoc.shortDescription = "(" + root.title.trim() + ")\n" + linkedDoc.shortDescription.trim();
                    res.add(linkedDoc);
                }

                if (!externalLinks.isEmpty())
                {
                    // Two or more external links collapse into one multilink URL whose ids
                    // parameter joins each pair as first.second, separated by commas. Example:
                    // ["12","3"] and ["45","6"] give ids=12.3,45.6. A single link goes through
                    // DocumentView.getExternalUrl instead.
                    if (externalLinks.size() >= 2)
                    {
                        StringBuilder ids = new StringBuilder();
                        int size = externalLinks.size();
                        for (int i = 0; i < size; i++)
                        {
                            String[] ar = externalLinks.get(i);
                            ids.append(ar[0]).append(".").append(ar[1]);
                            if (i + 1 < size)
                            {
                                ids.append(",");
                            }
                        }

                        DocumentState doc = new DocumentState();
                        doc.externalUrl = Const.EXTERNAL_DOC_URL + "/multilink?ids=" + ids;
                        doc.hasExternal = true;
                        doc.title = null;
                        res.add(doc);
                    }
                    else
                    {
                        DocumentState doc = new DocumentState();
                        doc.externalUrl = DocumentView.getExternalUrl(externalLinks.get(0));
                        doc.hasExternal = true;
                        doc.title = null;
                        res.add(doc);
                    }

                }
            }

            if (cursor != null)
            {
                cursor.close();
            }
            closeDB();
        }

        // Runs after closeDB. Every internal entry, meaning no externalUrl and a non-zero rowID,
        // gets title and text copied from a fresh getDocByKey, so the stored title replaces the
        // trimmed one set above.
        for (DocumentState dd : res)
        {
            if(dd.externalUrl == null && dd.rowID != 0) {
                DocumentState doc = getDocByKey(dd.rowID);
                dd.title = doc.title;
                dd.text = doc.text;
            }
        }

        if (res.isEmpty())
        {
            res = null;
        }

        return res;
    }

    /**
     * Joins ids with ", " for an SQL IN list. {7, 9} gives "7, 9", one id gives just that id, and
     * an empty array gives an empty string.
     */
    private String joinIdsForIn(long[] ids)
    {
        StringBuilder buf = new StringBuilder("");
        int num = ids.length;
        int ind = 0;
        for (Long id : ids)
        {
            buf.append(id);
            if (ind + 1 < num)
            {
                buf.append(", ");
            }
            ind++;
        }
        return buf.toString();
    }

    /**
     * Loads every row of one document in a single range query instead of walking the tree. The
     * range runs from root.rowID to the end of its 32-bit block, leaves out inner_text rows and
     * rows with ZFormat bit 2, and is ordered by ZIndex. The method then marks which rows have
     * children and fills blank short descriptions from ancestors.
     */
    public synchronized ArrayList<DocumentState> loadAllVisibleNodesInDocument(DocumentState root)
    {
        String[] rows = new String[] {"ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText"
                + ",ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat"};
        final ArrayList<DocumentState> rez = new ArrayList<DocumentState>();
        synchronized (this.lock)
        {

            openDB();

            long start = root.rowID;
            // Setting the low 32 bits to ones gives the last row id that shares the root's upper
            // 32 bits (see getCodexIdent). Example: root 21474836480 (5 << 32) gives end
            // 25769803775, so the range covers ids whose upper half is 5.
            long end = start | 0xFFFFFFFFL;

            String where = "ROWID>=" + start + " AND ROWID <=" + end + " AND ZTitle<>'inner_text' AND ZFormat & 2 = 0";

            Cursor cursor = db.query(TABLE_NAME, rows, where,
                    null, null, null, "ZIndex");

            final Set<Long> parentsSet = new HashSet<Long>();
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    DocumentState node = initFromCursor(cursor);
                    // A row counts as a child only if ZFormat bit 4 is clear and its title is
                    // non-empty, and then its parent id is collected. Afterwards, each loaded row
                    // whose id is in that set gets haveChildren set.
                    if(node != null && (node.zFormat & 4) == 0) {
                        if(node.title.length() > 0) {
                            parentsSet.add(node.parentRowID);
                        }
                    }

                    rez.add(node);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            for (DocumentState dd : rez)
            {
                dd.haveChildren = parentsSet.contains(dd.rowID);
            }

            // db is closed before the description pass, and each getParentDoc below opens and
            // closes the document database itself through getDocByKey.
            closeDB();

            // a blank short description is taken from the parent (or grandparent)
            for (DocumentState documentState : rez) {
                if(StringUtils.isBlank(documentState.shortDescription) && documentState.parentRowID != 0) {
                    DocumentState parentDoc = getParentDoc(documentState);
                    documentState.shortDescription = parentDoc.shortDescription;

                    if(StringUtils.isBlank(documentState.shortDescription)){
                        // The climb stops after two levels, and it skips the grandparent when the
                        // parent is top-level (parent id 0). A value that is still blank stays as
                        // it is.
                        if(parentDoc.parentRowID != 0) {
                            DocumentState grandParentDoc = getParentDoc(parentDoc);
                            documentState.shortDescription = grandParentDoc.shortDescription;
                        }
                    }
                }
            }
        }

        return rez;
    }

    /**
     * Climbs from rowID through parent links until it reaches a row whose ZFormat equals exactly
     * 2, and returns that row. When a lookup finds no row, the loop ends and the starting document
     * is returned, or null if rowID itself does not exist. Each step is a separate getDocByKey
     * query.
     */
    public DocumentState getStatiaFromDoc(long rowID)
    {
        long climbID = rowID;
        DocumentState doc;
        do
        {
            doc = getDocByKey(climbID);
            if (doc != null)
            {
                if (doc.zFormat == 2)
                {
                    return doc;
                }
                else
                {
                    climbID = doc.parentRowID;
                }
            }

        } while (doc != null);

        // если статья не найдена берем сам документ
        doc = getDocByKey(rowID);
        return doc;
    }

    /**
     * Precondition: db must already be open, because this helper queries it without openDB or the
     * lock. Its only caller, loadAllVisibleNodesByParent, calls it before closing db. It applies
     * that method's visibility filters plus the inner_text exclusion and only checks whether any
     * row matches.
     */
    private boolean haveChildren(DocumentState root)
    {
        String[] rows = new String[] {"ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText"
                + ",ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat"};
        String where = "ZKParent=" + root.rowID + " AND ZFormat & 2 = 0 AND ZTitle <> 'inner_text' AND ZFormat & 4 = 0 AND ZTitle <> ''";

        boolean result = false;

        Cursor cursor = db.query(TABLE_NAME, rows, where,
                null, null, null, "ZIndex");

        if (cursor != null && cursor.getCount() > 0)
        {
            result = true;
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns the direct visible children of root (ZFormat bits 4 and 2 clear, title not empty) in
     * ZIndex order. haveChildren is decided by one extra query per child, and these queries need
     * the open db, which is why that loop runs before closeDB.
     */
    public synchronized ArrayList<DocumentState> loadAllVisibleNodesByParent(DocumentState root)
    {
        String[] rows = new String[] {"ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText"
                + ",ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat"};
        final ArrayList<DocumentState> rez = new ArrayList<DocumentState>();
        synchronized (this.lock)
        {

            openDB();

            String where = "ZKParent=" + root.rowID + " AND ZFormat & 4 = 0 AND ZTitle <> '' AND ZFormat & 2 = 0";

            Cursor cursor = db.query(TABLE_NAME, rows, where,
                    null, null, null, "ZIndex");

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    rez.add(initFromCursor(cursor));
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }

            for (DocumentState dd : rez)
            {
                dd.haveChildren = haveChildren(dd);
            }
            closeDB();
        }

        return rez;
    }


    /**
     * Maps the current row, read with the ten-column list, into a DocumentState. Ids read as
     * strings fall back to -1 and ZHasText to 0 (false) when they do not parse. The cursor must be
     * positioned on a row, with columns in the callers' order.
     */
    private DocumentState initFromCursor(Cursor cursor)
    {
        DocumentState line = new DocumentState();
        line.rowID = Utils.stringToLong(cursor.getString(0), -1);
        line.parentRowID = Utils.stringToLong(cursor.getString(1), -1);
        line.shortDescription = cursor.getString(2);
        line.title = cursor.getString(3);
        line.hasText = Utils.stringToInt(cursor.getString(4), 0) != 0;
        line.zCreationDate = cursor.getLong(5);
        line.zChangeDate = cursor.getLong(6);
        line.index = cursor.getInt(7);
        line.zNodeType = cursor.getInt(8);
        line.zFormat = cursor.getInt(9);
        return line;
    }

    /**
     * Upper 32 bits of a row id, the same block that loadAllVisibleNodesInDocument scans. Example:
     * 21474836487 >> 32 = 5.
     */
    public static long getCodexIdent(long rowID)
    {
        return rowID >> 32;
    }

    /**
     * Loads one row by ROWID. The loop keeps the last row read, which with a unique ROWID is the
     * only one, and null is returned when nothing matches. It opens and closes db itself, so every
     * call in a tree walk costs one open and one close.
     */
    public synchronized DocumentState getDocByKey(long key)
    {
        DocumentState line = null;
        String[] rows = new String[] {"ROWID,ZKParent,ZShortDescription,ZTitle,ZHasText"
                + ",ZCreationDate,ZChangeDate,ZIndex,ZNodeType,ZFormat"};
        synchronized (this.lock)
        {
            openDB();
            Cursor cursor = db.query(TABLE_NAME, rows,
                    "ROWID=" + key, null,
                    null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    line = initFromCursor(cursor);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            closeDB();
        }
        return line;
    }

    /**
     * Returns only rowID and index for the given keys, ordered by ZIndex, not by the order of
     * keys. Keys with no row are absent from the result, which is empty instead of null.
     */
    public synchronized ArrayList<DocumentState> getDocList(long[] keys)
    {
        String[] rows = new String[] {"ROWID, ZIndex"};
        ArrayList<DocumentState> lines = new ArrayList<DocumentState>();
        synchronized (this.lock)
        {
            openDB();
            Cursor cursor = db.query(TABLE_NAME, rows,
                    "ROWID IN " + "(" + joinIdsForIn(keys) + ")", null,
                    null, null, "ZIndex");

            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                do
                {
                    DocumentState line = new DocumentState();
                    line.rowID = cursor.getLong(0);
                    line.index = cursor.getInt(1);
                    lines.add(line);
                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
            closeDB();
        }
        return lines;
    }

    /**
     * Opens the existing work database. If that throws, as it does when the file does not exist,
     * it creates the file and runs all four CREATE TABLE statements. If the database is already
     * open, it only logs a warning and keeps the connection.
     */
    private synchronized void openWorkDB()
    {
        try
        {
            if (workDB == null || !workDB.isOpen())
            {
                workDB = SQLiteDatabase.openDatabase(WORK_DB_PATH, null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            else
            {
                Utils.LOG.w(this.getClass(), "openWorkDB is open!!!");
            }

        } catch (Exception e)
        {
            Utils.LOG.e(this.getClass(), e, "open()");

            workDB = SQLiteDatabase.openOrCreateDatabase(WORK_DB_PATH, null);

            Utils.LOG.d(this.getClass(), "sql_SEARCH_TABLE " + sql_SEARCH_TABLE);
            Utils.LOG.d(this.getClass(), "sql_BOOKMARK_TABLE " + sql_BOOKMARK_TABLE);
            Utils.LOG.d(this.getClass(), "sql_RECENT_TABLE " + sql_RECENT_TABLE);
            Utils.LOG.d(this.getClass(), "sql_VERSION_TABLE " + sql_VERSION_TABLE);

            workDB.execSQL(sql_SEARCH_TABLE);
            workDB.execSQL(sql_BOOKMARK_TABLE);
            workDB.execSQL(sql_RECENT_TABLE);
            workDB.execSQL(sql_VERSION_TABLE);
        }
    }
    /**
     * Looks up the bookmarks, recent and search tables in sqlite_master, reports any missing one
     * to YandexMetrica and recreates it. The version table is left to checkWorkDBStructure. Any
     * error stops the check and is reported, and finally still closes the cursor and the work
     * database.
     */
    public synchronized void checkWorkDBUserTables()
    {
        Cursor cursor = null;
        try
        {
            openWorkDB();

            String[] rows = new String[] {"name"};

            Map<String, String> userTables = new HashMap<String, String>();
            userTables.put(TABLE_BOOKMARKS_NAME, sql_BOOKMARK_TABLE);
            userTables.put(TABLE_RECENT_NAME, sql_RECENT_TABLE);
            userTables.put(TABLE_SEARCH_NAME, sql_SEARCH_TABLE);

            for(Map.Entry<String, String> table : userTables.entrySet()){
                String whereClause = "type='table' AND name='" + table.getKey() + "'";

                cursor = workDB.query("sqlite_master", rows, whereClause, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() == 0){
                        YandexMetrica.reportError("Error while validating user tables",
                            new Throwable("Table:" + table.getKey() + " doesn't exist, try to recreate!"));
                        // The cursor is closed before execSQL, and the isClosed check below keeps
                        // it from being closed a second time.
                        cursor.close();
                        workDB.execSQL(table.getValue());
                    }
                }
                else{
                    throw new Throwable("Couldn't access to sqlite_master table during check table procedure");
                }

                if (!cursor.isClosed())
                    cursor.close();
            }
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while validating user tables",
                    throwable);
            return;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            closeWorkDB();
        }
    }
    /**
     * Creates the dbversion table when sqlite_master shows it missing. When the table exists, the
     * method closes and returns early; finally then calls closeWorkDB again, which does nothing on
     * a closed database.
     */
    public synchronized void checkWorkDBStructure()
    {
        Cursor cursor = null;
        try
        {
            openWorkDB();

            String[] rows = new String[] {"name"};

            String whereClause = "type='table' AND name='" + TABLE_DB_VERSION_NAME + "'";

            cursor = workDB.query("sqlite_master", rows, whereClause, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0){
                cursor.close();
                closeWorkDB();
                return;
            }

            if (cursor != null && cursor.getCount() == 0){
                workDB.execSQL(sql_VERSION_TABLE);
            }
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while check workDB structure",
                    throwable);
            return;
        }
        finally
        {
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            closeWorkDB();
        }
    }

    /**
     * Returns 0 when the version table is empty; otherwise it returns the version column of the
     * last row the cursor yields. The query is outside any try block, so its errors reach the
     * caller.
     */
    public synchronized int getDBVersion()
    {
        int version = 0;

        openWorkDB();

        String[] rows = new String[] {COL_VERSION_NUM};

        Cursor cur = workDB.query(TABLE_DB_VERSION_NAME, rows, null, null, null, null, null);

        if(cur != null && cur.getCount() == 0) {
            cur.close();
            closeWorkDB();
        } else {
            cur.moveToFirst();
            do
            {
                version = cur.getInt(cur.getColumnIndex(COL_VERSION_NUM));
            } while(cur.moveToNext());

            if (cur != null)
            {
                cur.close();
            }

            closeWorkDB();
        }

        return version;
    }

    /**
     * The dbversion table has no unique column, so INSERT OR REPLACE never meets a conflict and
     * each call adds a row. getDBVersion reads the value from the last row returned.
     */
    public synchronized void setDBVersion(int dbVersion)
    {
        openWorkDB();

        try {
            String updateSql = "INSERT OR REPLACE INTO " + TABLE_DB_VERSION_NAME + " ( "
                    + COL_VERSION_NUM + ") VALUES (" + dbVersion + ")";
            workDB.execSQL(updateSql);
        }catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while setDBVersion",
                    throwable);
        }

        closeWorkDB();
    }

    /**
     * Deletes every search row whose query equals obj.searchQuery exactly, case included, and
     * returns the number deleted. Returns 0 for null input or after a reported error.
     */
    public synchronized int removeSearchFromDB(SearchResultObject obj)
    {
        if (obj == null)
        {
            Utils.LOG.w(this.getClass(), "Object is null can not remove null from dataBase");
            return 0;
        }

        int i = 0;

        openWorkDB();
        try
        {
            i = workDB.delete(TABLE_SEARCH_NAME, COL_SEARCH_QUERY + "=?", new String[] {String
                    .valueOf(obj.searchQuery)});
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while removeSearchFromDB",
                    throwable);
        }
        closeWorkDB();

        return i;
    }

    /**
     * Saves a new bookmark stamped with the current time. That date, together with rowID, is what
     * updateBookmark and removeBookmarkFromDB later match on.
     */
    public synchronized void addBookmarkToDB(BookmarkObject obj)
    {
        if (obj == null)
        {
            Utils.LOG.w(this.getClass(), "Object is null can not add null to dataBase");
            return;
        }

        Utils.LOG.d(this.getClass(), "+addBookmarkToDB: " + obj);

        // Counts stored bookmarks whose title starts with the new title and, if there are any,
        // appends a number one higher, changing obj.title in place. Example: with Tax and Tax -
        // (2) stored, adding Tax counts 2 and saves Tax - (3). getBookmarksFromDB opens and closes
        // the work database itself, so it runs before openWorkDB here.
        int sameTitleCount = 0;
        ArrayList<BookmarkObject> all = getBookmarksFromDB();
        for (BookmarkObject bb : all)
        {
            Utils.LOG.d(this.getClass(), ">>>: " + bb);
            if (bb.title.startsWith(obj.title))
            {
                sameTitleCount++;
            }
        }

        if (sameTitleCount > 0)
        {
            obj.title = obj.title + " - (" + (sameTitleCount + 1) + ")";
        }

        openWorkDB();

        try
        {
            ContentValues cv = new ContentValues();
            cv.put(COL_BOOKMARKS_ID, obj.rowID);
            cv.put(COL_BOOKMARKS_TITLE, obj.title);
            cv.put(COL_BOOKMARKS_SCROLL_Y, obj.scrollY);
            cv.put(COL_BOOKMARKS_DATE, System.currentTimeMillis());
            cv.put(COL_BOOKMARKS_IDS, obj.getIDS());
            cv.put(COL_BOOKMARKS_DESC, obj.desc);
            // The paragraph is stored with a rowid_ prefix, which getBookmarksFromDB and
            // getRecentFromDB strip when they read it back.
            cv.put(COL_BOOKMARKS_PARAGRAF, "rowid_" + obj.paragraf);
            cv.put(COL_BOOKMARKS_PARAGRAF_OFFSET, obj.paragrafOffset);

            workDB.insert(TABLE_BOOKMARKS_NAME, null, cv);
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while addBookmarkToDB",
                    throwable);
        }
        closeWorkDB();
    }

    /**
     * Rewrites all stored fields of the bookmark identified by rowID and date. When no row
     * matches, nothing is written and nothing reports it.
     */
    public synchronized void updateBookmark(BookmarkObject obj)
    {
        if (obj == null)
        {
            Utils.LOG.w(this.getClass(),
                    "updateBookmark Object is null can not update null in dataBase");
            return;
        }

        openWorkDB();
        Utils.LOG.d(this.getClass(), "updateBookmark " + obj.rowID);
        try
        {
            ContentValues cv = new ContentValues();
            cv.put(COL_BOOKMARKS_ID, obj.rowID);
            cv.put(COL_BOOKMARKS_TITLE, obj.title);
            cv.put(COL_BOOKMARKS_SCROLL_Y, obj.scrollY);
            cv.put(COL_BOOKMARKS_DATE, obj.date);
            cv.put(COL_BOOKMARKS_IDS, obj.getIDS());
            cv.put(COL_BOOKMARKS_DESC, obj.desc);
            cv.put(COL_BOOKMARKS_PARAGRAF, "rowid_" + obj.paragraf);
            cv.put(COL_BOOKMARKS_PARAGRAF_OFFSET, obj.paragrafOffset);

            // Matches on the document id and the bookmark's date, so only this bookmark receives
            // these values. The date comes from obj, not from the clock.
            workDB.update(TABLE_BOOKMARKS_NAME, cv, COL_BOOKMARKS_ID + "=? AND " + COL_BOOKMARKS_DATE + "=?", new String[] {String
                    .valueOf(obj.rowID), String.valueOf(obj.date)});
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while updateBookmark",
                    throwable);
        }
        closeWorkDB();
    }

    /**
     * Returns the number of rows deleted; 0 means nothing matched or the delete failed and was
     * reported.
     */
    public synchronized int removeBookmarkFromDB(long rowID, long date)
    {
        int rez = 0;
        openWorkDB();

        try
        {
            // Removes the one bookmark of the document with this date.
            rez = workDB.delete(TABLE_BOOKMARKS_NAME, COL_BOOKMARKS_ID + " =? AND " + COL_BOOKMARKS_DATE + " =?",
                new String[] {String.valueOf(rowID), String.valueOf(date)});
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while removeBookmarkFromDB",
                    throwable);
        }

        if(rez > 0) {
            Utils.LOG.d(this.getClass(), "remove Bookmark " + rowID);
        }

        closeWorkDB();

        return rez;
    }

    /**
     * The where clause "1" matches every row, so delete clears the table and returns how many rows
     * it removed. This method has no try block, unlike the other bookmark methods.
     */
    public synchronized int removeAllBookmarks()
    {
        openWorkDB();
        int rez = workDB.delete(TABLE_BOOKMARKS_NAME, "1", null);
        Utils.LOG.d(this.getClass(), "Removed bookmarks count: " + rez);
        closeWorkDB();

        return rez;
    }

    /**
     * Returns all bookmarks, newest date first, or an empty list when there are none. Columns are
     * looked up by name, so their order in rows does not matter. If reading fails partway, the
     * error is reported and the bookmarks read so far are returned.
     */
    public synchronized ArrayList<BookmarkObject> getBookmarksFromDB()
    {
        openWorkDB();

        ArrayList<BookmarkObject> rez = new ArrayList<BookmarkObject>();

        String[] rows = new String[] {COL_BOOKMARKS_ID, COL_BOOKMARKS_SCROLL_Y, COL_BOOKMARKS_TITLE, COL_BOOKMARKS_DATE,
                COL_BOOKMARKS_IDS, COL_BOOKMARKS_DESC, COL_BOOKMARKS_PARAGRAF, COL_BOOKMARKS_PARAGRAF_OFFSET};

        try
        {
            Cursor cur = workDB.query(TABLE_BOOKMARKS_NAME, rows, null, null, null, null,
                    COL_BOOKMARKS_DATE + " DESC");

            if (cur != null && cur.getCount() == 0)
            {
                cur.close();
                closeWorkDB();
                return rez;
            }

            cur.moveToFirst();

            do
            {
                BookmarkObject obj = new BookmarkObject();
                obj.scrollY = cur.getInt(cur.getColumnIndex(COL_BOOKMARKS_SCROLL_Y));

                obj.rowID = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_ID));
                obj.title = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_TITLE));
                obj.date = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_DATE));

                obj.parceIDS(cur.getString(cur.getColumnIndex(COL_BOOKMARKS_IDS)));
                obj.desc = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_DESC));
                obj.paragraf = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_PARAGRAF)).replace("rowid_", "");
                obj.paragrafOffset = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_PARAGRAF_OFFSET));

                Utils.LOG.d(this.getClass(), ">>> bookmarks " + (obj.toString()));

                rez.add(obj);
            } while (cur.moveToNext());

            if (cur != null)
            {
                cur.close();
            }
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while getBookmarksFromDB",
                    throwable);
        }

        closeWorkDB();
        return rez;
    }

    public synchronized void addSearchToDB(SearchResultObject obj)
    {
        if (obj == null)
        {
            Utils.LOG.w(this.getClass(), "Object is null can not add null to dataBase");
            return;
        }

        // The existing-query check is case-insensitive and only covers the capped list
        // getSearchesFromDB returns. A match that the case-sensitive update finds is updated in
        // place instead of getting a second row; otherwise the query is inserted.
        ArrayList<SearchResultObject> all = getSearchesFromDB();
        for (SearchResultObject ss : all)
        {
            if (obj.searchQuery.equalsIgnoreCase(ss.searchQuery) && updateSearchInDB(obj) > 0)
            {
                return;
            }
        }

        openWorkDB();
        try
        {
            ContentValues cv = new ContentValues();
            cv.put(COL_SEARCH_QUERY, obj.searchQuery);
            // A new row takes the current time as its date, while updateSearchInDB writes
            // obj.date.
            cv.put(COL_BOOKMARKS_DATE, System.currentTimeMillis());
            cv.put(COL_SEARCH_COUNTER, obj.counter);

            workDB.insert(TABLE_SEARCH_NAME, null, cv);
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while addSearchToDB",
                    throwable);
        }
        closeWorkDB();
    }

    /**
     * Sets counter, date and query on every row whose query equals obj.searchQuery exactly and
     * returns the number of rows changed. A result of 0 makes addSearchToDB insert instead.
     */
    public synchronized int updateSearchInDB(SearchResultObject obj)
    {
        if (obj == null)
        {
            Utils.LOG.w(this.getClass(), "Object is null can not update null in dataBase");
            return 0;
        }

        openWorkDB();
        int i = 0;
        try
        {
            ContentValues cv = new ContentValues();
            cv.put(COL_SEARCH_COUNTER, obj.counter);
            cv.put(COL_BOOKMARKS_DATE, obj.date);
            cv.put(COL_SEARCH_QUERY, obj.searchQuery);

            i = workDB.update(TABLE_SEARCH_NAME, cv, COL_SEARCH_QUERY + "=?", new String[] {String
                    .valueOf(obj.searchQuery)});
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while updateSearchInDB",
                    throwable);
        }
        closeWorkDB();

        return i;
    }

    /**
     * Returns the newest searches first, capped at SettingsManager's search list size. Older rows
     * stay in the table but are not returned.
     */
    public synchronized ArrayList<SearchResultObject> getSearchesFromDB()
    {
        openWorkDB();

        ArrayList<SearchResultObject> rez = new ArrayList<SearchResultObject>();

        String[] rows = new String[] {COL_SEARCH_COUNTER, COL_BOOKMARKS_DATE, COL_SEARCH_QUERY};

        Utils.LOG.d(this.getClass(), "search list size: " + SettingsManager.getInstance().getSearchListSize());
        try
        {
            Cursor cur = workDB.query(TABLE_SEARCH_NAME, rows, null, null, null, null,
                    COL_BOOKMARKS_DATE + " DESC", String.valueOf(SettingsManager.getInstance().getSearchListSize()));

            cur.moveToFirst();
            if (cur != null && cur.getCount() == 0)
            {
                cur.close();
                closeWorkDB();
                return rez;
            }

            do
            {
                SearchResultObject obj = new SearchResultObject();

                obj.counter = cur.getInt(cur.getColumnIndex(COL_SEARCH_COUNTER));
                obj.date = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_DATE));
                obj.searchQuery = cur.getString(cur.getColumnIndex(COL_SEARCH_QUERY));

                rez.add(obj);
            } while (cur.moveToNext());

            if (cur != null)
            {
                cur.close();
            }
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while getSearchesFromDB",
                    throwable);
        }

        closeWorkDB();
        return rez;
    }

    /**
     * Deletes every existing recent row for this document first, so each document appears once and
     * reopening it moves it to the top with a fresh time. removeRecentFromDB opens and closes the
     * work database itself, which is why it runs before openWorkDB.
     */
    public synchronized void addRecentToDB(RecentObject obj)
    {
        if (obj == null)
        {
            Utils.LOG.w(this.getClass(), "Object is null can not add null to dataBase");
            return;
        }

        removeRecentFromDB(obj.rowID);

        openWorkDB();

        Utils.LOG.d(this.getClass(), "addRecentToDB " + obj.rowID);

        try
        {
            ContentValues cv = new ContentValues();
            cv.put(COL_BOOKMARKS_ID, obj.rowID);
            cv.put(COL_BOOKMARKS_DATE, System.currentTimeMillis());
            cv.put(COL_BOOKMARKS_SCROLL_Y, obj.scrollY);
            cv.put(COL_BOOKMARKS_PARAGRAF, "rowid_" + obj.paragraf);
            cv.put(COL_BOOKMARKS_PARAGRAF_OFFSET, obj.paragrafOffset);

            workDB.insert(TABLE_RECENT_NAME, null, cv);
        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while addRecentToDB",
                    throwable);
        }

        closeWorkDB();
    }

    /**
     * Reads the newest entries first, capped at SettingsManager's recent size. It then closes the
     * work database and builds each entry's display title from the document database.
     */
    public synchronized ArrayList<RecentObject> getRecentFromDB()
    {
        openWorkDB();
        ArrayList<RecentObject> rez = new ArrayList<RecentObject>();

        try
        {
            String[] rows = new String[] {COL_BOOKMARKS_ID, COL_BOOKMARKS_DATE, COL_BOOKMARKS_SCROLL_Y,
                COL_BOOKMARKS_PARAGRAF, COL_BOOKMARKS_PARAGRAF_OFFSET};

            Cursor cur = workDB.query(TABLE_RECENT_NAME, rows, null, null, null, null,
                    COL_BOOKMARKS_DATE + " DESC", String.valueOf(SettingsManager.getInstance().getRecentSize()));

            if (cur != null && cur.getCount() == 0)
            {
                cur.close();
                closeWorkDB();
                return rez;
            }

            cur.moveToFirst();

            do
            {
                RecentObject obj = new RecentObject();
                obj.date = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_DATE));
                obj.rowID = cur.getLong(cur.getColumnIndex(COL_BOOKMARKS_ID));
                obj.scrollY = cur.getInt(cur.getColumnIndex(COL_BOOKMARKS_SCROLL_Y));
                obj.paragraf = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_PARAGRAF)).replace("rowid_", "");
                obj.paragrafOffset = cur.getString(cur.getColumnIndex(COL_BOOKMARKS_PARAGRAF_OFFSET));

                rez.add(obj);
            } while (cur.moveToNext());

            if (cur != null)
            {
                cur.close();
            }

        }
        catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while getRecentFromDB",
                    throwable);
        }

        closeWorkDB();

        // Titles are looked up once per row id: titledIds.add returns false for a repeat, so a
        // repeated id gets no title. The title comes from the nearest ancestor without ZFormat bit
        // 4, joined with the root title unless the two match ignoring case. Example: Article 5
        // under root Civil Code gives Article 5 Civil Code, and a root document shows its title
        // once.
        HashSet<Long> titledIds = new HashSet<Long>();
        for (RecentObject obj : rez)
        {
            if(titledIds.add(obj.rowID)) {
                DocumentState doc = getDocWithoutINNER_TEXT(obj.rowID);
                if (doc != null)
                {
                    String title = doc.title.trim();
                    String rootTitle = getRootDoc(doc).title.trim();
                    if (title.equalsIgnoreCase(rootTitle))
                    {
                        obj.title = title;
                    }
                    else
                    {
                        obj.title = title + " " + rootTitle;
                    }

                    Utils.LOG.d(this.getClass(), ">>> recent (" + obj.rowID + ") " + obj.title);
                }
            }
        }
        return rez;
    }

    /**
     * Deletes all recent rows for rowID and returns how many were removed, or 0 after a reported
     * error.
     */
    public synchronized int removeRecentFromDB(long rowID)
    {
        int rez = 0;
        openWorkDB();

        try
        {
            rez = workDB.delete(TABLE_RECENT_NAME, COL_BOOKMARKS_ID + " =?", new String[] {String
                .valueOf(rowID)});
            if (rez > 0)
            {
                Utils.LOG.d(this.getClass(), "remove recent " + rowID);
            }
        }catch (Throwable throwable)
        {
            YandexMetrica.reportError("Error while removeRecentFromDB",
                    throwable);
        }

        closeWorkDB();

        return rez;
    }

    /**
     * Clears the recent table the same way removeAllBookmarks clears bookmarks and returns the
     * count.
     */
    public synchronized int removeAllRecents()
    {
        openWorkDB();

        int rez = workDB.delete(TABLE_RECENT_NAME, "1", null);
        Utils.LOG.d(this.getClass(), "Removed recents count: " + rez);

        closeWorkDB();
        return rez;
    }

    /**
     * Re-reads doc by its rowID and follows parentRowID until it reaches a row whose parent is 0,
     * with one query per level. Each row on the way must exist, because the loop dereferences
     * every result.
     */
    public synchronized DocumentState getRootDoc(DocumentState doc)
    {
        DocumentState par = getDocByKey(doc.rowID);
        while (par.parentRowID != 0)
        {
            par = getDocByKey(par.parentRowID);
        }
        return par;
    }

    /**
     * Re-reads doc to get its stored parent id and returns that parent row, or null when no row
     * has that id. doc's own rowID must exist.
     */
    public synchronized DocumentState getParentDoc(DocumentState doc)
    {
        DocumentState par = getDocByKey(doc.rowID);
        par = getDocByKey(par.parentRowID);

        return par;
    }

    /**
     * Starting at rowID, climbs to parents while ZFormat bit 4 is set and returns the first row
     * without it. Returns null when rowID has no row.
     */
    public synchronized DocumentState getDocWithoutINNER_TEXT(long rowID)
    {
        DocumentState doc = getDocByKey(rowID);
        if (doc != null)
        {
            while ((doc.zFormat & 4) > 0)
            {
                doc = getDocByKey(doc.parentRowID);
            }
        }
        else
        {
            doc = null;
        }
        return doc;
    }

    /**
     * Climbs while the title is exactly empty. A null title also stops the climb, because
     * "".equalsIgnoreCase(null) is false. Returns the row itself when its title is non-empty, and
     * null when rowID has no row.
     */
    public synchronized DocumentState getNearestParentDoc(long rowID)
    {
        DocumentState doc = getDocByKey(rowID);
        if (doc != null)
        {
            while ("".equalsIgnoreCase(doc.title))
            {
                doc = getDocByKey(doc.parentRowID);
            }
        }
        else
        {
            doc = null;
        }
        return doc;

    }

    /**
     * Closes the work database if it is open and logs any error instead of throwing it. The closed
     * object stays in workDB until openWorkDB replaces it.
     */
    private synchronized void closeWorkDB()
    {
        try
        {
            if (workDB != null && workDB.isOpen())
            {
                workDB.close();
            }
        }
        catch (Exception e)
        {
            Utils.LOG.e(this.getClass(), e, "DBManager.closeWorkDB()");
        }
    }

    /**
     * Opens the document database at DB_PATH when it is not open, and keeps and logs an already
     * open connection. A failure is logged and reported, and db is left as it was.
     */
    private synchronized void openDB()
    {
        try
        {

            if (db == null || !db.isOpen())
            {
                db = SQLiteDatabase.openDatabase(DB_PATH, null, 20);
            }
            else
            {
                Utils.LOG.w(this.getClass(), ">>> db is open!!!!");
            }
        }
        catch (Exception e)
        {
            Utils.LOG.e(this.getClass(), e, "openDB()");
            YandexMetrica.reportError("Couldn't open docs Database!", e);
        }
    }

    /**
     * True only when a db object exists and is not open. closeDB sets db to null after closing, so
     * this returns false both while the database is open and after a normal close.
     */
    public boolean isClosed()
    {
        return db != null && !db.isOpen();
    }

    /**
     * Closes the connection and drops it, so the next openDB creates a new one. Errors are only
     * logged.
     */
    private synchronized void closeDB()
    {
        try
        {
            if (db != null && db.isOpen())
            {
                db.close();
                db = null;
            }
        }
        catch (Exception e)
        {
            Utils.LOG.e(this.getClass(), e, "DBManager.close()");
        }
    }

    /**
     * Query timing: startQuery stamps the current time, and finishQuery logs the milliseconds
     * elapsed since that stamp.
     */
    private void startQuery()
    {
        startQueryTime = System.currentTimeMillis();
    }

    private void finishQuery()
    {
        Utils.LOG.d(this.getClass(), "query time: " + (System.currentTimeMillis() - startQueryTime) + " ms");
    }
}
