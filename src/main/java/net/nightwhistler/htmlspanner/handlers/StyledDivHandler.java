/*
 * Decorates another tag handler: each call goes to the wrapped handler first, and elements with a
 * non-empty id attribute also get a BookmarkSpan. When a callback is set, it is told about every
 * such span so it can check for a bookmark or entry point.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.spans.BookmarkSpan;

import org.htmlcleaner.TagNode;

public class StyledDivHandler extends TagNodeHandler {

    private TagNodeHandler wrappedHandler;

    public StyledDivHandler(TagNodeHandler wrappedHandler) {
        this.wrappedHandler = wrappedHandler;
    }

    @Override
    public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
    	wrappedHandler.beforeChildren(node, builder, spanStack);
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack spanStack) {
        wrappedHandler.handleTagNode(node, builder, start, end, spanStack);

        String id = node.getAttributeByName("id");
        
        // Absent or empty ids add no span.
        if ( id != null && id.length() > 0) {

            BookmarkSpan bkSpan = new BookmarkSpan(id);

            // Covers the same start to end range that the wrapped handler received.
            spanStack.pushSpan(bkSpan, start, end);

            if ( this.callback != null )
                this.callback.checkForBookMarkOrEntryPoint(bkSpan);
        }
    }
    
    /**
     * Optional; while null, spans are still pushed but nobody is notified.
     */
    private StyledDivCallback callback = null;
    
    public void setCallback(StyledDivCallback callback) {
    	this.callback = callback;
    }
    
    public interface StyledDivCallback {
    	void checkForBookMarkOrEntryPoint(BookmarkSpan span);
    }

}
