/*
 * Stand-in for the line chart library's LineChart. It keeps the data, axes, legend, viewport and
 * marker, and a tap tells the marker of the data point nearest to it; it draws nothing, so the
 * style setters only take their values.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Unlike the library's LineChart, this stub never draws; it only keeps data, axes and marker and
 * passes taps to the marker.
 */
public class LineChart extends q0.c_2 {
    private s0.h_2 data;
    private final r0.g_2 axisLeft = new r0.g_2(), axisRight = new r0.g_2();
    private final r0.c_2 legend = new r0.c_2();
    private r0.e marker;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(s0.h_2 data) {
        this.data = data;
        i();
    }

    public r0.f_2 getXAxis() {
        return k;
    }

    public r0.g_2 getAxisLeft() {
        return axisLeft;
    }

    public r0.g_2 getAxisRight() {
        return axisRight;
    }

    public r0.c_2 getLegend() {
        return legend;
    }

    public void setMarkerView(r0.e marker) {
        this.marker = marker;
    }

    /**
     * The data changed: the x axis spans the labels, and the viewport is kept inside them.
     */
    public void i() {
        k.p = Math.max(data.h() - 1, 0);
        t.b.set(0f, 0f, k.p, 0f);
        t.i(t.a, t.b);
    }

    /**
     * Moves the window so that it starts at x, as far as the content allows.
     */
    public void o(float x) {
        float[] values = new float[9];
        t.a.getValues(values);
        values[Matrix.MTRANS_X] = -x * values[Matrix.MSCALE_X];
        t.a.setValues(values);
        t.i(t.a, t.b);
    }

    /**
     * Zooms by the given factors around the point (x, y).
     */
    public void q(float scaleX, float scaleY, float x, float y) {
        t.a.postScale(scaleX, scaleY, x, y);
        t.i(t.a, t.b);
    }

    public void setVisibleXRangeMinimum(float range) {
        t.h = k.p / range;
        t.i(t.a, t.b);
    }

    public void setVisibleXRangeMaximum(float range) {
        t.g = k.p / range;
        t.i(t.a, t.b);
    }

    /**
     * A tap tells the marker of the data point nearest to it in the window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The library drags, zooms and highlights through its touch listener; this stub acts only
        // when a touch lifts.
        if (event.getAction() != MotionEvent.ACTION_UP || marker == null || data == null) {
            return true;
        }
        float[] values = new float[9];
        t.a.getValues(values);
        float visibleRange = k.p / values[Matrix.MSCALE_X];
        float x = (event.getX() / getWidth() * k.p - values[Matrix.MTRANS_X]) / values[Matrix.MSCALE_X];
        float yRange = axisLeft.n - axisLeft.o;
        float y = axisLeft.n - event.getY() / getHeight() * yRange;
        s0.g_2 nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int set = 0; set < data.e(); set++) {
            for (s0.g_2 entry : data.d(set).entries) {
                double distance = Math.hypot((entry.c - x) / visibleRange, (entry.f() - y) / yRange);
                if (distance < nearestDistance) {
                    nearest = entry;
                    nearestDistance = distance;
                }
            }
        }
        if (nearest != null) {
            marker.c(nearest);
        }
        return true;
    }

    /**
     * Ignored here; the library shows this text as the chart description.
     */
    public void setDescription(String description) {
    }

    public void setDescriptionColor(int color) {
    }

    public void setDescriptionTextSize(float size) {
    }

    public void setNoDataTextDescription(String text) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setGridBackgroundColor(int color) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setBorderColor(int color) {
    }

    public void setBorderWidth(float width) {
    }

    /**
     * Ignored here, so touches keep reaching onTouchEvent, unlike the library with touch turned
     * off.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coefficient) {
    }
}
