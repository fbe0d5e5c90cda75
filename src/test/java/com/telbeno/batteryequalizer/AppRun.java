/*
 * Drives the whole app once against an EqualizerDevice, from the scan screen through the device's
 * advertisement and the connection to the live screen. Each screen's visible values are printed to
 * standard output rather than asserted. Host opens and advances the screens and closes them at the
 * end so the app's threads finish.
 */
package com.telbeno.batteryequalizer;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import equalizer.EqualizerDevice;

/**
 * Starts the app under Robolectric with the equalizer stand-in in range, and prints what its
 * screens show. Run by the README's start command; surefire's default patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() {
        // Sets Robolectric's clock to the real current time, so clock-derived values the screens
        // show start from the present.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        EqualizerDevice device = new EqualizerDevice();
        // The scan screen opens before the device advertises so the scan is running when the
        // advertisement comes; idle then delivers it to the list.
        DeviceScanActivity scan = Host.scan();
        device.advertise();
        Host.idle();
        System.out.println("Scan list:");
        for (int row = 0; row < scan.listAdapter.getCount(); row++) {
            // Each row's view is built fresh from the adapter, passing no view to reuse.
            View view = scan.listAdapter.getView(row, null, scan.getListView());
            StringBuilder line = new StringBuilder(" ");
            for (int id : new int[]{R.id.device_name, R.id.device_address, R.id.list_A_volt, R.id.list_B_volt,
                    R.id.list_C_volt, R.id.list_D_volt, R.id.device_txPower_rssi}) {
                line.append("  ").append(Host.text(view.findViewById(id)));
            }
            System.out.println(line);
        }
        StartActivity live = Host.connect(scan, device);
        // await gives up after five seconds without failing the run, so the printout then shows
        // whatever had arrived by then.
        Host.await(() -> StartActivity.sampleCount > 602);
        System.out.println("Live screen:");
        System.out.println("  name        " + StartActivity.deviceNameView.getText());
        System.out.println("  connection  " + StartActivity.connectStateView.getText());
        System.out.println("  signal      " + StartActivity.rssiView.getText());
        for (TextView voltage : new TextView[]{StartActivity.adcViewA, StartActivity.adcViewB, StartActivity.adcViewC,
                StartActivity.adcViewD}) {
            System.out.println("  voltage     " + voltage.getText() + " V");
        }
        System.out.println("  run time    " + StartActivity.runTimeView.getText());
        // Reads the chart under the StartActivity class lock, the same lock the tests take around
        // chart reads.
        synchronized (StartActivity.class) {
            for (int set = 0; set < StartActivity.chartData.e(); set++) {
                s0.i_2 series = StartActivity.chartData.d(set);
                s0.g_2 last = series.entries.get(series.entries.size() - 1);
                System.out.printf("  chart       %s: %d points, last %.2f V at %s%n", series.i(), series.entries.size(),
                        last.f(), StartActivity.xAxis.y.b("", last.c));
            }
        }
        // Stops every screen and waits for the polling threads, so the run can end.
        Host.closeAll();
    }
}
