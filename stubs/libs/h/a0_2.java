/*
 * Stand-in for the support library's permission request call, which the app names by its
 * obfuscated name h.a0_2.
 */
package h;

import android.app.Activity;

public final class a0_2 {
    /**
     * Asks the system for the permissions, with the request code of s.b_2.
     */
    public static void l(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, s.b_2.b);
    }
}
