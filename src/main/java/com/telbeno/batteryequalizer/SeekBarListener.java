/*
 * Rescales the chart's Y axis as the vertical seek bar moves. Each change stamps
 * StartActivity.lastTouchTime, recomputes the left axis limits from the bar's progress, then calls
 * the shared chart's i() and invalidate(); touch start and stop do nothing.
 */
package com.telbeno.batteryequalizer;

import android.widget.SeekBar;

/**
 * 拖动进度条时调整Y轴显示范围
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		StartActivity.lastTouchTime = System.currentTimeMillis();
		StartActivity.updateAxisLimits();
		StartActivity.chart.i();
		StartActivity.chart.invalidate();
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
