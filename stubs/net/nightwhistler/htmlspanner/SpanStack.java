// Stand-in for the HtmlSpanner library (not served by a registry): collects spans and CSS rules
// while a tag tree is rendered.
package net.nightwhistler.htmlspanner;

import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.htmlspanner.css.CompiledRule;

public class SpanStack {
    private final List<Object[]> spans = new ArrayList<Object[]>();
    private final List<CompiledRule> rules = new ArrayList<CompiledRule>();

    public void pushSpan(Object span, int start, int end) {
        spans.add(new Object[] {span, start, end});
    }

    public void registerCompiledRule(CompiledRule rule) {
        rules.add(rule);
    }
}
