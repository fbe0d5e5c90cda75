/*
 * Stand-in for the support library's pre-API-23 permission result task, which the app names by
 * its obfuscated name s.a_2: it reports the state of each permission to the activity.
 */
package s;

import android.app.Activity;

public final class a_2 implements Runnable {
    private final Activity activity;
    private final String[] permissions;

    public a_2(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = t.a_2.a(activity, permissions[i]);
        }
        activity.onRequestPermissionsResult(b_2.b, permissions, results);
    }
}
