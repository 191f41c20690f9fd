/* Page side of the document view: bookmarks, paragraph offsets and the paragraph at the top of
 * the screen, reported back through the "android" interface. */
var bookmarks = [];
var shownBookmarks = {};

function bookmarkId(key) {
	return String(key).replace(/rowid_/g, "");
}

function markBookmark(key) {
	var id = bookmarkId(key);
	var el = document.getElementById(id);
	if (el && bookmarks.indexOf(id) < 0) {
		bookmarks.push(id);
		el.className += " bookmark";
	}
}

function checkBookmarks() {
	var top = window.scrollY, bottom = top + window.innerHeight;
	for (var i = 0; i < bookmarks.length; i++) {
		var el = document.getElementById(bookmarks[i]);
		var visible = el.offsetTop < bottom && el.offsetTop + el.offsetHeight > top;
		if (visible != !!shownBookmarks[bookmarks[i]]) {
			shownBookmarks[bookmarks[i]] = visible;
			if (visible) android.onShowBookmark(bookmarks[i]); else android.onHideBookmark(bookmarks[i]);
		}
	}
}

function findBookmarks(list) {
	var keys = String(list).split("|");
	for (var i = 0; i < keys.length; i++) markBookmark(keys[i]);
	window.addEventListener("scroll", checkBookmarks);
	checkBookmarks();
}

function addBookmarkListener(key) {
	markBookmark(key);
	checkBookmarks();
}

function getElementOffsetAndroid(key, offset) {
	var el = document.getElementById(bookmarkId(key));
	android.getElementOffsetAndroid(el ? el.offsetTop + (offset || 0) : 0);
}

function traverseDOMTreeAndroid(root, scroll, unused) {
	var blocks = document.body.children;
	for (var i = 0; i < blocks.length; i++) {
		var el = blocks[i];
		if (el.id && el.offsetTop + el.offsetHeight > scroll) {
			android.traverseDOMTreeAndroid("rowid_" + el.id + "," + el.textContent.substring(0, 200));
			return;
		}
	}
	android.traverseDOMTreeAndroid("");
}
