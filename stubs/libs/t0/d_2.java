/*
 * Stand-in for the line chart library's y label formatter interface (obfuscated as t0.d_2).
 */
package t0;

public interface d_2 {
    String a(float value);
}
