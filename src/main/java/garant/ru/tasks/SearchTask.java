/*
 * Runs a full-text search with NativeLib.FtsSearch over DB_PATH for the string passed to execute
 * and turns the returned row ids into DocumentState entries. Along with them it returns a
 * SearchResultObject holding the query text, hit count and time. The prepare methods fill SQL
 * templates and also set findInDoc, which doInBackground reads to choose between a plain list
 * lookup and per-hit title and description decoration. The matching prepare method therefore has
 * to be called before execute.
 */
package garant.ru.tasks;

import android.os.AsyncTask;

import garant.ru.NativeLib;
import garant.ru.interfaces.ISearchResponder;
import garant.ru.manager.DBManager;
import garant.ru.object.DocumentState;
import garant.ru.object.SearchObject;
import garant.ru.object.SearchResultObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

public class SearchTask extends AsyncTask<String, Void, SearchObject> {
    private ISearchResponder responder;
    private String searchText;
    /**
     * Stays false unless prepareQueryForDoc was called, in which case hits are returned without
     * decoration.
     */
    private boolean findInDoc = false;

    public SearchTask(String searchText, ISearchResponder responder) {
        this.responder = responder;
        this.searchText = searchText;
    }

    @Override
    protected void onPreExecute() {
        responder.onStartSearch();
    }
    /**
     * The %% placeholder takes the escaped query. Rows with ZFormat bit 8 set are excluded, the
     * rest are ordered by the two ranking expressions, and at most 100 rows are returned.
     */
    private static final String sqlQuery = "SELECT i.docid, t.ROWID FROM TableDocumentStateIndex i, TableDocumentState t WHERE t.ROWID = i.docid AND t.ZFormat & 8 = 0 AND i.body MATCH '%%' AND rank(quickoffsets(TableDocumentStateIndex)) <> 0 ORDER BY rank(quickoffsets(TableDocumentStateIndex)) DESC,rank_by_match_info(matchinfo(TableDocumentStateIndex)) DESC LIMIT 100;";
    /**
     * %docstart% and %docend% bound the docid range with strict comparisons, and the results are
     * ordered by ZIndex.
     */
    private static final String sqlQueryDoc = "SELECT t.ROWID, i.docid FROM TableDocumentStateIndex i, TableDocumentState t WHERE i.docid > %docstart% AND i.docid < %docend% AND t.ROWID = i.docid AND i.body MATCH '%text%' AND rank(quickoffsets(TableDocumentStateIndex)) <> 0 ORDER BY t.ZIndex;";

    public String prepareQueryForAllDocs(String query) {
        findInDoc = false;
        // quotes are doubled so the text stays inside the SQL string literal
        return sqlQuery.replace("%%", query.toLowerCase().replace("'", "''"));
    }

    public String prepareQueryForDoc(String query, long docID) {
        findInDoc = true;
        long start = docID;
        // Sets the low 32 bits: docID 0x500000000 gives end 0x5FFFFFFFF. The range then covers ids
        // sharing the upper 32 bits, with both ends excluded by the query.
        long end = docID | 0xffffffffL;
        return sqlQueryDoc.replace("%docstart%", String.valueOf(start)).replace("%docend%", String.valueOf(end)).replace("%text%", query.toLowerCase().replace("'", "''"));
    }

    @Override
    protected SearchObject doInBackground(String... query) {
        SearchObject res = new SearchObject();
        res.docs = new ArrayList<DocumentState>();

        // Searches with query[0], not the searchText field, which only goes into the result
        // record. A null or empty array leaves docs empty.
        final long[] ids = NativeLib.FtsSearch(DBManager.DB_PATH, query[0]);
        // The timer starts after the native search, so the logged time covers only the database
        // lookups below.
        long time = System.currentTimeMillis();
        if (ids != null && ids.length > 0) {
            if (findInDoc) {
                res.docs = DBManager.getInstance().getDocList(ids);
            } else {
                // Counts occurrences of each title. The first keeps its title and later ones get a
                // suffix, so a third "Article 5" becomes "Article 5 - (3)".
                HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
                for (long docID : ids) {
                    DocumentState doc = DBManager.getInstance().getDocByKey(docID);
                    doc.title = doc.title.trim();

                    // When format bit 0x4 is set, the title is taken from getDocWithoutINNER_TEXT
                    // instead. This happens before the duplicate count, so counting uses the
                    // replaced title.
                    if ((doc.zFormat & 0x0004) > 0) {
                        DocumentState titleDoc = DBManager.getInstance().getDocWithoutINNER_TEXT(docID);
                        doc.title = titleDoc.title.trim();
                    }

                    Integer number = hashmap.get(doc.title);

                    if (number != null) {
                        number++;
                        hashmap.put(doc.title, number);
                        doc.title += " - (" + number + ")";
                    } else {
                        hashmap.put(doc.title, 1);
                    }
                    DocumentState root = DBManager.getInstance().getRootDoc(doc);

                    // A blank description is filled from the parent, and from the grandparent if
                    // still blank and the parent's parentRowID is nonzero.
                    if (StringUtils.isBlank(doc.shortDescription)) {
                        DocumentState parentDoc = DBManager.getInstance().getParentDoc(doc);
                        doc.shortDescription = parentDoc.shortDescription;
                        if (StringUtils.isBlank(doc.shortDescription) && parentDoc.parentRowID != 0) {
                            parentDoc = DBManager.getInstance().getParentDoc(parentDoc);
                            doc.shortDescription = parentDoc.shortDescription;
                        }
                    }
                    // The root's title is always prefixed in parentheses, and the description
                    // follows on a new line unless it equals the title ignoring case. A title that
                    // got a duplicate suffix no longer matches.
                    if (!doc.title.equalsIgnoreCase(doc.shortDescription)) {
                        doc.shortDescription = "(" + root.title.trim() + ")" + '\n' + doc.shortDescription;
                    } else {
                        doc.shortDescription = "(" + root.title.trim() + ")";
                    }
                    res.docs.add(doc);
                }
            }
        }

        Utils.LOG.d(getClass(), "time: " + (System.currentTimeMillis() - time));
        SearchResultObject obj = new SearchResultObject();
        obj.searchQuery = searchText;
        // counter keeps its default when the native search returned null.
        if (ids != null)
            obj.counter = ids.length;

        obj.date = System.currentTimeMillis();
        res.obj = obj;

        return res;
    }

    @Override
    protected void onPostExecute(SearchObject result) {
        // Built on the UI thread from the rowID of each returned document, so repeated rows
        // collapse into one entry.
        result.ids = new HashSet<Long>();
        for (DocumentState document : result.docs) {
            result.ids.add(document.rowID);
        }
        responder.onFinishSearch(result);
    }
}
