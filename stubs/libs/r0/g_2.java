/*
 * Stand-in for the line chart library's y axis (obfuscated as r0.g_2).
 */
package r0;

public class g_2 extends b_2 {
    public boolean y, w, E;
    public float F;
    public int B;
    /**
     * The label formatter.
     */
    public t0.d_2 q;

    /**
     * The side of the chart an axis stands on.
     */
    public enum a_2 {
        LEFT
    }
}
