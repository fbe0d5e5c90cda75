/*
 * Stand-in for the line chart library's x label formatter interface (obfuscated as t0.c_2).
 */
package t0;

public interface c_2 {
    String b(String originalValue, int index);
}
