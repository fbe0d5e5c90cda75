/*
 * Stand-in for the support library's activity base class, which the app names by its
 * obfuscated name b.e. The screens use only what android.app.Activity has.
 */
package b;

import android.app.Activity;

public class e extends Activity {
}
