/*
 * Wraps a document id in a Spine holding exactly one Resource built from that id; getSpine
 * rebuilds the spine if it is null.
 */
package net.nightwhistler.pageturner.entity;

import java.util.ArrayList;

public class Book {
	private String bookId = null;
	private Spine spine = null;

	public Book(String docId) {
		bookId = docId;
		spine = new Spine(bookId);
	}

	public Spine getSpine() {
		if (spine == null) {
			spine = new Spine(bookId);
		}
		return spine;
	}

	public class Spine {
		private ArrayList<Resource> resources = new ArrayList<Resource>();
		private String docId = null;

		public Spine(String docId) {
			resources.add(new Resource(docId));
		}

		public int size() {
			return resources.size();
		}

		public Resource getResource(int idx) {
			// Indexes past the end give null instead of throwing; a negative index still reaches
			// ArrayList.get and throws.
			return (idx >= resources.size()) ? null : resources.get(idx);
		}
	}
}
