/*
 * Stand-in for the line chart library's marker view (obfuscated as r0.e): a RelativeLayout
 * holding the layout it is given, told of the entry it marks.
 */
package r0;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public abstract class e extends RelativeLayout {
    public e(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /**
     * Shows the entry.
     */
    public abstract void c(s0.g_2 entry);

    /**
     * The x offset of the marker from its point.
     */
    public abstract int a();

    /**
     * The y offset of the marker from its point.
     */
    public abstract int b();
}
