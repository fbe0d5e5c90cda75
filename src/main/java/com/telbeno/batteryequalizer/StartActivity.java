/*
 * Shows a connected device's per-battery values on a LineChart, either in a realtime mode fed by
 * periodic reads or in a history mode fed by packets the device sends after a day-count request,
 * alongside name, ADC, RSSI and link-state views. Most state is static: handleCharacteristic takes
 * each incoming characteristic value, stores the raw bytes or adds chart points, then posts a
 * UiUpdateTask to the static handler. onCreate seeds a 600-slot ring of zero samples, builds the
 * chart and clicks the realtime button. onResume starts a PollThread that keeps reading
 * characteristics until onStop sets stopped. The mode buttons, the touch listener and the seek bar
 * all work on the same static chart and axes.
 */
package com.telbeno.batteryequalizer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import b.e;

import util.ByteConverter;
import util.UiUpdateTask;

import com.github.mikephil.charting.charts.LineChart;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Also serves as the click listener for the name view, the ADC views and the five mode buttons,
 * all dispatched by view id in onClick.
 */
public class StartActivity extends e implements View.OnClickListener {

	/**
	 * 置位时轮询线程推迟下一次读取采样特征
	 */
	public static boolean polling;
	/**
	 * 最近一次触摸图表或拖动进度条的时间
	 */
	public static long lastTouchTime;
	/**
	 * 实时模式标记，否则为历史数据模式
	 */
	public static boolean realtime = true;
	/**
	 * 状态特征的第1字节
	 */
	public static byte batteryStatus;
	/**
	 * 电池条数
	 */
	public static int battNum;
	/**
	 * Set once the factor, ADC or status characteristic arrives; handleCharacteristic never clears
	 * them.
	 */
	public static boolean factorDataReceived = false;
	public static boolean adcDataReceived = false;
	public static boolean hasStatusData = false;
	/**
	 * writeIndex is the ring slot 0..599 for the next sample; sampleCount is that sample's x
	 * value, starting at 600 so real samples follow the 600 zero placeholders at x 0..599, and it
	 * keeps growing after writeIndex wraps.
	 */
	public static int writeIndex = 0, sampleCount = 600;
	/**
	 * Ring of the last 600 samples for each of four batteries, oldest at writeIndex; all four rows
	 * are written even when only two batteries are charted.
	 */
	public static final s0.g_2[][] samples = new s0.g_2[4][600];
	/**
	 * Handler() binds to the looper of the thread that first initializes this class.
	 */
	public static final Handler handler = new Handler();

	/**
	 * Battery A to D colors, shared by the value text views and the chart lines so each line
	 * matches its label.
	 */
	public static final int colorRed = Color.rgb(0xfb, 0x64, 0x64), colorYellow = Color.rgb(0xfb, 0xfb, 0x64),
			colorGreen = Color.rgb(0x64, 0xfb, 0x64), colorBlue = Color.rgb(0x64, 0x64, 0xfb);
	/**
	 * Read by the poll loop on every 100 ms pass; onStop sets it and onResume clears it.
	 */
	public boolean stopped = false;
	/**
	 * The poll thread of the last resume; one started before it ends on its next check.
	 */
	public volatile PollThread pollThread;

	public static boolean nameReceived = false;
	public static String deviceName = null;
	public static boolean infoReceived = false;
	/**
	 * rssiTime is the time of the newest RSSI broadcast and anchors every X-axis time label;
	 * infoTime is stamped per info packet.
	 */
	public static final Time infoTime = new Time(), rssiTime = new Time();
	/**
	 * Copies of bytes 6-7, 8-9, 10-11 and 12-15 of the info characteristic; infoFieldB also
	 * supplies the history sampling period used by TimeAxisFormatter.
	 */
	public static final byte[] infoFieldA = new byte[2], infoFieldB = new byte[2], infoFieldC = new byte[2],
			infoFieldD = new byte[4];

	/**
	 * Static so the static handlers and RenameClickListener can reach the views; each onCreate
	 * reassigns them.
	 */
	public static TextView deviceNameView = null, connectStateView = null, adcViewA = null, adcViewB = null,
			adcViewC = null, adcViewD = null, runTimeView = null, rssiView = null;
	public static Button realtimeButton = null, day1Button = null,
			day7Button = null, day14Button = null, day28Button = null;

	public static VerticalSeekBar verticalSeekBar = null;

	/**
	 * 历史数据请求，第2字节为天数
	 */
	public static final byte[] historyRequest = new byte[4];
	/**
	 * Latest raw values of the ADC, sample, status and factor characteristics, each replaced as a
	 * whole when a new value is accepted.
	 */
	public static byte[] dataBytes = new byte[8];
	public static byte[] sampleBytes = new byte[20];
	public static byte[] statusBytes = new byte[4];
	public static byte[] extraBytes = new byte[16];
	public static s0.h_2 chartData;
	public static r0.g_2 leftAxis;
	public static r0.f_2 xAxis;
	public static LineChart chart;
	public static String modelHA11Name, modelHA12Name, defaultModelName;

	public final SeekBarListener seekBarListener = new SeekBarListener();

	/**
	 * Empties the plotted sets before a mode switch, then refills chartData through b() with the
	 * 144 strings "0 " to "143 ", matching the 144-point window. With two batteries onCreate added
	 * only two sets, so indexes 2 and 3 are cleared only for four.
	 */
	public static void resetChart() {
		chartData.d(0).clear();
		chartData.d(1).clear();
		if (battNum == 4) {
			chartData.d(2).clear();
			chartData.d(3).clear();
		}
		chartData.i.clear();
		for (int x = 0; x < 144; x++)
			chartData.b(x + " ");
		chartData.i();
		chart.i();
		chart.invalidate();
	}

	/**
	 * Exits when interrupted, when stopped is set, or when a later resume has replaced pollThread
	 * with a newer thread.
	 */
	public final class PollThread extends Thread {
		public PollThread() {
		}

		@Override
		public final void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException error) {
				error.printStackTrace();
			}
			// 读取设备名称
			DeviceScanActivity.readCharacteristic(DeviceScanActivity.nameCharacteristic);
			// 周期性读取采样特征和状态特征
			for (int cycle = 0; !Thread.currentThread().isInterrupted() && stopped == false
					&& pollThread == this; cycle++) {
				// Each pass sleeps about 100 ms. Without polling, cycle 10 reads the sample
				// characteristic and continues at 11, and cycle 20 reads info and restarts at 1,
				// so the two reads alternate one second apart and each repeats every two seconds.
				// With polling set, cycle 10 restarts at 1, so the sample is read every second and
				// info is never reached.
				if (cycle == 10) {
					cycle = polling ? 0 : 10;
					DeviceScanActivity.readCharacteristic(DeviceScanActivity.sampleCharacteristic);
				} else if (cycle >= 20) {
					cycle = 0;
					DeviceScanActivity.readCharacteristic(DeviceScanActivity.infoCharacteristic);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException error) {
					error.printStackTrace();
				}
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Cleared before the thread starts; otherwise the new thread would exit at once after
		// onStop had set it. A thread still running from an earlier resume then ends, as it is no
		// longer pollThread.
		stopped = false;
		pollThread = new PollThread();
		pollThread.start();
	}

	/**
	 * 更新二级设备的状态
	 */
	public static synchronized void handleCharacteristic(final BluetoothGattCharacteristic ch) {
		// Checks ch against the known characteristics in order and runs one branch. Because the
		// method is synchronized on the class, concurrent calls cannot interleave their updates to
		// the sample ring, the buffers and the chart. Every matched branch that does not return
		// early ends by posting a UiUpdateTask.
		if (DeviceScanActivity.statusCharacteristic.equals(ch)) {
			hasStatusData = true;
			statusBytes = ch.getValue();
		} else if (DeviceScanActivity.adcCharacteristic.equals(ch)) {
			adcDataReceived = true;
			dataBytes = ch.getValue();
		} else if (DeviceScanActivity.commandCharacteristic.equals(ch) && !realtime) {

			// Command values count as history packets only outside realtime mode; in realtime they
			// fall through to the remaining checks.
			final byte[] buffer = ch.getValue();
			// A packet needs 20 bytes: byte 0 selects series 0..3, byte 1 the packet index 0..15,
			// and bytes 2..19 hold nine values, so 16 packets of nine cover x 0..143.
			if (buffer == null || buffer.length < 20 || buffer[0] < 0 || buffer[0] > 3 || buffer[1] < 0
					|| buffer[1] > 15)
				return;
			// 进程=0时，为第一包历史数据
			if (buffer[0] == 0 && buffer[1] == 0) {
				// 置历史数据起始
				xAxis.l = true;
				xAxis.o = 0f;
				xAxis.m = true;
				xAxis.n = 143f;
				// 横向缩放范围：最多显示144个点，放大不设上限
				final float range = chart.k.p;
				// Java float division by zero does not throw: a positive range yields positive
				// infinity, and a zero range yields NaN.
				final float maxScaleX = range / 0f;
				final float scaleX = range / 144f;
				final a1.g_2 viewPort = chart.t;
				// Clamped to at least 1; for example, a range of 72 gives 72 / 144 = 0.5, which is
				// stored as 1.
				viewPort.g = scaleX < 1f ? 1f : scaleX;
				viewPort.h = maxScaleX;
				viewPort.i(viewPort.a, viewPort.b);
				chart.o(0f);
			}
			final byte columns = 9;
			byte[] valueBytes = { 0, 0, 0, 0 };
			// Each value is two bytes, low byte first, with bytes 0 and 1 of valueBytes left zero,
			// so it reads as unsigned hundredths. Example: bytes 0x14, 0x05 in packet 2, column 3
			// give 0x0514 = 1300, plotted as 13.00 at x = 2 * 9 + 3 = 21.
			for (byte i = 0; i < columns; i++) {
				valueBytes[2] = buffer[2 + i * 2 + 1];
				valueBytes[3] = buffer[2 + i * 2];
				final int x = buffer[1] * columns + i, y = ByteConverter.toInt(valueBytes);
				final s0.g_2 element = new s0.g_2(x, (float) (y / 100.0));
				chartData.j(x, buffer[0]);
				chartData.a(element, buffer[0]);
			}
			// Refreshes the Y range from chartData after every packet, so it follows the values
			// received so far.
			updateAxisLimits();
			chart.i();
			chart.q(0f, 1f, 0f, 0f);
			chart.q(1f, 1f, 0f, 0f);
			chart.invalidate();
		} else if (DeviceScanActivity.nameCharacteristic.equals(ch)) {
			// 获取二级设备名称
			final byte[] buffer = ch.getValue();
			// Decoded with the platform default charset and later used to prefill the rename
			// dialog.
			deviceName = new String(buffer);
			nameReceived = true;
		} else if (DeviceScanActivity.infoCharacteristic.equals(ch)) {
			// 显示二级设备状态
			final byte[] buffer = ch.getValue();
			// Shorter values are dropped without a UI post; bytes 1 to 5 are not kept.
			if (buffer == null || buffer.length < 16)
				return;
			batteryStatus = buffer[0];
			infoReceived = true;
			infoFieldA[0] = buffer[6];
			infoFieldA[1] = buffer[7];
			infoFieldB[0] = buffer[8];
			infoFieldB[1] = buffer[9];
			infoFieldC[0] = buffer[10];
			infoFieldC[1] = buffer[11];
			infoFieldD[0] = buffer[12];
			infoFieldD[1] = buffer[13];
			infoFieldD[2] = buffer[14];
			infoFieldD[3] = buffer[15];
			infoTime.setToNow();
		} else if (DeviceScanActivity.sampleCharacteristic.equals(ch)) {
			final byte[] value = ch.getValue();
			// Four two-byte values need at least eight bytes; shorter values are dropped and
			// sampleBytes keeps its previous array.
			if (value == null || value.length < 8)
				return;
			sampleBytes = value;
			final byte[] buffer = { 0, 0, 0, 0 };
			// Unlike history packets, these values come high byte first: bytes 0x04, 0xB0 give
			// 0x04B0 = 1200, stored as 12.00. All four are decoded and stored at writeIndex with x
			// = sampleCount.
			for (byte i = 0; i < 4; i++) {
				buffer[2] = sampleBytes[2 * i];
				buffer[3] = sampleBytes[2 * i + 1];
				final float y = (float) (ByteConverter.toInt(buffer) / 100.0);
				samples[i][writeIndex] = new s0.g_2(sampleCount, y);
			}
			// In realtime mode, points are appended for the charted batteries only, the visible
			// range is pinned to 144 points and o(sampleCount) is called. In history mode the
			// sample is only buffered, to be replayed when the user switches back.
			if (realtime) {
				chartData.b(sampleCount + " ");
				for (byte i = 0; i < battNum; i++) {
					chartData.j(sampleCount, i);
					chartData.a(samples[i][writeIndex], i);
				}
				chart.setVisibleXRangeMinimum(144);
				chart.setVisibleXRangeMaximum(144);
				chart.o(sampleCount);
				updateAxisLimits();
				chart.i();
				chart.invalidate();
			}
			// Wraps the ring at 600 so the oldest slot is overwritten next; sampleCount does not
			// wrap, so x values keep increasing.
			if (++writeIndex == samples[0].length) {
				writeIndex = 0;
			}
			sampleCount++;
		} else if (DeviceScanActivity.factorCharacteristic.equals(ch)) {
			factorDataReceived = true;
			extraBytes = ch.getValue();
		} else {
			// Unknown characteristics return without posting a UI update.
			return;
		}
		handler.post(new UiUpdateTask());
	}

	/**
	 * Reads the battery count (default 4) and the name from the launching intent, binds the views,
	 * resets the static sample ring, builds the chart and its axes, registers the status receiver,
	 * and then clicks realtime. The static state outlives any single instance, so each creation
	 * resets it here.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.start);

		final Intent intent = getIntent();
		battNum = intent.getIntExtra("batt_num", 4);
		deviceName = intent.getStringExtra("device_name");
		modelHA11Name = getString(R.string.model_HA11);
		modelHA12Name = getString(R.string.model_HA12);
		defaultModelName = getString(R.string.default_model);

		deviceNameView = findViewById(R.id.start_txt_deviceName);
		connectStateView = findViewById(R.id.connect_state);
		rssiView = findViewById(R.id.start_txt_rssi);
		chart = findViewById(R.id.line_chart);
		adcViewA = findViewById(R.id.start_txt_ADC_A);
		adcViewB = findViewById(R.id.start_txt_ADC_B);
		adcViewC = findViewById(R.id.start_txt_ADC_C);
		adcViewD = findViewById(R.id.start_txt_ADC_D);
		runTimeView = findViewById(R.id.start_txt_run_time);
		realtimeButton = findViewById(R.id.btn_realtime);
		day1Button = findViewById(R.id.btn_day1);
		day7Button = findViewById(R.id.btn_day7);
		day14Button = findViewById(R.id.btn_day14);
		day28Button = findViewById(R.id.btn_day28);

		verticalSeekBar = findViewById(R.id.start_vertical_Seekbar);

		deviceNameView.setOnClickListener(this);
		if (deviceName.equals("VENDOR_PROD")) {
			adcViewA.setOnClickListener(this);
			adcViewB.setOnClickListener(this);
			adcViewC.setOnClickListener(this);
			adcViewD.setOnClickListener(this);
		}

		// Battery counts other than 4 and 2 leave the row's layout visibility unchanged.
		if (battNum == 4) {
			findViewById(R.id.batt_volt_row1).setVisibility(View.VISIBLE);
		} else if (battNum == 2) {
			findViewById(R.id.batt_volt_row1).setVisibility(View.GONE);
		}
		realtimeButton.setOnClickListener(this);
		day1Button.setOnClickListener(this);
		day7Button.setOnClickListener(this);
		day14Button.setOnClickListener(this);
		day28Button.setOnClickListener(this);
		realtimeButton.setTextColor(Color.GRAY);
		day1Button.setTextColor(Color.GRAY);
		day7Button.setTextColor(Color.GRAY);
		day14Button.setTextColor(Color.GRAY);
		day28Button.setTextColor(Color.GRAY);
		adcViewA.setTextColor(colorRed);
		adcViewB.setTextColor(colorYellow);
		adcViewC.setTextColor(colorGreen);
		adcViewD.setTextColor(colorBlue);

		// Range 0..100 starting at 70; updateAxisLimits later clamps the progress to 1..100.
		verticalSeekBar.setMax(100);
		verticalSeekBar.setProgress(70);
		verticalSeekBar.setOnSeekBarChangeListener(seekBarListener);

		// With infoFieldB zeroed, TimeAxisFormatter uses a period of 1 until an info packet
		// arrives.
		infoFieldB[0] = infoFieldB[1] = 0;
		infoFieldD[0] = infoFieldD[1] = infoFieldD[2] = infoFieldD[3] = 0;
		infoTime.setToNow();
		rssiTime.setToNow();
		// Restarts the ring with 600 zero placeholders at x 0..599; the first real sample goes to
		// slot 0 at x 600.
		sampleCount = 600;
		writeIndex = 0;
		for (short slot = 0; slot < samples[0].length; slot++) {
			samples[0][slot] = new s0.g_2(slot, 0);
			samples[1][slot] = new s0.g_2(slot, 0);
			samples[2][slot] = new s0.g_2(slot, 0);
			samples[3][slot] = new s0.g_2(slot, 0);
		}

		xAxis = chart.getXAxis();
		leftAxis = chart.getAxisLeft();

		// [--1.设置图表初始数组--]
		final ArrayList dataSets = new ArrayList();

		// The lists start empty; handleCharacteristic and the realtime button add points later.
		ArrayList<s0.g_2> dataSetA = new ArrayList<s0.g_2>(), dataSetB = new ArrayList<s0.g_2>(), dataSetC = new ArrayList<s0.g_2>(), dataSetD = new ArrayList<s0.g_2>();
		String battA = getString(R.string.battery_A);
		String battB = getString(R.string.battery_B);
		String battC = getString(R.string.battery_C);
		String battD = getString(R.string.battery_D);

		// [--2.设置数据集--]
		s0.i_2 DataA = new s0.i_2(dataSetA, battA);
		s0.i_2 DataB = new s0.i_2(dataSetB, battB);
		s0.i_2 DataC = new s0.i_2(dataSetC, battC);
		s0.i_2 DataD = new s0.i_2(dataSetD, battD);

		// 设置线条左右Y坐标
		final r0.g_2.a_2 axisDependency = r0.g_2.a_2.LEFT;
		DataA.d = axisDependency;
		DataB.d = axisDependency;
		DataC.d = axisDependency;
		DataD.d = axisDependency;
		DataA.v = false;
		DataB.v = false;
		DataC.v = false;
		DataD.v = false;
		DataA.g = false;
		DataB.g = false;
		DataC.g = false;
		DataD.g = false;
		// 设置线条显示颜色
		DataA.X(colorRed);
		DataB.X(colorYellow);
		DataC.X(colorGreen);
		DataD.X(colorBlue);

		DataA.w = true;
		DataB.w = true;
		DataC.w = true;
		DataD.w = true;

		// Only two sets are added for two batteries, which is why every use of sets 2 and 3 is
		// guarded by battNum == 4.
		dataSets.add(DataA);
		dataSets.add(DataB);
		if (battNum == 4) {
			dataSets.add(DataC);
			dataSets.add(DataD);
		}

		// [--3.设置数据标签--]
		ArrayList<String> xVals = new ArrayList<String>();
		// The 144 initial strings match the 144-point visible range set just below.
		for (int item = 0; item < 144; item++)
			xVals.add(item + " ");

		// [--4.生成数据--]
		chartData = new s0.h_2(xVals, dataSets);

		chart.setData(chartData);
		chart.setVisibleXRangeMaximum(144);
		chart.invalidate();

		// [--5.设置图表样式及坐标轴--]
		chart.setBackgroundColor(Color.BLACK);
		chart.setDescription("");
		chart.setDescriptionColor(Color.rgb(227, 135, 0));
		chart.setDescriptionTextSize(16f);
		chart.setNoDataTextDescription(getString(R.string.check_connection));
		chart.setDrawGridBackground(false);
		chart.setGridBackgroundColor(Color.rgb(255, 0, 0));
		chart.setDrawBorders(false);
		chart.setBorderColor(Color.rgb(236, 228, 126));
		chart.setBorderWidth(20f);
		chart.setTouchEnabled(true);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setPinchZoom(false);
		chart.setDoubleTapToZoomEnabled(false);
		chart.setHighlightPerDragEnabled(true);
		chart.setAutoScaleMinMaxEnabled(false);
		chart.setDragDecelerationEnabled(true);
		chart.setDragDecelerationFrictionCoef(0.99f);
		chart.getAxisRight().g = false;

		xAxis.a = true;
		xAxis.h = true;
		xAxis.g = true;
		xAxis.i = true;
		xAxis.e = Color.rgb(249, 248, 131);
		xAxis.d = a1.f_2.c(6f);
		xAxis.f = Color.rgb(60, 60, 60);
		// A 40 px dash with a zero-length gap, so the grid line draws solid.
		xAxis.j = new DashPathEffect(new float[] { 40f, 0f }, 0f);
		xAxis.y = new TimeAxisFormatter();
		xAxis.x = true;
		xAxis.v = 4;
		xAxis.z = 5;

		leftAxis.e = Color.rgb(249, 248, 131);
		leftAxis.m = true;
		leftAxis.n = 15f;
		leftAxis.l = true;
		leftAxis.o = 0f;
		leftAxis.x = false;
		leftAxis.w = false;
		leftAxis.g = true;
		leftAxis.f = Color.rgb(60, 60, 60);
		leftAxis.u = 6;
		leftAxis.y = true;
		leftAxis.E = true;
		leftAxis.F = 0.01f;
		leftAxis.B = 2;
		leftAxis.q = new VoltageValueFormatter();

		chart.setData(chartData);

		final r0.c_2 legend = chart.getLegend();
		legend.h = 4;
		legend.i = 1;
		legend.j = a1.f_2.c(2f);
		legend.e = Color.WHITE;
		legend.a = false;

		// X轴方向的入场动画
		final o0.a_2 chartAnimator = chart.u;
		// ObjectAnimator drives phaseX from 0 to 1 over one second by calling the target's phaseX
		// setter on each frame, with chartAnimator.a attached as the update listener.
		final ObjectAnimator animator = ObjectAnimator.ofFloat(chartAnimator, "phaseX", new float[] { 0f, 1f });
		animator.setDuration(1000);
		animator.addUpdateListener(chartAnimator.a);
		animator.start();

		final HighlightMarkerView marker = new HighlightMarkerView(this);
		chart.setMarkerView(marker);

		chart.setOnTouchListener(touchListener);

		// Listens for the RSSI and connection broadcasts; onDestroy unregisters the receiver,
		// keeping registration paired per instance. The realtime click that follows draws the
		// seeded ring.
		IntentFilter f = new IntentFilter();
		f.addAction("HX_RSSI");
		f.addAction("HX_CONNECT");
		registerReceiver(statusReceiver, f);
		// 实时更新及显示状态
		realtimeButton.performClick();
	}

	/**
	 * Popup for a highlighted point that shows the matching set's name, the entry's time and its
	 * value with the volt unit.
	 */
	public final class HighlightMarkerView extends r0.e {
		/**
		 * Field initializers run after super(context, R.layout.marker_view) returns, so these
		 * lookups happen after that constructor has finished.
		 */
		public final TextView voltageView = findViewById(R.id.tvHlVoltage);

		public final TextView timeView = findViewById(R.id.tvHlTime);

		public final TextView batteryView = findViewById(R.id.tvHlBattery);

		public HighlightMarkerView(Context context) {
			super(context, R.layout.marker_view);
		}

		@Override
		public final void c(s0.g_2 entry) {
			batteryView.setText("");
			// The text ends up as i() of the last set for which k(entry) holds, and stays empty
			// when no set matches.
			for (int index = 0; index < chartData.e(); index++) {
				if (chartData.d(index).k(entry)) {
					batteryView.setText("" + chartData.d(index).i());
				}
			}
			final TimeAxisFormatter formatter = new TimeAxisFormatter();
			// 当前点对应的时间
			timeView.setText("" + formatter.b("", entry.c));

			voltageView.setText(entry.f() + getString(R.string.volt_unit)); // 当前点对应的值
		}

		@Override
		public final int a() {
			// Offsets of minus half the width and minus the full height; a view 200 by 80 px gives
			// -100 and -80.
			return -(getWidth() / 2);
		}

		@Override
		public final int b() {
			return -getHeight();
		}
	}

	/**
	 * "#0.00" keeps at least one integer digit and two decimals, so 3.5 prints as 3.50 and 0.123
	 * as 0.12, each followed by the volt unit.
	 */
	public final class VoltageValueFormatter implements t0.d_2 {
		public final DecimalFormat format;

		public VoltageValueFormatter() {
			format = new DecimalFormat("#0.00");
		}

		@Override
		public final String a(float value) {
			return format.format(value) + getString(R.string.volt_unit);
		}
	}

	public static final class TimeAxisFormatter implements t0.c_2 {
		TimeAxisFormatter() {
		}

		/**
		 * 实现X轴时间标签格式化函数
		 */
		@Override
		public final String b(String originalValue, int index) {
			final Time theTime = new Time();
			// In realtime each point lies one second before the next, counted back from rssiTime
			// by chartData.h() - index steps; a difference of 30 gives 30 s before the last RSSI
			// time. Hours are unpadded, so a label reads like 9:05:07.
			if (realtime) {
				// 设置起始时间，每一点前推一秒
				theTime.set(rssiTime.toMillis(true) - (chartData.h() - index) * 1000);
				// 标签不旋转
				xAxis.u = 0;
				final DecimalFormat minuteFormat = new DecimalFormat("00"), secondFormat = new DecimalFormat("00");
				return theTime.hour + ":" + minuteFormat.format(theTime.minute) + ":"
						+ secondFormat.format(theTime.second);
			}
			// The period in seconds comes from infoFieldB, high byte first and unsigned (bytes
			// 0x02, 0x58 give 600), or is 1 when both bytes are zero.
			final int cycle = infoFieldB[0] == 0 && infoFieldB[1] == 0 ? 1
					: ByteConverter.toInt(new byte[] { 0, 0, infoFieldB[0], infoFieldB[1] });
			// Seconds per point is the period times the requested day count. For example, a period
			// of 600 with 7 days gives 4200 s per point, which puts index 0 at 144 * 4200 = 604800
			// s, seven days, before rssiTime.
			final long itemCycle = cycle * historyRequest[1];
			// 设置起始时间，每一点前推一个采样周期
			theTime.set(rssiTime.toMillis(true) - (144 - (index)) * itemCycle * 1000);
			// Time.month counts from 0, hence the added one.
			final int month = theTime.month + 1;
			final DecimalFormat minuteFormat = new DecimalFormat("00");
			// 跨天时标签倾斜并显示日期
			if (rssiTime.yearDay != theTime.yearDay) {
				xAxis.u = -20;
				return month + "." + theTime.monthDay + " " + theTime.hour + ":"
						+ minuteFormat.format(theTime.minute);
			}
			xAxis.u = 0;
			return theTime.hour + ":" + minuteFormat.format(theTime.minute);
		}
	}

	/**
	 * 获取两字节组成的有符号整数
	 * 
	 * @param highByte
	 * @param lowByte
	 * @return
	 */
	public static int combineBytes(byte highByte, byte lowByte) {
		// Builds a big-endian int and sign-extends it by filling the top two bytes with 0xFF when
		// the high byte's top bit is set: 0xFF, 0x38 give -200, while 0x01, 0x2C give 300.
		final byte[] buffer = new byte[4];
		buffer[2] = highByte;
		buffer[3] = lowByte;
		if ((highByte & 0x80) == 0x80)
			buffer[0] = buffer[1] = (byte) 0xFF;
		else
			buffer[0] = buffer[1] = 0;

		return ByteConverter.toInt(buffer);
	}

	/**
	 * 根据进度条调整左侧Y轴的显示范围
	 */
	public static void updateAxisLimits() {
		// max and min are read from chartData's a and b fields.
		final float max = chartData.a, min = chartData.b;
		// Clamping progress to 1..100 avoids division by zero, and a lower progress widens the
		// range. For example, max 13, min 12 and progress 70 give 1 * 100 / 70 / 4 ≈ 0.357, so the
		// axis runs about 11.64 to 13.36; progress 100 adds 0.25 on each side, and progress 1 adds
		// 25.
		int progress = verticalSeekBar.getProgress();
		if (progress > 100)
			progress = 100;
		else if (progress <= 1)
			progress = 1;
		// 根据进度条得到的需要增加的两侧大小
		final float excursion = (max - min) * 100f / progress / 4f;
		leftAxis.m = true;
		leftAxis.n = max + excursion;
		leftAxis.l = true;
		leftAxis.o = min - excursion;
	}

	/**
	 * 按下图表左侧时显示进度条，否则隐藏
	 */
	public final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View view, final MotionEvent event) {
			lastTouchTime = System.currentTimeMillis();
			// On a press, a visible bar is always hidden; a hidden bar appears only when the press
			// lands left of x equal to the bar's width, a width that INVISIBLE still keeps.
			// Returning false leaves the event to the chart's own touch handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (verticalSeekBar.getVisibility() == View.VISIBLE || event.getX() >= findViewById(
						R.id.start_vertical_Seekbar).getWidth())
					verticalSeekBar.setVisibility(View.INVISIBLE);
				else
					verticalSeekBar.setVisibility(View.VISIBLE);
			}
			return false;
		}
	};

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.start_txt_deviceName :
				// Rename dialog prefilled with the current deviceName; confirming passes the text
				// field to RenameClickListener.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(null);
				builder.setTitle(R.string.input_new_name);

				View view = LayoutInflater.from(this).inflate(R.layout.rename, null);
				builder.setView(view);

				final TextView newNameValue = view.findViewById(R.id.new_name);

				newNameValue.setText(deviceName);

				builder.setPositiveButton(getString(R.string.rename), new RenameClickListener(newNameValue));
				builder.setNegativeButton(getString(R.string.cancel), new CancelClickListener());
				builder.show();
				break;
			// *****************
			// 变更模式操作
			// *****************
			case R.id.btn_realtime :
				// Set before the chart is rebuilt, so samples arriving from now on are plotted as
				// well as buffered.
				realtime = true;
				realtimeButton.setTextColor(Color.YELLOW);
				day1Button.setTextColor(Color.GRAY);
				day7Button.setTextColor(Color.GRAY);
				day14Button.setTextColor(Color.GRAY);
				day28Button.setTextColor(Color.GRAY);

				// resetChart restores 144 strings, which are then replaced with sampleCount
				// strings, one per x value up to the newest sample.
				resetChart();
				chartData.i.clear();
				for (int x = 0; x < sampleCount; x++)
					chartData.b(x + " ");
				// Replays the ring oldest first, starting at writeIndex and wrapping; for example,
				// writeIndex 250 adds slots 250..599 and then 0..249, so x values come out in
				// increasing order.
				for (int index = writeIndex, count = 0; count < samples[0].length; count++, index++) {
					if (index >= samples[0].length)
						index = 0;
					chartData.a(samples[0][index], 0);
					chartData.a(samples[1][index], 1);
					if (battNum == 4) {
						chartData.a(samples[2][index], 2);
						chartData.a(samples[3][index], 3);
					}
				}

				chartData.i();
				chart.i();
				chart.invalidate();
				break;
			case R.id.btn_day1 :
				// realtime is cleared before the request is written, so handleCharacteristic's
				// realtime check does not discard the replies.
				realtime = false;
				realtimeButton.setTextColor(Color.GRAY);
				day1Button.setTextColor(Color.YELLOW);
				day7Button.setTextColor(Color.GRAY);
				day14Button.setTextColor(Color.GRAY);
				day28Button.setTextColor(Color.GRAY);

				resetChart();
				// Byte 1 carries the day count, which TimeAxisFormatter later multiplies by the
				// period; the other three bytes are the same for every range button.
				historyRequest[0] = 0;
				historyRequest[1] = 1;
				historyRequest[2] = -112;
				historyRequest[3] = 0;
				DeviceScanActivity.writeCharacteristic(DeviceScanActivity.commandCharacteristic, historyRequest);
				break;
			case R.id.btn_day7 :
				realtime = false;
				realtimeButton.setTextColor(Color.GRAY);
				day1Button.setTextColor(Color.GRAY);
				day7Button.setTextColor(Color.YELLOW);
				day14Button.setTextColor(Color.GRAY);
				day28Button.setTextColor(Color.GRAY);

				resetChart();
				historyRequest[0] = 0;
				historyRequest[1] = 7;
				historyRequest[2] = -112;
				historyRequest[3] = 0;
				DeviceScanActivity.writeCharacteristic(DeviceScanActivity.commandCharacteristic, historyRequest);
				break;
			case R.id.btn_day14 :
				realtime = false;
				realtimeButton.setTextColor(Color.GRAY);
				day1Button.setTextColor(Color.GRAY);
				day7Button.setTextColor(Color.GRAY);
				day14Button.setTextColor(Color.YELLOW);
				day28Button.setTextColor(Color.GRAY);

				resetChart();
				historyRequest[0] = 0;
				historyRequest[1] = 14;
				historyRequest[2] = -112;
				historyRequest[3] = 0;
				DeviceScanActivity.writeCharacteristic(DeviceScanActivity.commandCharacteristic, historyRequest);
				break;
			case R.id.btn_day28 :
				realtime = false;
				realtimeButton.setTextColor(Color.GRAY);
				day1Button.setTextColor(Color.GRAY);
				day7Button.setTextColor(Color.GRAY);
				day14Button.setTextColor(Color.GRAY);
				day28Button.setTextColor(Color.YELLOW);

				resetChart();
				historyRequest[0] = 0;
				historyRequest[1] = 28;
				historyRequest[2] = -112;
				historyRequest[3] = 0;
				DeviceScanActivity.writeCharacteristic(DeviceScanActivity.commandCharacteristic, historyRequest);
				break;
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.start, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Single-byte code; only the clear_eeprom item fills it and writes it, to the sample
		// characteristic.
		final byte[] code = new byte[1];
		switch (item.getItemId()) {
			case R.id.factor_setting :
				final Intent factorIntent = new Intent();
				// Both child screens receive the battery count the same way this activity received
				// it.
				factorIntent.putExtra("batt_num", battNum);
				factorIntent.setClass(StartActivity.this, FactorSettingActivity.class);
				startActivity(factorIntent);
				break;
			case R.id.balance_control :
				final Intent intent = new Intent();
				intent.putExtra("batt_num", battNum);
				intent.setClass(StartActivity.this, BalanceControlActivity.class);
				startActivity(intent);
				break;
			case R.id.clear_eeprom :
				code[0] = 2;
				DeviceScanActivity.writeCharacteristic(DeviceScanActivity.sampleCharacteristic, code);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onDestroy() {
		Log.i("StartActivity", "---> onDestroy");
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(statusReceiver);
	}

	// 接收RSSI及连接状态的广播
	public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// 处理显示到界面上

			if (action.equals("HX_RSSI")) {
				// A missing RSSI extra shows 0; every RSSI broadcast also moves rssiTime, the
				// anchor of all X-axis time labels.
				int rssi = intent.getIntExtra("RSSI", 0);
				rssiView.setText(getString(R.string.rssi) + rssi + " " + getString(R.string.dbm));
				rssiTime.setToNow();
			} else if (action.equals("HX_CONNECT")) {
				// A missing status extra reads as 0 and shows disconnected; any nonzero value
				// shows connected.
				int connect = intent.getIntExtra("CONNECT_STATUC", 0);
				if (connect == 0) {
					connectStateView.setText(R.string.disconnected);
					connectStateView.setTextColor(Color.RED);
				} else {
					connectStateView.setText(R.string.connected);
					connectStateView.setTextColor(Color.GREEN);
				}

			}
		}
	};

	/**
	 * 通知轮询线程退出
	 */
	@Override
	public final void onStop() {
		// The 200 ms sleep on the calling thread spans two 100 ms loop passes, giving the poll
		// thread time to see stopped before super.onStop runs.
		stopped = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException error) {
			error.printStackTrace();
		}
		super.onStop();
	}
}
