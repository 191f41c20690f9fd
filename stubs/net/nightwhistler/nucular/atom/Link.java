// Stand-in for the Nucular atom library (not served by a registry): a link with its type.
package net.nightwhistler.nucular.atom;

public class Link {
    private final String type;

    public Link(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
