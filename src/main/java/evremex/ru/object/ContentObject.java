/*
 * Plain record of one row's id, title, short description and child flag, used as a light copy of a
 * DocumentState.
 */
package evremex.ru.object;

import garant.ru.object.DocumentState;

public class ContentObject {
	public long rowID;

	public String title;
	public String desc;
	public boolean hasChildren;

	public ContentObject() {
	}
	
	/**
	 * Copies those four fields from the document; other document data is dropped.
	 */
	public ContentObject(DocumentState doc) {
		this.rowID = doc.rowID;
		this.title = doc.title;
		this.desc = doc.shortDescription;
		this.hasChildren = doc.haveChildren;
	}

	@Override
	public String toString() {
		return rowID + " - " + title;
	}
}
