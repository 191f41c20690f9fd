// Stand-in for the book view's text loader (not served by a registry): no style sheets are
// parsed, so no CSS rules come back.
package net.nightwhistler.pageturner.view.bookview;

import java.util.ArrayList;
import java.util.List;

import net.nightwhistler.htmlspanner.css.CompiledRule;

public class TextLoader {

    public List<CompiledRule> getCSSRules(String href) {
        return new ArrayList<CompiledRule>();
    }
}
