/*
 * Stand-in for the line chart library's chart base class (obfuscated as q0.c_2): its x axis,
 * viewport and animator.
 */
package q0;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public abstract class c_2 extends View {
    public final r0.f_2 k = new r0.f_2();
    public final a1.g_2 t = new a1.g_2();
    public final o0.a_2 u = new o0.a_2(animation -> invalidate());

    public c_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
