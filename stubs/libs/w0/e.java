/*
 * Stand-in for the line chart library's data set interface (obfuscated as w0.e).
 */
package w0;

public interface e {
    /**
     * Whether the set holds this very entry.
     */
    boolean k(s0.g_2 entry);
}
