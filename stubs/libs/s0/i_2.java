/*
 * Stand-in for the line chart library's line data set (obfuscated as s0.i_2): its entries and
 * label, and the style fields the app sets.
 */
package s0;

import java.util.List;

public class i_2 implements w0.e {
    public final List<g_2> entries;
    private final String label;
    public r0.g_2.a_2 d;
    public boolean g, v, w;
    public int color;

    public i_2(List<g_2> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /**
     * Sets the line colour.
     */
    public void X(int color) {
        this.color = color;
    }

    public void clear() {
        entries.clear();
    }

    /**
     * The label.
     */
    public String i() {
        return label;
    }

    @Override
    public boolean k(g_2 entry) {
        return entries.contains(entry);
    }
}
