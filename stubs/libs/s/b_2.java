/*
 * Stand-in for the support library's permission request helper, which the app names by its
 * obfuscated name s.b_2.
 */
package s;

public final class b_2 {
    /**
     * The request code of every permission request; onRequestPermissionsResult answers only 2.
     */
    public static int b = 2;

    /**
     * An activity that wants to hear just before its permissions are requested.
     */
    public interface b_3 {
        void j();
    }

    /**
     * An activity that takes permission results before API 23.
     */
    public interface a_2 {
    }
}
