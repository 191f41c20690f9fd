/*
 * Shows a document tree from the local database in a WebView and builds the page a slice at a
 * time. DBTask works in the background: it walks the tree to collect leaf bodies through NativeLib
 * into HtmlDocFactory, and onPostExecute then reloads the whole assembled HTML. When the user
 * scrolls to either edge, delayed handlers start the next or previous load, and the volatile state
 * field keeps loads from overlapping. Once the WebView reports the page finished, invalidate or
 * onNewPicture calls changeScroll, which restores the position, starts a find for highlight
 * markers or asks the page script for a bookmark offset. The "android" script bridge reports
 * bookmark visibility, DOM traversal text and element offsets back. setCallback must be called
 * before loadSelectedRoot, because that method uses the callback without a null check.
 */
package garant.ru.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import garant.ru.NativeLib;
import garant.ru.interfaces.DocViewCallback;
import garant.ru.manager.DBManager;
import garant.ru.manager.DataManager;
import garant.ru.manager.SettingsManager;
import garant.ru.object.BookmarkObject;
import garant.ru.object.DocumentState;
import garant.ru.tasks.DBTaskRequest;
import garant.ru.tasks.DBTaskResponse;
import garant.ru.utils.Const;
import garant.ru.web.HtmlDocFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.garant.ru.R;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

public class DocumentView extends WebView {

    /**
     * Character budget for one forward load: treeDownLoad stops once textCount reaches 5120. The
     * check runs after each leaf is added, so a load can overshoot by one leaf's text.
     */
    public static final int BUF_SIZE = 5 * 1024;
    /**
     * Character budget for one backward load, 7168. treeUPDownLoad checks it after each upward or
     * sideways step.
     */
    public static final int BUF_SIZE_TOP = 7 * 1024;
    
    /**
     * Set only by onDestroy and never reset; both tree walks check it so a cancelled background
     * load stops early.
     */
    boolean destroyed = false;
    /**
     * The most recently started DBTask. addText, changeScroll and invalidate read its request type
     * to learn whether the last load prepended text.
     */
    private DBTask task = null;

    /**
     * STATE values: LOADING while a DBTask or script call is pending, FINISH_LOADING after the
     * WebView reports the page done, VIEW when idle and scroll-driven loads are allowed, and
     * PREPARE_LOADING between the edge being detected and the delayed handler message.
     */
    public enum STATE {
        INIT,
        LOADING,
        VIEW,
        FINISH_LOADING,
        PREPARE_LOADING
    }

    private DocViewCallback callback;
    /**
     * Scaled content height captured in onPreExecute before a load. changeScroll uses the growth
     * since then to keep the same text in view after a prepend, and invalidate and onNewPicture
     * compare against it.
     */
    private float oldContentH = 0;
    private HtmlDocFactory html;
    private DBManager dbManager;
    /**
     * When true, changeScroll runs a find for the hidden marker after the page loads. It is set
     * for a search not opened from the search list and cleared by any scroll-driven load.
     */
    private boolean needToFind = false;
    private boolean isFirstShowFromSearchList = false;

    /**
     * Chain from mainDoc up to its top-level ancestor. getParentDoc builds it lazily, and
     * LOAD_MAIN and RESTORE_PREVIOUS_PAGE clear it.
     */
    ArrayList<DocumentState> cacheDocs = new ArrayList<DocumentState>();

    /**
     * Volatile because the script bridge methods, which run off the UI thread, also change it.
     */
    private volatile STATE state = STATE.INIT;
    private DocumentState mainDoc;
    /**
     * Set by background loads that changed the HTML. onPostExecute reloads the page only when it
     * is true and then clears it.
     */
    private boolean needToUpdateView = false;
    private boolean needToHightlightText;


    /**
     * True when the document opens at a bookmark or recent position. It suppresses the automatic
     * previous-page load, makes changeScroll ask the page for the paragraph offset, and is cleared
     * when the page answers.
     */
    private boolean scrollInParagraf = false;

    /**
     * Characters added by the current task; doInBackground resets it before every request.
     */
    private long textCount;
    private final Handler mHandler = new Handler();

    long startQueryTime;

    private JavaScriptResponder javaScriptResponder;
    /**
     * Null means every loaded row is highlighted; otherwise only rows whose IDs are in the set are
     * highlighted.
     */
    private HashSet<Long> searchHightLightIDS=null;
    private boolean isFindAllAsyncStarted = false;

    private long lastLoadedID;

    /**
     * Every constructor ends in init, so each inflation path gets the clients, the script bridge
     * and the HTML factory.
     */
    public DocumentView(Context context) {
        super(context);
        init(context);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DocumentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * On API 16 and above, loads a wrapper class by name and calls its installFindListener with
     * this view. Any failure is only printed, and the view then works without that listener.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setCustomFindListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Object compatibilityWrapper = Class.forName("garant.ru.utils.FindListenerCompatibilityWrapper").newInstance();
                Method method = compatibilityWrapper.getClass().getMethod("installFindListener", DocumentView.class);
                method.invoke(compatibilityWrapper, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init(Context context) {
        Utils.LOG.d(getClass(), "init()");

        dbManager = DBManager.getInstance();
        setWebChromeClient(new ChromeCl());
        setWebViewClient(new ViewCl());
        // The picture listener drives changeScroll only up to API 18; newer versions use
        // onProgressChanged followed by invalidate.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setPictureListener(new PictureCL());
        }

        // Calls enableSlowWholeDocumentDraw through reflection on API 21 and above so the whole
        // page, not only the visible part, can be drawn. A failure is just printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Method method = this.getClass().getMethod("enableSlowWholeDocumentDraw");
                method.invoke(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setCustomFindListener();

        getSettings().setJavaScriptEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Page scripts reach JInteface through the name "android".
        addJavascriptInterface(new JInteface(this), "android");

        requestFocus(View.FOCUS_DOWN);


        // Paragraph IDs of every stored bookmark are passed to the HTML factory so it can mark
        // them in the generated page.
        ArrayList<BookmarkObject> books = dbManager.getBookmarksFromDB();
        HashSet<String> bookmarkParagrafs = new HashSet<String>();
        for (BookmarkObject bookmarkObject : books) {
            bookmarkParagrafs.add(bookmarkObject.paragraf);
        }

        // Stays 14 if the setting matches no case; SMALL, NORMAL and BIG take entries 0, 1 and 2
        // of the font_size resource array.
        int fontSize = 14;
        switch (SettingsManager.getInstance().getFontSize()) {
            case SMALL:
                fontSize = context.getResources().getIntArray(R.array.font_size)[0];
                break;
            case NORMAL:
                fontSize = context.getResources().getIntArray(R.array.font_size)[1];
                break;
            case BIG:
                fontSize = context.getResources().getIntArray(R.array.font_size)[2];
                break;
        }

        html = new HtmlDocFactory(fontSize, bookmarkParagrafs, context);
    }



    /**
     * A null state is ignored; otherwise the stored state becomes current and is reloaded with its
     * recorded rows.
     */
    public void onBackPressed(DocumentState doc) {
        if (doc != null) {
            mainDoc = doc;
            loadSelectedRoot(doc);
        }
    }

    /**
     * Builds cacheDocs once by following parentRowID up to 0, then returns the chain member whose
     * parent is needLevel. Example: chain 5 (parent 3), 3 (parent 1), 1 (parent 0) gives
     * getParentDoc(3) = 5, getParentDoc(1) = 3 and getParentDoc(7) = null, the last meaning node 7
     * is off the chain.
     */
    public DocumentState getParentDoc(long needLevel){
        if (cacheDocs.isEmpty()){
            DocumentState par = mainDoc;
            cacheDocs.add(par);
            while (par.parentRowID!=0){
                par = dbManager.getDocByKey(par.parentRowID);
                cacheDocs.add(par);
            }
        }
        for (DocumentState state : cacheDocs){
            if (state.parentRowID==needLevel)return state;
        }
        return null;
    }



    /**
     * Registers the row at the top or bottom of mainDoc's added list. The body is loaded and
     * appended only when that call returns true, so the page and the added list stay in step.
     */
    private void addText(DocumentState parent, boolean top){

        boolean loaded=false;
        if (top){
            loaded = mainDoc.addRowIDTop(parent.rowID);
        }else {
            loaded = mainDoc.addRowIDBottom(parent.rowID);
        }
        if (loaded){
            String text =  NativeLib.LoadDocumentBody(DBManager.DB_PATH, parent.rowID);
            // Matches are wrapped in HL spans, and a hidden span holding the marker "zzz" is added
            // for customFind to locate. The marker is left out of the previous-page load done on
            // the first show from the search list.
            if (needToHightlightText){
                if (searchHightLightIDS==null || searchHightLightIDS.contains(parent.rowID)) {

                    String hiddenText = "<span class=\"hidentext\">zzz</span>";

                    if(task != null && task.request.requestType == DBTaskRequest.REQUEST_TYPE.LOAD_PREV_PAGE && isFirstShowFromSearchList) {
                        hiddenText = "";
                    }

                    // If the native call returns null, the row keeps its unhighlighted text.
                    String highlightedText =  NativeLib.FtsQuickOffsets(DBManager.DB_PATH, highlightText, "<span class=\"HL\">", "</span>", hiddenText, "", parent.rowID);
                    if (highlightedText != null) text = highlightedText;
                }
            }
            // Blank text is neither added to the page nor counted toward the budget, but the row
            // stays recorded in mainDoc.
            if (StringUtils.isBlank(text)){
                Utils.LOG.w(getClass(), "no text for rorID: "+parent.rowID);
            } else {
                textCount += text.length();
                if (top){
                    html.addTop(text, parent.rowID);
                } else {
                    html.addBottom(text, parent.rowID);
                    Utils.LOG.d(getClass(), "ADD ROWID TO BOTTOM ->"+parent.rowID);
                }
                lastLoadedID = parent.rowID;
            }
        }
    }

    /**
     * The highlight text is compiled as a regular expression, and each "%" in insertTag is
     * replaced by it. Example: ("a cat", "cat", "<b>%</b>") gives "a <b>cat</b>".
     */
    public static String insertHightlightTag(String text, String highlightText, String insertTag){
        Pattern pat = Pattern.compile(highlightText, Pattern.CANON_EQ);
        Matcher mat = pat.matcher(text);
        String replacer = insertTag.replace("%",highlightText);
        return mat.replaceAll(replacer);
    }

    /**
     * Turns off highlighting and rebuilds the current document from its recorded rows.
     */
    public void disableHightlight() {
        needToHightlightText = false;
        loadSelectedRoot(mainDoc);
    }

    /**********************************************************************************************/
    private void treeDownLoad(){
        // Continues from the leaf after the last bottom-added row, or from mainDoc's first deepest
        // leaf when nothing is recorded. It then appends leaves in order until the budget is met
        // or the view is destroyed.
        DocumentState nextLeaf = null;
        int addedRowIdListSize = mainDoc.getAddedRowID().size();
        if(addedRowIdListSize > 0) {
            Long lastAddedKey = mainDoc.getAddedRowID().get(addedRowIdListSize - 1);
            DocumentState lastAdded = dbManager.getDocByKeyCached(lastAddedKey);
            nextLeaf = findNextLeaf(lastAdded);
        } else {
           nextLeaf = findFirstDeepestLeaf(mainDoc);
        }
        while (nextLeaf != null) {
            addText(nextLeaf, /*top*/false);
            nextLeaf = findNextLeaf(nextLeaf);
            if (textCount >= BUF_SIZE || destroyed){
                break;
            }
        }
        // The walk ran out of leaves, so the end of the document is now on the page and
        // scroll-driven next loads stop.
        if(nextLeaf == null) {
            mainDoc.loadedEnd=true;
            mainDoc.isDocumentEndLoaded = true;
         }
        dbManager.clearCache();
    }

    /**
     * Follows the first child at each level down. Example: A with children [B, C] and B with child
     * [D] gives D. A node with no children is returned unchanged.
     */
    private DocumentState findFirstDeepestLeaf(DocumentState doc) {
        DocumentState leaf = doc;

        List<DocumentState> childs = dbManager.loadChildByParentOnlyRowidCached(doc.rowID, new HashSet<Long>());

        for (List<DocumentState> nextLevel = childs;;) {
            if (nextLevel == null || nextLevel.size() <= 0) {
                break;
            }
            childs = nextLevel;
            nextLevel = dbManager.loadChildByParentOnlyRowidCached(nextLevel.get(0).rowID, new HashSet<Long>());
        }

        if(childs != null && childs.size() > 0) {
            leaf = childs.get(0);
        }

        return leaf;
    }

    /**
     * Returns the deepest first leaf of the next sibling. For a last child it recurses to the
     * parent's next leaf. Returns null at the top (no parent row) or when doc is not found among
     * its siblings by indexOf.
     */
    private DocumentState findNextLeaf(DocumentState doc) {
        DocumentState nextLeaf = null;

        DocumentState parent = dbManager.getDocByKeyCached(doc.parentRowID);

        if(parent == null) return null;

        List<DocumentState> childs = dbManager.loadChildByParentOnlyRowidCached(parent.rowID, new HashSet<Long>());
        if(childs == null || childs.size() <= 0) {
            return null;
        }

        int index = childs.indexOf(doc);
        if(index != -1) {
            if(index + 1 < childs.size()) {
                nextLeaf = findFirstDeepestLeaf(childs.get(index + 1));
            } else {
                DocumentState parentNextEntity = findNextLeaf(parent);
                if (parentNextEntity != null ) {
                    nextLeaf = findFirstDeepestLeaf(parentNextEntity);
                }
            }
        }

        return nextLeaf;
    }

    private void treeUPDownLoad(DocumentState root){
        // Walks upward from root's parent and prepends text found before the current position
        // until the top budget is met or the top-level node is reached.
        DocumentState parent = dbManager.getDocByKey(root.parentRowID);
        while (parent != null ) {
            // Children already on the page are excluded through the added-row set.
            List<DocumentState> childs = dbManager.loadChildByParentOnlyRowid(parent.rowID, mainDoc.getAddedRowIDSet());

            if(childs != null) {
                Iterator<DocumentState> iterator = childs.iterator();
                while (iterator.hasNext()) {
                    DocumentState ch = iterator.next();
                        /*
                        * Проверка childs на граничном уровне через getParentDoc(ch.parentRowID).
                        * */
                    DocumentState  chainParent =  getParentDoc(ch.parentRowID);
                    // A child whose parent is off the cached chain belongs to a subtree entered
                    // sideways. The filter stops there, so all of that subtree's children are
                    // kept.
                    if(chainParent == null) {
                        break;
                    }
                    // On the chain, only children ordered before the chain member are kept.
                    // Example: the chain member has index 2 under node 3, whose children have
                    // indices 0 to 3, so children 0 and 1 remain.
                    if (ch.index >= chainParent.index){
                        iterator.remove();
                    }
                }

                if(childs.isEmpty()) {
                    parent = dbManager.getDocByKey(parent.parentRowID);
                } else {
                    // Steps into the nearest preceding remaining sibling so its content is
                    // prepended next, working backward.
                    parent = dbManager.getDocByKey(childs.get(childs.size()-1).rowID);
                }
            } else {
                // No child list means this node's own body is prepended before the walk moves to
                // its parent.
                addText(parent, /*top*/true);
                // At the top-level node, its own title text goes on top and the walk returns with
                // the start of the document loaded.
                if (parent.parentRowID==0){
                    if (parent.text!=null){
                        html.addTop(parent.text, parent.rowID);
                        textCount += parent.text.length();
                        needToUpdateView = true;
                    }
                    mainDoc.loadedStart = true;
                    return;
                }
                parent = dbManager.getDocByKey(parent.parentRowID);
            }

            // Budget or destruction ends this load; loadedStart stays false so a later top-edge
            // scroll continues the walk.
            if (textCount>=BUF_SIZE_TOP || destroyed)return;
        }
        Utils.LOG.d(getClass(), ">>> parent == null;");
        mainDoc.loadedStart = true;
    }

    /**
     * Rebuilds the page from every recorded row in stored order, with no budget and no
     * highlighting.
     */
    private void loadAddedRowIDs(DocumentState root){
        for (Long doc:mainDoc.getAddedRowID()){
            DocumentState ch = dbManager.getDocByKey(doc);
            if (ch!=null){
                String text =  NativeLib.LoadDocumentBody(DBManager.DB_PATH, ch.rowID);
                html.addBottom(text, ch.rowID);
                lastLoadedID = ch.rowID;
            }
        }
    }

    /**
     * Both delayed handlers act only if state is still PREPARE_LOADING, so any state change during
     * the delay drops the request.
     */
    final Handler loadingPrev = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (state == STATE.PREPARE_LOADING){
                loadPrevPages();
            }
        }
    };
    final Handler loadingNext = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (state == STATE.PREPARE_LOADING){
                loadNextPages();
            }
        }
    };

    /**
     * Set for a first main load to ask for one previous-page load after the page is shown; cleared
     * when used or when a find is started.
     */
    private boolean loadPrevPageTask;

    /**
     * Returns at once during LOADING. When the start is already on the page it only returns to
     * VIEW; otherwise it starts a LOAD_PREV_PAGE task.
     */
    public void loadPrevPages() {
        if (state==STATE.LOADING){
            Utils.LOG.w(getClass(), "loadPrevPages return;");
            return;
        }

        needToFind = false;
        

        if (mainDoc.loadedStart){
            Utils.LOG.i(getClass(), "start document is loaded");
            state = STATE.VIEW;
        } else {
            // Saved before prepending so changeScroll can shift it by the added height.
            mainDoc.scroolY=getScrollY();
            Utils.LOG.d(getClass(), "onPreExecute getScrollY():" + getScrollY());
            changeState(STATE.LOADING);
            DBTaskRequest req = new DBTaskRequest(DBTaskRequest.REQUEST_TYPE.LOAD_PREV_PAGE);
            req.doc=mainDoc;
            task = new DBTask();
            task.execute(req);
            threadInfo("loadPrevPages");
        }
    }

    /**
     * Same gating as loadPrevPages, using loadedEnd and LOAD_NEXT_PAGE.
     */
    public void loadNextPages() {
        if (state==STATE.LOADING){
            Utils.LOG.w(getClass(), "loadNextPages return;");
            return;
        }

        needToFind = false;
        

        if (mainDoc.loadedEnd){
            Utils.LOG.w(getClass(), "doc is loaded");
            changeState(STATE.VIEW);
        } else {
            changeState(STATE.LOADING);
            DBTaskRequest req = new DBTaskRequest(DBTaskRequest.REQUEST_TYPE.LOAD_NEXT_PAGE);
            req.doc = mainDoc;
            task = new DBTask();
            task.execute(req);
            threadInfo("loadNextPages");
        }
    }

    /**
     * Reloads the document by key, then copies the caller's scroll, recorded rows and end flag. It
     * uses LOAD_MAIN when no rows are recorded and RESTORE_PREVIOUS_PAGE otherwise.
     */
    public void loadSelectedRoot(DocumentState selectedDoc) {

        changeState(STATE.LOADING);

        Utils.LOG.d(getClass(), "loadSelectedRoot " + selectedDoc.toString());
        mainDoc = dbManager.getDocByKey(selectedDoc.rowID);

        // A top-level document has nothing above it to load.
        if (mainDoc.parentRowID==0) mainDoc.loadedStart=true;

        mainDoc.scroolY = selectedDoc.scroolY;
        mainDoc.addAllIds(selectedDoc.getAddedRowID());
        mainDoc.isDocumentEndLoaded = selectedDoc.isDocumentEndLoaded;

        // highlightText reads searchObj, so it must run before the object is cleared; clearing
        // means only this call applies the pending search.
        if (DataManager.getInstance().searchObj!=null) {
            String query = DataManager.getInstance().searchObj.searchQuery;
            Utils.LOG.d(getClass(), "searchObj: " + query);

            highlightText(query);

            isFirstShowFromSearchList = DataManager.getInstance().searchObj.isFromSearchList;
            DataManager.getInstance().searchObj = null;
        }

        callback.changeTitle(DBManager.getInstance().getRootDoc(selectedDoc).title);

        scrollInParagraf=false;
        if (selectedDoc.bookmark!=null){
            mainDoc.bookmark=selectedDoc.bookmark;
            scrollInParagraf=true;
        }
        if (selectedDoc.recent!=null){
            mainDoc.recent =selectedDoc.recent;
            scrollInParagraf=true;
        }

        DBTaskRequest req;
        if (mainDoc.getAddedRowID().isEmpty()){
            req = new DBTaskRequest(DBTaskRequest.REQUEST_TYPE.LOAD_MAIN);
            // Before API 16 a previous-page load always follows the first display. Later versions
            // skip it for a search-list show, where the find step leads to loadPreviousPage
            // instead.
            if (!needToFind){
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    loadPrevPageTask =true;
                } else {
                    loadPrevPageTask = !isFirstShowFromSearchList;
                }
            } 
        } else {
            req = new DBTaskRequest(DBTaskRequest.REQUEST_TYPE.RESTORE_PREVIOUS_PAGE);
        }
        req.doc=mainDoc;
        task = new DBTask();
        task.execute(req);

        threadInfo("loadSelectedRoot");

        callback.onBookmarkScrolledOut(null);
    }

    /**
     * The request carries a bare state holding only the row ID, for which LOAD_MULTI fetches the
     * linked documents.
     */
    private void loadMulti(long id){
        DBTaskRequest req = new DBTaskRequest(DBTaskRequest.REQUEST_TYPE.LOAD_MULTI);
        DocumentState doc = new DocumentState();
        doc.rowID=id;
        req.doc=doc;
        task = new DBTask();
        task.execute(req);
    }



    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Scrolls caused by loading or position restoring must not start more loads.
        if(state == STATE.FINISH_LOADING || state == STATE.LOADING) {
            return;
        }
        if (state==STATE.VIEW) {
            int scY = getScrollY() + getHeight();
            // On API above 18 the limit is 10 px less, so the bottom is detected slightly early.
            // Example: content 3000 at scale 1 and height 800 gives maxY 2990, reached at scrollY
            // 2190.
            int maxY = (int) (getContentHeight() * getScale());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
                maxY = maxY - 10;
            }

            // A top load starts only when the stored position was above zero; it is then set to
            // zero, so staying at the top does not trigger again.
            if (getScrollY() <= 0 && mainDoc.scroolY > 0) {
                mainDoc.scroolY = getScrollY();
                state = STATE.PREPARE_LOADING;
                loadingPrev.sendEmptyMessageDelayed(0, 10);
            } else {
                mainDoc.scroolY = getScrollY();

                if (scY>=maxY && !mainDoc.isDocumentEndLoaded) {
                    state = STATE.PREPARE_LOADING;
                    loadingNext.sendEmptyMessageDelayed(0, 50);
                }
            }
            Utils.LOG.d(getClass(), "onScrollChanged mainDoc.scroolY was SET to:" + mainDoc.scroolY);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private void threadInfo(String from) {
        Utils.LOG.d(getClass(), from+" >>> "+ Thread.currentThread().getName()+" | "+ Thread.currentThread().getId());
    }



    /**
     * Single place where state changes are logged; some callers set the field directly to skip the
     * log.
     */
    public void changeState(STATE newState){
        Utils.LOG.d(getClass(), "change state from "+state +" to "+newState);
        state = newState;
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private final void customFind(boolean setEvent){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Utils.LOG.d(getClass(), "Start findAllAsync() with setEvent:" +setEvent);
            try {
                Method method = this.getClass().getMethod("findAllAsync", String.class);
                method.invoke(this, "zzz");
                loadPrevPageTask =false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (setEvent) {
                isFindAllAsyncStarted = true;
            }
        } else {
            Utils.LOG.d(getClass(), "Start findAll()");
            findAll("zzz");
        }

    }

    @SuppressLint("NewApi") private void changeScroll(){

        // Runs once per finished load: the switch to VIEW makes later invalidate or picture calls
        // return here.
        if (state == STATE.VIEW){
            Utils.LOG.w(getClass(), "changeScroll() return with state: " + state);
            return;
        }

        changeState(STATE.VIEW);

        if (task!=null && task.response!=null && task.response.request!=null && task.response.request.requestType == DBTaskRequest.REQUEST_TYPE.LOAD_PREV_PAGE){
            Utils.LOG.d(getClass(), "changeScroll() Detected  LOAD_PREV_PAGE task was executed mainDoc.scroolY:" + mainDoc.scroolY + "  oldContentH: "+oldContentH+"getContentHeight() * getScale()"+(getContentHeight() * getScale()));
            // Keeps the same text in view after a prepend by adding the height growth. Example:
            // old height 2000, new height 3500, saved scroll 0 gives 1500.
            mainDoc.scroolY = (int) (getContentHeight() * getScale() - oldContentH + mainDoc.scroolY);
            Utils.LOG.d(getClass(), "changeScroll() Detected  LOAD_PREV_PAGE task was executed NEW mainDoc.scroolY:" + mainDoc.scroolY);
        }



        Utils.LOG.d(getClass(), "getContentHeight():"+getContentHeight()+" getScale():"+getScale()+" getContentHeight() * getScale():"+getContentHeight() * getScale());
        // A saved position past the content is clamped to 10 px above the content end.
        if ((getContentHeight() * (getScale())) < mainDoc.scroolY){
            int scrollToY = (int) (getContentHeight() * getScale()) - 10;
            scrollTo(0,scrollToY);
            Utils.LOG.d(getClass(), "changeScroll() scrollTo getContentHeight - 10 ->  "+scrollToY);
        } else{
            scrollTo(0,mainDoc.scroolY);
            Utils.LOG.d(getClass(), "changeScroll() scrollTo mainDoc.scroolY ->  "+mainDoc.scroolY);
        }

        if (task!=null && task.response!=null && task.response.request!=null){
            boolean loadPreviousPage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                loadPreviousPage = (task.response.request.requestType == DBTaskRequest.REQUEST_TYPE.LOAD_PREV_PAGE || task.response.request.requestType == DBTaskRequest.REQUEST_TYPE.LOAD_MAIN);
            } else {
                loadPreviousPage = (task.response.request.requestType == DBTaskRequest.REQUEST_TYPE.LOAD_PREV_PAGE);
            }
			// On the first show from the search list, a finished previous-page load (or a main
			// load on API 16 and above) triggers a find for the marker once, on the next loop
			// pass.
			if(isFirstShowFromSearchList && loadPreviousPage) {
				isFirstShowFromSearchList = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						customFind(true);
					}
				});
			}
        }

        Utils.LOG.d(getClass(), "-needToFind "+needToFind);
        Utils.LOG.d(getClass(), "-loadPrevPageTask "+loadPrevPageTask);
        Utils.LOG.d(getClass(), "-scrollInParagraf "+scrollInParagraf);

        if (needToFind){
            customFind(true);
        }

        // The requested previous-page load runs only if the start is missing and no paragraph
        // positioning is pending; otherwise loading is reported finished and positioning is
        // attempted.
        if (loadPrevPageTask ){
            if (!mainDoc.loadedStart  && !scrollInParagraf){

                loadPrevPageTask = false;
                loadPrevPages();
            } else if (callback!=null){
                callback.onFinishLoading(null);
                scrollInParagraf();
            }
        } else if (!loadPrevPageTask && callback!=null){
                /*
                При открытии из поиска[с предлагаемой позицией]
                После загрузки документа нужно прокрутить по меткам
                */
                callback.onFinishLoading(null);
                scrollInParagraf();
        }
    }

    /**
     * Asks the page script for the offset of the bookmark paragraph, or of the recent one when
     * there is no bookmark. State stays LOADING until getElementOffsetAndroid answers and calls
     * changeScroll.
     */
    private void scrollInParagraf(){
        if (scrollInParagraf){
            changeState(STATE.LOADING);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mainDoc.bookmark!=null){
                        Utils.LOG.d(getClass(), ">>> bookmark javascript:getElementOffsetAndroid('" + mainDoc.bookmark.paragraf+"',"+mainDoc.bookmark.paragrafOffset + " )");
                        loadUrl("javascript:getElementOffsetAndroid('" + mainDoc.bookmark.paragraf+"',"+mainDoc.bookmark.paragrafOffset + " )");
                    } else if (mainDoc.recent !=null){
                        Utils.LOG.d(getClass(), ">>> recent javascript:getElementOffsetAndroid('" + mainDoc.recent.paragraf+"',"+mainDoc.recent.paragrafOffset + " )");
                        loadUrl("javascript:getElementOffsetAndroid('" + mainDoc.recent.paragraf+"',"+mainDoc.recent.paragrafOffset + " )");
                    }
                }
            });
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // On API 18 and below, onNewPicture does this job instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) return;
        int currentContentHeight = (int) (getContentHeight() * (getScale()));
        Utils.LOG.d(getClass(), "invalidate currentContentHeight: "+ currentContentHeight + "oldContentH:"+oldContentH);

        // changeScroll runs only in FINISH_LOADING, and only when the content grew, a find is
        // pending on non-empty content, or a previous-page load added no text.
        if ((currentContentHeight > oldContentH) || (needToFind && currentContentHeight > 0) || (task != null && task.response != null && task.response.request != null && task.response.request.requestType == DBTaskRequest.REQUEST_TYPE.LOAD_PREV_PAGE && textCount==0)){
            if (state != STATE.FINISH_LOADING){
                Utils.LOG.w(getClass(), "invalidate state != STATE.FINISH_LOADING "+ state);
            } else {
                changeScroll();
            }
        }else{
            Utils.LOG.w(getClass(), "invalidate !(currentContentHeight >= oldContentH) ");
        }
    }

    /**
     * Acts only after customFind(true) has started an async find; it then either schedules the
     * previous-page load after 100 ms or finishes and positions at the paragraph.
     */
    public void loadPreviousPage() {

        if(isFindAllAsyncStarted) {
            isFindAllAsyncStarted = false;

            if (!mainDoc.loadedStart && !scrollInParagraf) {
                loadPrevPageTask = false;
                changeState(STATE.PREPARE_LOADING);
                loadingPrev.sendEmptyMessageDelayed(0, 100);
            } else if (callback != null) {
                callback.onFinishLoading(null);
                scrollInParagraf();
            }
        }
    }

    /**
     * Splits at the first separator and drops one character after it. Example: ("12:345", ":")
     * gives ["12", "345"]; without a separator it returns null.
     */
    public static String[] parseUrlData(String data, String separator){
        int index = data.indexOf(separator);
        if (index == -1){
            Utils.LOG.w(DocumentView.class, "index == -1 for "+data);
            return null;
        }
        String first=data.substring(0, index);
        String last=data.substring(index+1);

        Utils.LOG.d(DocumentView.class, first+" x "+last);
        return new String[]{first,last};
    }

    /**
     * Needs at least two elements. Example: ["12", "345"] gives EXTERNAL_DOC_URL +
     * "/document?id=12&sub=345".
     */
    public static String getExternalUrl(String[] data){
        return Const.EXTERNAL_DOC_URL +"/document?id="+data[0]+"&sub="+data[1];
    }

    /**********************************************************************************************/

    class ViewCl extends WebViewClient{

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Utils.LOG.d(getClass(), "onReceivedError errorCode["+errorCode+"] description["+description+"]");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Utils.LOG.d(getClass(), "+++ onPageStarted "+getContentHeight());

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Utils.LOG.d(getClass(), "+++ onPageFinished "+getContentHeight());
            // invalidate and onNewPicture wait for this state before restoring the scroll.
            changeState(STATE.FINISH_LOADING);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Utils.LOG.d(getClass(),"shouldOverrideUrlLoading "+state);
            if (state!=STATE.VIEW){
                Utils.LOG.w(getClass(), "return; state != VIEW " +state);
                return true;
            }

            if (url.startsWith("multi://")){
                String[] rez = parseUrlData(url.replace("multi://", ""), ":");
                if (rez!=null) {
                    // The part after ":" is the row ID, with 0 when it does not parse.
                    long id = StringUtils.stringToLong(rez[1], 0L);
                    loadMulti(id);
                }
            }else if (url.startsWith("external://")){
                String[] rez = parseUrlData(url.replace("external://", ""), ":");
                if (callback != null && rez!=null) {
                    callback.goToUrl(getExternalUrl(rez));
                }
            } else if (url.startsWith("entity://")){
                String[] rez = parseUrlData(url.replace("entity://", ""), ":");
                if (rez!=null) {
                    DocumentState doc = new DocumentState();
                    // An unparsable ID becomes -1. The callback gets a copy of the current state
                    // as the history entry to return to.
                    doc.rowID = Utils.stringToLong(rez[1], -1L);
                    if (callback!=null) callback.addHistory(mainDoc.clone(), doc);
                }
            } else if (callback != null) {
                // Any other URL is handed to the browser, as external links are, so the page with
                // its script bridge never navigates away.
                callback.goToUrl(url);
            }
            return true;
        }
    }
    /**********************************************************************************************/

    class ChromeCl extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Utils.LOG.d(getClass(), "DocumentView: onProgressChanged "+newProgress);
            // On API above 18, full progress forces FINISH_LOADING and posts invalidate 100 ms
            // later, so its height check runs once the page has completed.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
                if (newProgress>=100){
                    if (state != STATE.FINISH_LOADING) Utils.LOG.w(getClass(), "DocumentView: state != FINISH_LOADING "+state);
                    changeState(STATE.FINISH_LOADING);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    }, 100);
                }
            }
        }

    }
    /**********************************************************************************************/

    class PictureCL implements PictureListener {
        //DEPRECATED
        @Override
        public void onNewPicture(WebView view, Picture picture) {
            // Legacy path for API 18 and below: changeScroll runs only when the content has not
            // shrunk since the load began and the page has finished.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
                int currentContentHeight = (int) (getContentHeight() * (getScale()));
                if(currentContentHeight >= oldContentH){
                    int contentHeight = getContentHeight();
                    Utils.LOG.d(getClass(), "onNewPicture getContentHeight: " + contentHeight);

                    if (state == STATE.FINISH_LOADING){
                         changeScroll();
                    } else {
                        Utils.LOG.w(getClass(), "onNewPicture state != STATE.FINISH_LOADING "+state);
                    }
                } else {
                    Utils.LOG.w(getClass(), "onNewPicture !(currentContentHeight >= oldContentH) ");
                }
            }
        }

    }
    /*********************************************************************************************/

    class JInteface{
        /**
         * Script bridge. Its methods run off the UI thread, so callback and view work is posted to
         * the main handler or the view.
         */
        public JInteface(WebView appView) {
        }

        @JavascriptInterface
        public void onShowBookmark(final String paragraf){
            Utils.LOG.d(getClass(), ":::onShowBookmark::: "+paragraf);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both bookmark events reach the callback on the UI thread.
                    callback.onBookmarkScrolledIn(paragraf);
                }
            });
        }

        @JavascriptInterface
        public void onHideBookmark(final String paragraf){
            Utils.LOG.d(getClass(), ":::onHideBookmark::: "+paragraf);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onBookmarkScrolledOut(paragraf);
                }
            });
        }

        @JavascriptInterface
        public void traverseDOMTreeAndroid(String echo){
            Utils.LOG.d(getClass(), ":::traverseDOMTreeAndroid::: "+echo);

            if (javaScriptResponder!=null) {
                String part1;
                String part2;
                int commaIndex = echo.indexOf(",");
                if (commaIndex!=-1){
                    part1= echo.substring(0, commaIndex);
                    part2= echo.substring(commaIndex+1, echo.length());
                    String[] idParts = parseUrlData(part1, "_");
                    if (idParts!=null) {
                        javaScriptResponder.saveDoc(Utils.stringToLong(idParts[1], 0L), part1, part2);
                    }
                }
            }
            changeState(STATE.VIEW);
        }

        @JavascriptInterface
        public void getElementOffsetAndroid(long scrollY){
            Utils.LOG.d(JInteface.class, "<<< javascript:getElementOffsetAndroid( " + scrollY +" )");

            scrollInParagraf = false;
            post(new Runnable() {
                @Override
                public void run() {
                    mainDoc.scroolY = (int) (scrollY * getScale());
                    changeScroll();

                }
            });
        }
    }
    /***********************************************************************************************/

    public class DBTask extends AsyncTask<DBTaskRequest,Integer,DBTaskResponse> {
        /**
         * Set in onPostExecute and read later by changeScroll and invalidate to learn which
         * request last finished.
         */
        public DBTaskResponse response;
        public DBTaskRequest request;

        @Override
        protected void onPreExecute() {
            // Height before this load, the base for the prepend shift and the growth checks.
            oldContentH = getContentHeight() * (getScale());

            if (callback!=null) callback.onStartLoading();
        }

        @Override
        protected DBTaskResponse doInBackground(DBTaskRequest... params) {

            // Every branch returns, so only the first request is handled; each execute call here
            // passes one.
            try {

                for (int i = 0; i < params.length; i++) {
                    DBTaskRequest req = params[i];
                    DBTaskResponse resp = new DBTaskResponse(req);
                    request = req;

                    textCount = 0;
                    Utils.LOG.d(getClass(), "...start TASK "+ req.requestType);
                    switch (req.requestType) {
                        // Starts a fresh page and chain. oldContentH is zeroed so any content
                        // height counts as growth in invalidate.
                        case LOAD_MAIN: {
                            needToUpdateView = true;
                            oldContentH =0;

                            html.initPage();
                            cacheDocs.clear();
                            treeDownLoad();
                            return resp;
                        }
                        case LOAD_NEXT_PAGE:{
                            needToUpdateView = true;
                            startQuery();
                            treeDownLoad();
                            finishQuery();
                            return resp;
                        }
                        case RESTORE_PREVIOUS_PAGE:{
                            needToUpdateView = true;
                            oldContentH =0;

                            html.initPage();
                            cacheDocs.clear();

                            loadAddedRowIDs(req.doc);

                            return resp;
                        }
                        case LOAD_PREV_PAGE:{
                            needToUpdateView = true;
                            treeUPDownLoad(req.doc);
                            return resp;
                        }

                        case LOAD_MULTI:{
                            List<DocumentState> docs = dbManager.getMultiLinks(req.doc.rowID);
                            for (DocumentState dd: docs){
                                if (dd.rowID!=0) {
                                    dbManager.getDocByKey(dd.rowID);
                                }
                            }
                            needToUpdateView = false;
                            resp.docs = docs;
                            return resp;
                        }

                        default:
                            return resp;
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(DBTaskResponse result) {
            Utils.LOG.d(getClass(), "onPostExecute Start" );
            // callback is used without a null check here, so it must be set before any load.
            if (result==null){
                callback.onFinishLoading("onPostExecute result is null");
            } else {
                response = result;
                Utils.LOG.d(getClass(), "onPostExecute needToUpdateView: " +  needToUpdateView);
                if (needToUpdateView) {
                    threadInfo("onPostExecute");
                    String fullHtml = html.getHtml();
                    Utils.LOG.d(getClass(), "DOCLOAD: FullHTML size ->"+fullHtml.length());
                    // The whole page is reloaded with the assets folder as base, so relative links
                    // in the generated HTML resolve to bundled files.
                    loadDataWithBaseURL("file:///android_asset/",fullHtml, "text/html", "UTF-8",null);
                } else if (result.request.requestType == DBTaskRequest.REQUEST_TYPE.LOAD_MULTI){
                    callback.showMultiUrl(result.docs);
                    callback.onFinishLoading(null);
                }
                needToUpdateView =false;
                Utils.LOG.d(getClass(), "onPostExecute end");
            }
        }
    }//AsyncTusk

    /***********************************************************************************************/

    public interface JavaScriptResponder{
        /**
         * Receives one paragraph reported by the page traversal: its row ID, element key and text.
         */
        void saveDoc(long rowID, String key, String text);
    }
    /***********************************************************************************************/

    public void getDocFromView(JavaScriptResponder responder) {
        // State stays LOADING until traverseDOMTreeAndroid answers. The scroll is divided by scale
        // to give the page position the script starts from.
        changeState(STATE.LOADING);
        javaScriptResponder = responder;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int scroll = (int) (getScrollY() / getScale());
                Utils.LOG.d(getClass(), ">>> javascript:traverseDOMTreeAndroid('root'," + scroll + ",0 )");
                loadUrl("javascript:traverseDOMTreeAndroid('root'," + scroll + ",0 )");
            }
        });
    }

    /***********************************************************************************************/

    public void setCallback(DocViewCallback callback) {
        this.callback = callback;
    }

    private void startQuery(){
        // Only LOAD_NEXT_PAGE is timed, and the result is only logged.
        startQueryTime=System.currentTimeMillis();
    }
    private void finishQuery(){
        Utils.LOG.d(getClass(), "-- time: "+(System.currentTimeMillis() - startQueryTime) + " ms");
    }

    public DocumentState getRootDoc() {
        return  mainDoc;
    }

    public void addNewBookmark(final String paragraf) {
        // The factory records the bookmark for later rebuilds, and the script call adds its
        // listener to the page already shown.
        html.addBookmark(paragraf);
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:addBookmarkListener('" + paragraf+"')");
            }
        });
    }

    public void updateBookmarks(ArrayList<BookmarkObject> list) {
        // Only affects HTML built after this call; the current page is not reloaded.
        html.addAllBookmarks(list);
    }

    public void onDestroy() {
        // A task is cancelled only while RUNNING. The destroyed flag also stops tree walks that
        // check it mid-load.
        changeState(STATE.INIT);
        if(task != null) {
            if(task.getStatus()  == AsyncTask.Status.RUNNING) {
                Utils.LOG.i(getClass(), "onDestroy cancel task...");
                task.cancel(true);
                task = null;
            }
        }
        destroyed = true;
    }

    public long getLastLoadedID() {
        return lastLoadedID;
    }

    /***********************************************************************************************/
    private String highlightText;
    /**
     * Must be called while DataManager's searchObj is non-null. A search not opened from the
     * search list also schedules a find after loading.
     */
    private void highlightText(String searchQuery){
        needToHightlightText=true;
        highlightText = searchQuery.trim();
        if (!DataManager.getInstance().searchObj.isFromSearchList){
            needToFind = true;
        }
    }
    /***********************************************************************************************/

    public STATE getState() {
        return state;
    }

    /**
     * Null restores highlighting on every loaded row.
     */
    public void setSearchHightLightIDS(HashSet<Long> searchHightLightIDS) {
        this.searchHightLightIDS = searchHightLightIDS;
    }
}
