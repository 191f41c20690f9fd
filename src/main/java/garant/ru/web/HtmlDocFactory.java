/*
 * Builds a complete HTML page for a WebView from a fixed head template plus text chunks wrapped in
 * divs keyed by row id. prepareHTML rebuilds the head from the template whenever the font size or
 * the bookmark set changes, filling in the pixel font size and a pipe-joined bookmark list for the
 * page's onLoad script. Chunks go into a top list and a bottom buffer. getHtml joins the head,
 * top, bottom and closing tags, and initPage empties both buffers before a new page is assembled.
 */
package garant.ru.web;

import android.annotation.SuppressLint;
import android.content.Context;

import garant.ru.object.BookmarkObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

import utils.reznic.net.Utils;

@SuppressLint("NewApi")
public class HtmlDocFactory {

	private ArrayList<String> top = new ArrayList<String>();
	private StringBuilder bottom = new StringBuilder();
	private int fontSize = 14;
	private Set<String> bookmarks;
	private String workHtml;
	private static String cssTable = null;

	private static final String HTML_BOT = "</body></html>";

	/**
	 * "%f" and "%bookmarks%" are placeholders filled in by prepareHTML. The onLoad handler calls
	 * findBookmarks, which the page's scripts have to supply.
	 */
	private static final String HTML = "<html><head>"
			+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"BaseWeb.css\">"
			+ "<script language=\"javascript\" src=\"BaseWeb.js\"></script>"
			+ "<meta name=\"viewport\" content=\"width=320 initial-scale=1.0 maximum-scale=1.0 user-scalable=0\"/>"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>"
			+ "<body STYLE=\"font-size:%fpx\" onLoad=\"findBookmarks('%bookmarks%');\">";

	/**
	 * bookmarks may be null here, but addBookmark and addAllBookmarks then need a non-null,
	 * mutable set.
	 */
	public HtmlDocFactory(int fontSize, Set<String> bookmarks, Context context) {
		this.fontSize = fontSize;
		this.bookmarks = bookmarks;

		prepareHTML();

	}

	/**
	 * Reads BaseWeb.css from assets once per process and caches it in the static field, then
	 * substitutes it for the text "csstable" in the working HTML. If the read failed or the file
	 * is empty, the placeholder is removed instead.
	 */
	private void loadAndInjectCss(Context context) {

		try {

			if (HtmlDocFactory.cssTable == null) {
				InputStream stylesInputStream = context.getAssets().open("BaseWeb.css");

				byte[] buffer = new byte[stylesInputStream.available()];
				stylesInputStream.read(buffer);
				stylesInputStream.close();
				HtmlDocFactory.cssTable = new String(buffer);

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		if (HtmlDocFactory.cssTable != null && HtmlDocFactory.cssTable.length() > 0) {
			this.workHtml = this.workHtml.replace("csstable", HtmlDocFactory.cssTable);
		} else {
			this.workHtml = this.workHtml.replace("csstable", "");
			Utils.LOG.d(getClass(), "Couldn't load css styles from BaseWeb.css!");
		}
	}

	private void prepareHTML() {
		// Always starts from the template, so repeated calls never stack substitutions; a font
		// size of 14 yields "font-size:14px".
		this.workHtml = HTML.replaceFirst("%f", String.valueOf(this.fontSize));
		if (bookmarks != null && !bookmarks.isEmpty()) {
			StringBuilder buf = new StringBuilder();
			int i = 0;
			// Joins with no trailing separator, so {"a","b","c"} becomes "a|b|c"; the order
			// follows the set's iteration order.
			for (String string : bookmarks) {
				buf.append(string);
				if (i + 1 < bookmarks.size())
					buf.append("|");
				i++;
			}
			this.workHtml = this.workHtml.replaceFirst("%bookmarks%", buf.toString());
		} else {
			// An empty or null set still fills the placeholder, so the onLoad call keeps a literal
			// argument.
			this.workHtml = this.workHtml.replaceFirst("%bookmarks%", "mock");
		}
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		prepareHTML();
	}

	public void addBookmark(String mBookmarkPid) {
		bookmarks.add(mBookmarkPid);
		prepareHTML();
	}

	public void addAllBookmarks(ArrayList<BookmarkObject> bookmarks) {
		this.bookmarks.clear();
		for (BookmarkObject b : bookmarks) {
			this.bookmarks.add(b.paragraf);
		}
		prepareHTML();
	}

	public void initPage() {
		top.clear();
		bottom.setLength(0);
		prepareHTML();
	}

	public void addTop(String chunk, long rowid) {
		// Inserting at index 0 reverses arrival order: addTop(A,1) then addTop(B,2) renders B
		// above A.
		top.add(0, "<div id=\"" + rowid + "\">" + chunk + "</div>");
	}

	public void addBottom(String chunk, long rowid) {
		bottom.append("<div id=\"" + rowid + "\">" + chunk + "</div>");
	}

	/**
	 * Top chunks come first, then bottom chunks in the order they were appended. The buffers are
	 * not cleared here, so a second call returns the same page plus any chunks added since.
	 */
	public String getHtml() {
		StringBuilder htmlBuf = new StringBuilder(7368);
		htmlBuf.append(workHtml);
		for (String item : top) {
			htmlBuf.append(item);
		}
		htmlBuf.append(bottom);
		htmlBuf.append(HTML_BOT);
		return htmlBuf.toString();
	}

}
