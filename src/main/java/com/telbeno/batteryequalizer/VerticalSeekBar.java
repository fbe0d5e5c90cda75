/*
 * Turns a stock SeekBar on its side. Measurement swaps the width and height specs and results,
 * size changes are passed on swapped, and drawing rotates the canvas a quarter turn. The
 * superclass therefore lays out and paints an ordinary horizontal bar whose length is this view's
 * height. Touches are mapped from the y coordinate straight to progress rather than through the
 * superclass.
 */
package com.telbeno.batteryequalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: the top is the maximum, the bottom zero.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures with the specs swapped, so its measured width is the bar's
        // length; reporting the pair swapped makes that length this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass is told the swapped size so its track spans the height, matching the
        // swapped measurement above.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees turns the horizontal track upward; the translate by -height
        // moves it back inside the view so progress 0 is drawn at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * A press or drag along the height sets the progress, which tells the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Only down, move and up set progress; every other action is still consumed by the true
        // below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // y is inverted so the top gives max: with max 100 and height 500, y 400 gives 100
                // - 80 = 20, and y 0 gives 100.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
        }
        return true;
    }
}
