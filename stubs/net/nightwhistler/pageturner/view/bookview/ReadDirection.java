// Stand-in for the book view's reading direction (not served by a registry).
package net.nightwhistler.pageturner.view.bookview;

public class ReadDirection {
    public enum DIRECTION { NONE, BEGIN, END }
}
