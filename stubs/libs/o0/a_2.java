/*
 * Stand-in for the line chart library's animator (obfuscated as o0.a_2): the phase an
 * ObjectAnimator moves, and the listener that redraws the chart on each step.
 */
package o0;

import android.animation.ValueAnimator;

public class a_2 {
    public final ValueAnimator.AnimatorUpdateListener a;
    public float phaseX = 1f;

    public a_2(ValueAnimator.AnimatorUpdateListener listener) {
        a = listener;
    }

    public void setPhaseX(float phase) {
        phaseX = phase;
    }
}
