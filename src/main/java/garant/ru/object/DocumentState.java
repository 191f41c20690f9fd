/*
 * Document node used both as a tree item for the multi-level expandable list and as a viewer
 * state. Tree nodes link through a children list and parentObject, and addChild sets each child's
 * indentation one deeper than its parent. The state side keeps an ordered list of added row ids,
 * filled at the top or bottom without duplicates, which DocumentHistory and BookmarkObject
 * serialize and restore.
 */
package garant.ru.object;

import android.graphics.Bitmap;

import com.ixdanor.software.multilevelexpindlistview.MultiLevelExpIndListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentState implements MultiLevelExpIndListAdapter.ExpIndData {

    public DocumentState parentObject = null; // нужно для дерева

    public boolean loadedStart = false;
    public boolean loadedEnd = false;

    /**
     * Row ids added to this state in display order; addRowIDTop and addRowIDBottom refuse
     * duplicates, addAllIds does not check.
     */
    private List<Long> addedRowID = new ArrayList<Long>();

    public boolean isDocumentEndLoaded = false;
    public int scroolY;

    public long parentRowID;
    public long rowID;

    public String title;
    public String historyBtnText;
    public String shortDescription;
    /**
     * Bit flags; DocumentHistory tests the 4 bit to choose where a title comes from.
     */
    public int zFormat;
    public long zCreationDate;
    public long zChangeDate;
    public int zNodeType;
    public String text;

    public int index;
    public boolean hasText;
    public boolean haveChildren = false;
    public String externalUrl;
    public boolean hasExternal = false;
    public long lastRowID;
    public String bitmapPath;
    public Bitmap normalBitmap;

    // for history
    public BookmarkObject bookmark = null;
    public RecentObject recent = null;

    public DocumentState() {
        mChildren = new ArrayList<DocumentState>();
        setIndentation(0);
    }

    public DocumentState(long rowID) {
        this.rowID = rowID;
        mChildren = new ArrayList<DocumentState>();
        setIndentation(0);
    }

    public List<? extends MultiLevelExpIndListAdapter.ExpIndData> getChildren() {
        return mChildren;
    }

    private List<DocumentState> mChildren;

    public boolean isGroup() {
        return mIsGroup;
    }

    public void setIsGroup(boolean value) {
        mIsGroup = value;
    }

    public void setGroupSize(int groupSize) {
        this.mGroupSize = groupSize;
    }

    public int getGroupSize() {
        return this.mGroupSize;
    }

    /**
     * The child's depth is fixed from this node's depth at the time of the call and not
     * recalculated later, e.g. root 0, child 1, grandchild 2.
     */
    public void addChild(DocumentState child) {
        mChildren.add(child);

        child.setIndentation(getIndentation() + 1);
    }

    public int getIndentation() {
        return mIndentation;
    }

    private void setIndentation(int indentation) {
        mIndentation = indentation;
    }

    private int mIndentation;
    private boolean mIsGroup;

    private int mGroupSize;

    /**
     * Rejects an id already present and returns false; otherwise inserts at index 0 and records it
     * as lastRowID. The unboxed Long is compared with the long id by value.
     */
    public boolean addRowIDTop(long id) {
        for (Long r : addedRowID) {
            if (r == id) {
                return false;
            }
        }
        lastRowID = id;
        addedRowID.add(0, id);
        return true;
    }

    /**
     * Same duplicate check as addRowIDTop, but appends; with [3, 4], adding 4 returns false and
     * adding 5 gives [3, 4, 5].
     */
    public boolean addRowIDBottom(long id) {
        for (Long r : addedRowID) {
            if (r == id) {
                return false;
            }
        }
        lastRowID = id;
        return addedRowID.add(id);
    }

    /**
     * Drops the large strings; the added ids and children are kept.
     */
    public void dispose() {
        this.shortDescription = null;
        this.title = null;
        this.text = null;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof DocumentState ? ((DocumentState) o).rowID == this.rowID : false;
    }

    /**
     * Returns the live list, so changes by callers affect this state.
     */
    public List<Long> getAddedRowID() {
        return addedRowID;
    }

    @Override
    public DocumentState clone() {
        DocumentState doc = new DocumentState();
        if (!this.addedRowID.isEmpty()) {
            doc.addedRowID.addAll(this.addedRowID);
        }
        doc.isDocumentEndLoaded = this.isDocumentEndLoaded;
        doc.bitmapPath = this.bitmapPath;
        doc.normalBitmap = this.normalBitmap;
        doc.hasText = this.hasText;
        doc.index = this.index;
        doc.lastRowID = this.lastRowID;
        doc.parentRowID = this.parentRowID;
        doc.parentObject = this.parentObject;
        doc.rowID = this.rowID;
        doc.scroolY = this.scroolY;
        doc.shortDescription = this.shortDescription;
        doc.text = this.text;
        doc.title = this.title;
        doc.zChangeDate = this.zChangeDate;
        doc.zCreationDate = this.zCreationDate;
        doc.zFormat = this.zFormat;
        doc.zNodeType = this.zNodeType;
        return doc;
    }

    /**
     * Returns a new set, so the caller's changes don't touch the ordered list.
     */
    public Set<Long> getAddedRowIDSet() {
        return new HashSet<Long>(addedRowID);
    }

    public String toStringShort() {
        StringBuilder buf = new StringBuilder();
        buf.append("rowID[").append(this.rowID);
        buf.append("] parent[").append(this.parentRowID);
        buf.append("] title[").append(this.title);
        buf.append("]");
        return buf.toString();
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("rowID[").append(this.rowID);
        buf.append("] parent[").append(this.parentRowID);
        buf.append("] title[").append(this.title);
        buf.append("] shortDesc[").append(this.shortDescription);
        buf.append("] text[").append(this.text);
        buf.append("] hasText[").append(this.hasText);
        buf.append("] zIndex[").append(this.index);
        buf.append("] zCreationDate[").append(this.zCreationDate);
        buf.append("] zChangeDate[").append(this.zChangeDate);
        buf.append("] zNodeType[").append(this.zNodeType);
        buf.append("] zFormat[").append(this.zFormat);
        buf.append("] scrollY[").append(this.scroolY);
        buf.append("] externalUrl[").append(this.externalUrl);
        buf.append("] addedRowID[").append(this.addedRowID);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Drops loaded text and the added ids but keeps rowID, title and tree links.
     */
    public void clear() {
        this.text = null;
        this.hasText = false;
        if (addedRowID != null) {
            addedRowID.clear();
        }
    }

    /**
     * Appends without the duplicate check of the add methods.
     */
    public void addAllIds(List<Long> allIds) {
        addedRowID.addAll(allIds);
    }

}
