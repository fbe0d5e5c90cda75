/*
 * Stand-in for the line chart library's size helper (obfuscated as a1.f_2).
 */
package a1;

import android.content.res.Resources;

public final class f_2 {
    /**
     * Density-independent pixels to pixels.
     */
    public static float c(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
