// Stand-in for the HtmlSpanner library (not served by a registry): one CSS rule.
package net.nightwhistler.htmlspanner.css;

public class CompiledRule {
}
