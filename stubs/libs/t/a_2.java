/*
 * Stand-in for the support library's permission check, which the app names by its obfuscated
 * name t.a_2.
 */
package t;

import android.content.Context;
import android.os.Process;

public final class a_2 {
    /**
     * PackageManager.PERMISSION_GRANTED when this process holds the permission, else
     * PackageManager.PERMISSION_DENIED.
     */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
