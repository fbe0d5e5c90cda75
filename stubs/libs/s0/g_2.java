/*
 * Stand-in for the line chart library's data point (obfuscated as s0.g_2): an x index and a
 * value.
 */
package s0;

public class g_2 {
    /**
     * The x index.
     */
    public int c;
    private final float value;

    public g_2(int x, float value) {
        c = x;
        this.value = value;
    }

    public float f() {
        return value;
    }
}
