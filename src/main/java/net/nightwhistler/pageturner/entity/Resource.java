/*
 * Loads a document tree from the database and renders it as HTML in chunks around an entry
 * document. Initialize fetches the main DocumentState by numeric key and creates an
 * HtmlDocFactory. getText then fills the factory around the entry point, appends following leaves,
 * or prepends preceding ones. Downward loading walks leaves in order via findNextLeaf and
 * findFirstDeepestLeaf, while upward loading climbs through ancestors. addText adds text only when
 * mainDoc accepts the row ID, and textCount, reset at the start of each pass, measures what that
 * pass added.
 */
package net.nightwhistler.pageturner.entity;

import android.os.Build;

import garant.ru.GarantActivity;
import garant.ru.NativeLib;
import garant.ru.manager.DBManager;
import garant.ru.object.DocumentState;
import garant.ru.object.SearchObject;
import garant.ru.web.HtmlDocFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.nightwhistler.pageturner.view.bookview.ReadDirection;

import utils.reznic.net.StringUtils;
import utils.reznic.net.Utils;

public class Resource {

	private DocumentState mainDoc = null;
	private HtmlDocFactory html;
	/**
	 * Set true only at the end of Initialize; it stays false for the no-arg constructor or an
	 * empty id.
	 */
	private boolean isInitialiazed = false;
	/**
	 * Characters added by the current tree pass, compared against the requested count to stop
	 * loading.
	 */
	private long textCount;

	private boolean beginNotReached = true;
	private boolean endNotReached = true;
	/**
	 * Chain from mainDoc up to the root, filled on the first getParentDoc call and not rebuilt
	 * afterwards.
	 */
	ArrayList<DocumentState> cacheDocs = new ArrayList<DocumentState>();

	private DBManager dbManager;
	private long lastLoadedID;
	/**
	 * Chunk size of 5120 characters; getText requests it as is during a search and 7680 (5120 +
	 * 2560) otherwise.
	 */
	public static final int BUF_SIZE = 4096 + 1024;

	public Resource() {

	}

	/**
	 * An empty id skips Initialize, so mainDoc and html stay null and getText cannot be used.
	 */
	public Resource(String id) {
		if (id.length() != 0)
			Initialize(id);
	}

	/**
	 * Only key is used; size and href are ignored.
	 */
	public Resource(String key, int size, String href) {
		if (key.length() != 0)
			Initialize(key);

	}

	private void Initialize(String id) {
		dbManager = DBManager.getInstance();
		// The id must parse as a long, otherwise parseLong throws NumberFormatException.
		mainDoc = dbManager.getDocByKey(Long.parseLong(id));
		// A parentRowID of 0 marks a root, so nothing can precede it.
		if (mainDoc.parentRowID == 0)
			mainDoc.loadedStart = true;
		mainDoc.scroolY = 0;
		html = new HtmlDocFactory(16, null, null);
		isInitialiazed = true;
	}

	public String getTitle() {
		return null;
	}

	public String getHref() {
		return (mainDoc == null) ? null : String.valueOf(mainDoc.rowID);
	}

	public int getSize() {
		return 0;
	}

	public boolean isInitialized() {
		return isInitialiazed;
	}

	public String getOriginalHref() {
		return null;
	}

	public void close() {

	}

	public boolean isBeginNotReached() {
		return beginNotReached;
	}

	public boolean isEndNotReached() {
		return endNotReached;
	}

	public String getText(ReadDirection.DIRECTION direction, SearchObject param) {

		html.initPage();
		int loadtextSize = (param != null) ? BUF_SIZE : BUF_SIZE + (BUF_SIZE / 2);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			loadtextSize = (param != null) ? BUF_SIZE : BUF_SIZE + (BUF_SIZE / 2);
		}
		// NONE clears mainDoc and reloads around the entry point; END and BEGIN extend one side
		// and update that side's flag from the loader's result.
		if (direction == ReadDirection.DIRECTION.NONE) {
			mainDoc.clear();
			downloadAroudEntryPoint(loadtextSize, param);
		} else if (direction == ReadDirection.DIRECTION.END) {
			endNotReached = treeDownLoad(loadtextSize, param);
		} else if (direction == ReadDirection.DIRECTION.BEGIN) {
			beginNotReached = treeUPDownLoad(loadtextSize, param);
		}
		return html.getHtml();
	}

	public String getText() {
		return getText(ReadDirection.DIRECTION.NONE, null);
	}

	public String getCss(String fileAdr, GarantActivity act) {
		String result = null;
		try {
			InputStream stream = act.getAssets().open(fileAdr);
			// The buffer is sized by available(), and the bytes are decoded with the platform
			// default charset; an IOException yields null.
			byte[] bt = new byte[stream.available()];
			stream.read(bt);
			stream.close();
			result = new String(bt);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Records doc's row ID at the top or bottom of mainDoc first, and loads text only when that
	 * record is accepted.
	 */
	private void addText(DocumentState doc, boolean isTop, SearchObject param) {
		boolean isAdd = true;
		if (isTop) {
			isAdd = mainDoc.addRowIDTop(doc.rowID);
		} else {
			isAdd = mainDoc.addRowIDBottom(doc.rowID);
		}
		if (isAdd) {
			String docText = "";			
			// A null ids set lets every document match; a highlighted body is requested only with
			// a non-empty query.
			boolean contentMatch = (param != null)
					&& (param.ids == null || param.ids.contains(doc.rowID))
					&& (param.obj != null)
					&& param.obj.searchQuery != null
					&& param.obj.searchQuery.length() > 0;
			if (contentMatch) {
				docText = NativeLib
						.FtsQuickOffsets(DBManager.DB_PATH, param.obj.searchQuery,"<span class=\"HL\">",	"</span>",	"","",	doc.rowID);
				// When no highlighted text comes back, the plain body is loaded instead.
				if (docText == null) {
					docText = NativeLib.LoadDocumentBody(DBManager.DB_PATH,doc.rowID);
				}
			} else {
				docText = NativeLib.LoadDocumentBody(DBManager.DB_PATH,doc.rowID);
			}

			// Blank text is logged and skipped, but its row ID has already been recorded in
			// mainDoc.
			if (!StringUtils.isBlank(docText)) {
				textCount = textCount + docText.length();
				if (isTop)
					html.addTop(docText, doc.rowID);
				else {
					html.addBottom(docText, doc.rowID);
					Utils.LOG.d(getClass(), "ADD ROWID TO BOTTOM ->" + doc.rowID);
				}
				lastLoadedID = doc.rowID;
			} else {
				Utils.LOG.w(this.getClass(), "no text for rorID: " + doc.rowID);
			}
		}

	}

	// Loads text downwards first, then upwards, until reqCount characters are loaded or both ends are reached.
	private void downloadAroudEntryPoint(int reqCount, SearchObject param) {
		beginNotReached = true;
		endNotReached = true;
		boolean firstDownlaod = true;
		// The first downward pass asks for half: 3840 of 7680. If it returns 3000, remainder
		// becomes 4680 for the upward pass.
		long remainder = reqCount / 2;
		long totalLoaded = 0;

		do {
			if (endNotReached) {
				endNotReached = treeDownLoad(remainder, param);
				// textCount holds only the latest pass's characters, so it is added to the running
				// total.
				totalLoaded = totalLoaded + textCount;
				if (reqCount > totalLoaded) {
					remainder = reqCount - totalLoaded;
					firstDownlaod = false;
				} else {
					// If the very first downward pass already meets the request, the loop does not
					// stop and still runs one upward pass with the original half.
					if (!firstDownlaod)
						break;
				}
			}
			if (beginNotReached) {
				beginNotReached = treeUPDownLoad(remainder, param);
				totalLoaded = totalLoaded + textCount;
				if (reqCount > totalLoaded) {
					remainder = reqCount - totalLoaded;
				} else {
					break;
				}
			}
		} while (totalLoaded < reqCount && (beginNotReached || endNotReached));

	}

	/**
	 * Appends leaves after the last recorded row ID, or from mainDoc's first deepest leaf when
	 * none is recorded, until reqCount characters are added. It returns true when it stopped early
	 * with a leaf still pending, and false after running out of leaves, when it marks mainDoc's
	 * end as loaded.
	 */
	private boolean treeDownLoad(long reqCount, SearchObject param) {
		boolean result = false;
		textCount = 0;

		DocumentState currentDocument = null;

		int size = mainDoc.getAddedRowID().size();

		if (size > 0) {
			Long key = (Long) mainDoc.getAddedRowID().get(size - 1);
			DocumentState byKeyCached = dbManager.getDocByKeyCached(key);
			currentDocument = findNextLeaf(byKeyCached);
		} else {
			DocumentState firstDeepestLeaf = findFirstDeepestLeaf(mainDoc);
			currentDocument = firstDeepestLeaf;
		}

		while (currentDocument != null) {
			addText(currentDocument, false, param);
			currentDocument = findNextLeaf(currentDocument);
			if (textCount >= reqCount)
				break;
		}

		// currentDocument is null only when findNextLeaf ran out of leaves, not when the size
		// limit broke the loop.
		if (currentDocument == null) {
			mainDoc.loadedEnd = true;
			mainDoc.isDocumentEndLoaded = true;
		} else {
			dbManager.clearCache();
			result = true;
		}
		return result;
	}

	/**
	 * Climbs from mainDoc's parent and prepends text that comes before the current branch. It
	 * returns true when reqCount is met or a root's text is added, and false when an ancestor
	 * lookup returns null, in which case mainDoc's start is marked loaded.
	 */
	private boolean treeUPDownLoad(long reqCount, SearchObject param) {
		boolean result = false;
		textCount = 0;

		DocumentState parent = dbManager.getDocByKey(mainDoc.parentRowID);

		while (parent != null) {
			List<DocumentState> child = dbManager.loadChildByParentOnlyRowid(parent.rowID, mainDoc.getAddedRowIDSet());
			if (child != null) {

				Iterator<DocumentState> iterator = child.iterator();
				while (iterator.hasNext()) {
					DocumentState next = iterator.next();
					DocumentState parentDoc = getParentDoc(next.parentRowID);
					// Compares each child with the chain entry under the same parent; without such
					// an entry, filtering stops and the remaining children are kept.
					if (parentDoc == null)
						break;
					// Drops children at or after the current branch, keeping only earlier
					// siblings.
					if (next.index >= parentDoc.index)
						iterator.remove();
				}

				if (child.isEmpty()) {
					parent = dbManager.getDocByKey(parent.parentRowID);
				} else {
					// Descends into the last kept child, the nearest one before the branch, so
					// text is prepended in reverse reading order.
					parent = dbManager.getDocByKey(child.get(child.size() - 1).rowID);
				}

			} else {
				// When the lookup returns null, the node's own text is prepended; at a root its
				// text field is also added.
				addText(parent, true, param);

				if (parent.parentRowID == 0) {
					if (parent.text != null) {
						html.addTop(parent.text, parent.rowID);
						textCount = textCount + parent.text.length();
					}
					result = true;
					break;
				}
				parent = dbManager.getDocByKey(parent.parentRowID);
			}
			if (textCount >= reqCount) {
				result = true;
				break;
			}
		}
		if (parent == null) {
			Utils.LOG.d(getClass(), ">>> parent == null;");
			mainDoc.loadedStart = true;
			result = false;
		}

		return result;
	}

	/**
	 * Returns the chain entry whose parent is row level. For the chain mainDoc (parent 7), 7
	 * (parent 3), 3 (parent 0), level 3 gives row 7.
	 */
	public DocumentState getParentDoc(final long level) {

		if (cacheDocs.isEmpty()) {
			DocumentState par = mainDoc;
			cacheDocs.add(par);
			while (par.parentRowID != 0) {
				par = dbManager.getDocByKey(par.parentRowID);
				cacheDocs.add(par);
			}
		}

		for (DocumentState current : cacheDocs) {
			if (current.parentRowID == level)
				return current;
		}

		return null;
	}

	/**
	 * Returns the next leaf in depth-first order: the next sibling's first deepest leaf, or else
	 * the leaf after the parent, found by recursion. It returns null at a root or when current is
	 * not among its parent's children.
	 */
	private DocumentState findNextLeaf(DocumentState current) {
		DocumentState result = null;
		DocumentState parent = dbManager.getDocByKeyCached(current.parentRowID);
		if (parent != null) {
			List<DocumentState> childs = dbManager.loadChildByParentOnlyRowidCached(parent.rowID, new HashSet<Long>());
			if (childs != null && childs.size() > 0) {
				int index = childs.indexOf(current);
				if (index != -1) {
					if (index + 1 < childs.size()) {
						result = findFirstDeepestLeaf(childs.get(index + 1));
					} else {
						DocumentState docEntity = findNextLeaf(parent);
						if (docEntity != null) {
							result = findFirstDeepestLeaf(docEntity);
						}
					}
				}
			}
		}
		return result;

	}

	/**
	 * Follows first children down until none remain; a node without children is returned itself.
	 */
	private static DocumentState findFirstDeepestLeaf(DocumentState entity) {
		DocumentState result = entity;
		List<DocumentState> childs = DBManager.getInstance().loadChildByParentOnlyRowidCached(entity.rowID,
				new HashSet<Long>());
		while (childs != null && childs.size() > 0) {
			result = childs.get(0);
			childs = DBManager.getInstance().loadChildByParentOnlyRowidCached(childs.get(0).rowID, new HashSet<Long>());
		}
		return result;
	}

	/**
	 * Gives the row ID of the first deepest leaf under rowID, or rowID when it has no children.
	 */
	public static long findFirstDeepestLeaf(long rowID) {
		DocumentState find = findFirstDeepestLeaf(new DocumentState(rowID));
		return find != null ? find.rowID : rowID;
	}


}
