/*
 * Tests the live screen, StartActivity, against an EqualizerDevice. It covers polled samples
 * reaching readings and chart, hiding rows for two cells, connection state and signal, history
 * requests and replies, and ignoring malformed packets. It also covers renaming, the seek bar that
 * sets the Y range, the tap marker, the menu and the history time labels. Most tests connect
 * through open, read StartActivity's static views and chart, and use Host.await for values the
 * app's threads fill in. Chart reads that race with polling take the StartActivity class lock.
 */
package com.telbeno.batteryequalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.function.Predicate;

import equalizer.EqualizerDevice;

@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {
    /**
     * A fresh device per test, since JUnit makes a new instance for each test method.
     */
    private final EqualizerDevice device = new EqualizerDevice();
    private StartActivity live;

    private void open() {
        live = Host.connect(Host.scan(), device);
    }

    @After
    public void close() {
        Host.closeAll();
    }

    private static s0.i_2 series(int index) {
        return StartActivity.chartData.d(index);
    }

    /**
     * Throws IndexOutOfBoundsException when the series has no entries.
     */
    private static s0.g_2 last(int index) {
        return series(index).entries.get(series(index).entries.size() - 1);
    }

    private static void click(StartActivity live, int id) {
        live.findViewById(id).performClick();
        // Idling after the click runs the work the click posted before the caller asserts.
        Host.idle();
    }

    /**
     * The device notifies the app of a packet on the given characteristic.
     */
    private static void reply(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Calls the service's GATT callback directly on the test thread, so the packet is handled
        // before reply returns and can be checked at once.
        characteristic.setValue(value);
        DeviceScanActivity.bleService.gattCallback.onCharacteristicChanged(DeviceScanActivity.bleService.bluetoothGatt,
                characteristic);
    }

    @Test
    public void pollsSamplesIntoTheChartAndReadings() {
        open();
        // 1:02:05 is a run time of 3725 seconds.
        assertTrue(Host.await(() -> StartActivity.sampleCount > 600
                && "1:02:05".equals(Host.text(StartActivity.runTimeView))));
        synchronized (StartActivity.class) {
            assertEquals(4, StartActivity.chartData.e());
            assertEquals(600, last(0).c);
            assertEquals(13.2f, last(0).f(), 0.001f);
            assertEquals(13.5f, last(3).f(), 0.001f);
            float[] matrix = new float[9];
            StartActivity.chart.t.a.getValues(matrix);
            assertEquals(144f, StartActivity.xAxis.p / matrix[Matrix.MSCALE_X], 1f);
            assertTrue(StartActivity.xAxis.y.b("", 600).matches("\\d{1,2}:\\d\\d:\\d\\d"));
        }
        assertEquals("Equalizer", Host.text(StartActivity.deviceNameView));
        assertEquals("13.20", Host.text(StartActivity.adcViewA));
        assertEquals("13.50", Host.text(StartActivity.adcViewD));
        // Pause then resume must leave exactly one PollThread.
        Host.pauseAndResume(live);
        assertTrue(Host.await(() -> Host.running(StartActivity.PollThread.class::isInstance) == 1));
    }

    @Test
    public void twoCellsChartTwoSeriesAndHideTheirSecondRow() {
        // Two cells give two series and hide the second row of voltages.
        device.cellCount = 2;
        open();
        assertEquals(2, StartActivity.chartData.e());
        assertEquals(View.GONE, live.findViewById(R.id.batt_volt_row1).getVisibility());
        click(live, R.id.btn_day1);
        assertEquals(144, series(1).entries.size());
    }

    @Test
    public void showsSignalAndConnectionState() {
        // Snapshots existing threads so only a Timer thread started by this test counts;
        // java.util.Timer names its threads Timer- followed by a number.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Predicate<Thread> rssiTimer = thread -> thread.getName().startsWith("Timer-") && !before.contains(thread);
        open();
        assertEquals("Connected", Host.text(StartActivity.connectStateView));
        assertEquals(Color.GREEN, StartActivity.connectStateView.getCurrentTextColor());
        device.rssi = -72;
        // The signal is read periodically, so the new RSSI shows only after waiting.
        assertTrue(Host.await(() -> "RSSI -72 dBm".equals(Host.text(StartActivity.rssiView))));
        ShadowBluetoothGatt gatt = shadowOf(DeviceScanActivity.bleService.bluetoothGatt);
        // Disconnecting turns the state red and must end the signal timer thread.
        gatt.notifyDisconnection(device.address);
        Host.idle();
        assertEquals("Disconnected", Host.text(StartActivity.connectStateView));
        assertEquals(Color.RED, StartActivity.connectStateView.getCurrentTextColor());
        assertTrue(Host.await(() -> Host.running(rssiTimer) == 0));
        // Reconnecting must start exactly one new timer thread and turn the state green again.
        gatt.notifyConnection(device.address);
        Host.idle();
        assertEquals(1, Host.running(rssiTimer));
        assertEquals("Connected", Host.text(StartActivity.connectStateView));
        assertEquals(Color.GREEN, StartActivity.connectStateView.getCurrentTextColor());
    }

    @Test
    public void historyButtonsPlotTheDevicesPacketsAndRealtimeReplays() {
        open();
        // Waits until an info packet has set infoFieldB before asking for history.
        assertTrue(Host.await(() -> StartActivity.infoFieldB[1] != 0));
        live.findViewById(R.id.btn_day7).performClick();
        // The command is checked before idling, so it is written during the click itself.
        assertArrayEquals(new byte[]{0, 7, (byte) 0x90, 0}, DeviceScanActivity.commandCharacteristic.getValue());
        Host.idle();
        for (int set = 0; set < 4; set++) {
            assertEquals(144, series(set).entries.size());
            assertEquals(0, series(set).entries.get(0).c);
            assertEquals(143, last(set).c);
            // The device's last history values step by 0.1 V per battery, from 13.2 for A to 13.5
            // for D.
            assertEquals(13.2f + set / 10f, last(set).f(), 0.001f);
        }
        assertTrue(StartActivity.xAxis.y.b("", 0).matches("\\d{1,2}\\.\\d{1,2} \\d{1,2}:\\d\\d"));
        // Back in realtime the chart again shows the 600 polled samples.
        click(live, R.id.btn_realtime);
        assertTrue(StartActivity.realtime);
        assertEquals(600, series(0).entries.size());
    }

    @Test
    public void packetsThatBreakTheLayoutAreIgnored() {
        open();
        // UiUpdateTask reads eight sample bytes for four voltages, so a seven-byte sample must not
        // be stored.
        byte[] shortSample = new byte[7];
        reply(DeviceScanActivity.sampleCharacteristic, shortSample);
        assertTrue(StartActivity.sampleBytes != shortSample);
        byte[] shortInfo = new byte[15];
        // 0x7F is a marker; a 15-byte info packet is rejected, so the marker never reaches
        // infoFieldB.
        shortInfo[9] = 0x7F;
        reply(DeviceScanActivity.infoCharacteristic, shortInfo);
        assertTrue(StartActivity.infoFieldB[1] != 0x7F);
        byte[] history = new byte[20];
        // Bytes 0x0F 0x27, low byte first, make 9999, which the accepted packet below shows as
        // 99.99; in realtime mode this history packet is ignored, so nothing reaches 99.
        history[2] = 0x0F;
        history[3] = 0x27;
        reply(DeviceScanActivity.commandCharacteristic, history);
        synchronized (StartActivity.class) {
            for (s0.g_2 entry : series(0).entries) {
                assertTrue(entry.f() < 99f);
            }
        }

        click(live, R.id.btn_day1);
        // The series is emptied so that any entry added by the rejected packets below would show.
        series(0).clear();
        byte[][] bad = {{4, 0}, {0, 16}, {-1, 0}, {0, -1}};
        for (byte[] header : bad) {
            history[0] = header[0];
            history[1] = header[1];
            reply(DeviceScanActivity.commandCharacteristic, history);
        }
        // A 19-byte packet is also rejected; a full one carries a two-byte header and nine
        // two-byte values.
        reply(DeviceScanActivity.commandCharacteristic, new byte[19]);
        assertEquals(0, series(0).entries.size());
        history[0] = 0;
        history[1] = 2;
        // Header 0, 2 is accepted, adding nine entries, the first with c at 18 and value 99.99.
        reply(DeviceScanActivity.commandCharacteristic, history);
        assertEquals(9, series(0).entries.size());
        assertEquals(18, series(0).entries.get(0).c);
        assertEquals(99.99f, series(0).entries.get(0).f(), 0.001f);
    }

    @Test
    public void renameWritesTheTrimmedNameAndCancelKeepsIt() {
        open();
        assertTrue(Host.await(() -> "Equalizer".equals(Host.text(StartActivity.deviceNameView))));
        // The dialog starts with the current name filled in.
        StartActivity.deviceNameView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.new_name);
        assertEquals("Equalizer", name.getText().toString());
        name.setText("  Shed bank ");
        // The device receives the name with surrounding spaces trimmed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Shed bank", device.name);
        int samples = StartActivity.sampleCount;
        // The label is checked only after a later sample arrives, by when the new name has come
        // back from the device.
        assertTrue(Host.await(() -> StartActivity.sampleCount > samples));
        assertEquals("Shed bank", Host.text(StartActivity.deviceNameView));

        StartActivity.deviceNameView.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.new_name)).setText("Other");
        // Cancel discards the typed text; neither the device nor the label changes.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals("Shed bank", device.name);
        assertEquals("Shed bank", Host.text(StartActivity.deviceNameView));
    }

    @Test
    public void leftStripShowsTheSeekBarThatScalesTheYAxis() {
        open();
        click(live, R.id.btn_day1);
        View bar = StartActivity.verticalSeekBar;
        // A touch on the chart within the bar's width shows the bar; one at three times that width
        // hides it again.
        Host.touch(StartActivity.chart, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 100);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // On a bar of max 100, y at 80% of the height gives 100 - 80 = 20, as in VerticalSeekBar's
        // mapping.
        Host.touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 0.8f);
        int progress = StartActivity.verticalSeekBar.getProgress();
        assertEquals(20, progress, 1);
        // With progress 20, the excursion is 0.3 × 100 / 20 / 4 = 0.375, where 0.3 is the gap
        // between battery A's 13.2 V and battery D's 13.5 V.
        float excursion = 0.3f * 100f / progress / 4f;
        assertEquals(13.5f + excursion, StartActivity.leftAxis.n, 0.001f);
        assertEquals(13.2f - excursion, StartActivity.leftAxis.o, 0.001f);
        Host.touch(StartActivity.chart, MotionEvent.ACTION_DOWN, bar.getWidth() * 3f, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void yRangeProgressIsClampedToOneToAHundred() {
        open();
        click(live, R.id.btn_day1);
        // Progress 150 on max 200 acts as 100, adding 0.3 × 100 / 100 / 4 = 0.075, while progress
        // 0 acts as 1, giving 0.3 × 100 / 4 = 7.5, which is 0.3 × 25.
        StartActivity.verticalSeekBar.setMax(200);
        StartActivity.verticalSeekBar.setProgress(150);
        assertEquals(13.5f + 0.3f / 4f, StartActivity.leftAxis.n, 0.001f);
        StartActivity.verticalSeekBar.setProgress(0);
        assertEquals(13.2f - 0.3f * 25f, StartActivity.leftAxis.o, 0.001f);
    }

    @Test
    public void tappedPointShowsItsMarker() {
        open();
        click(live, R.id.btn_day1);
        View chart = StartActivity.chart;
        // y is placed at the fraction (n - 13.3) / (n - o) of the chart height, where battery B's
        // 13.3 V line lies.
        float y = (StartActivity.leftAxis.n - 13.3f) / (StartActivity.leftAxis.n - StartActivity.leftAxis.o)
                * chart.getHeight();
        Host.touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, y);
        Host.touch(chart, MotionEvent.ACTION_UP, chart.getWidth() / 2f, y);
        // The marker is read by reflection from the chart's private marker field.
        StartActivity.HighlightMarkerView marker = ReflectionHelpers.getField(chart, "marker");
        assertEquals("13.3V", Host.text(marker.voltageView));
        assertEquals("Battery B", Host.text(marker.batteryView));
        assertEquals(StartActivity.xAxis.y.b("", 72), Host.text(marker.timeView));
    }

    @Test
    public void menuOpensTheScreensAndClearsTheHistory() {
        open();
        Menu menu = shadowOf(live).getOptionsMenu();
        assertEquals("Factor setting", menu.findItem(R.id.factor_setting).getTitle());
        live.onOptionsItemSelected(menu.findItem(R.id.factor_setting));
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals(FactorSettingActivity.class.getName(), intent.getComponent().getClassName());
        // Both screens are sent batt_num 4, the device's cell count.
        assertEquals(4, intent.getIntExtra("batt_num", 0));
        live.onOptionsItemSelected(menu.findItem(R.id.balance_control));
        intent = shadowOf(live).getNextStartedActivity();
        assertEquals(BalanceControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("batt_num", 0));

        // Clearing the stored history writes the single command byte 2 to the sample
        // characteristic, and the day's history then reads back as 0.
        live.onOptionsItemSelected(menu.findItem(R.id.clear_eeprom));
        assertArrayEquals(new byte[]{2}, DeviceScanActivity.sampleCharacteristic.getValue());
        click(live, R.id.btn_day1);
        assertEquals(0f, last(0).f(), 0f);
    }

    @Test
    public void historyLabelsShowTheDateOnlyForOtherDays() {
        // Sets StartActivity's statics directly, with no connection, so the labels depend only on
        // these values.
        StartActivity.xAxis = new r0.f_2();
        StartActivity.realtime = false;
        StartActivity.historyRequest[1] = 1;
        StartActivity.infoFieldB[0] = 0x02;
        StartActivity.infoFieldB[1] = 0x58;
        StartActivity.rssiTime.set(0, 30, 12, 15, 5, 2026);
        // normalize(true) recomputes rssiTime's derived fields from those set before labels are
        // built from it.
        StartActivity.rssiTime.normalize(true);
        StartActivity.TimeAxisFormatter labels = new StartActivity.TimeAxisFormatter();
        // Index 0 falls on an earlier day than rssiTime, so its label carries the day, while index
        // 143 falls on the same day and shows only the time.
        assertEquals("6.14 12:30", labels.b("", 0));
        assertEquals(-20, StartActivity.xAxis.u);
        assertEquals("12:20", labels.b("", 143));
        assertEquals(0, StartActivity.xAxis.u);
        // With infoFieldB zeroed, index 0 falls on rssiTime's own day and gets a time-only label.
        StartActivity.infoFieldB[0] = StartActivity.infoFieldB[1] = 0;
        assertEquals("12:27", labels.b("", 0));
    }
}
