/*
 * Holds a bookmark's string id, set at construction and read via getId.
 */
package net.nightwhistler.htmlspanner.spans;

public class BookmarkSpan{

    private String id;

    public BookmarkSpan(String id){
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
