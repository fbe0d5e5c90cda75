/*
 * Stand-in for the line chart library's x axis (obfuscated as r0.f_2).
 */
package r0;

public class f_2 extends b_2 {
    /**
     * The axis range, kept by the chart.
     */
    public float p;
    /**
     * The label formatter.
     */
    public t0.c_2 y;
    public int v, z;
}
