/*
 * Tag handler that, before a node's children are processed, registers on the span stack every
 * compiled rule the TextLoader returns for BaseWeb.css, then runs the normal styled-text handling.
 */
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;

import java.util.List;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.css.CompiledRule;
import net.nightwhistler.pageturner.view.bookview.TextLoader;

import org.htmlcleaner.TagNode;

public class TableColumnHandler extends StyledTextHandler {
	
	private TextLoader textLoader;
	
	public TableColumnHandler(TextLoader textLoader) {
		this.textLoader = textLoader;
	}
	
	@Override
	public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
				
		List<CompiledRule> rules = textLoader.getCSSRules("BaseWeb.css");
		
		for (CompiledRule rule: rules) {
			spanStack.registerCompiledRule(rule);
		}
		super.beforeChildren(node, builder, spanStack);
	}

}
