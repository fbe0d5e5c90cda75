/*
 * Stand-in for the line chart library's legend (obfuscated as r0.c_2): the style fields the app
 * sets.
 */
package r0;

public class c_2 {
    public boolean a;
    public int e, h, i;
    public float j;
}
