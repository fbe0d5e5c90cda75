/*
 * Stand-in for the line chart library's axis base class (obfuscated): the style and range fields
 * the app sets on both axes. l and o are the custom minimum's flag and value, m and n the
 * maximum's; u is the label rotation.
 */
package r0;

import android.graphics.DashPathEffect;

public abstract class b_2 {
    public boolean a, g, h, i, l, m, x;
    public int e, f, u;
    public float d, n, o;
    public DashPathEffect j;
}
