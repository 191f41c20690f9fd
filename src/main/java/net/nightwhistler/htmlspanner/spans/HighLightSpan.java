/*
 * Background color span that always paints its text range in yellow.
 */
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Color;
import android.text.style.BackgroundColorSpan;

public class HighLightSpan extends BackgroundColorSpan{
    public HighLightSpan() {
        super(Color.YELLOW);
    }
}
