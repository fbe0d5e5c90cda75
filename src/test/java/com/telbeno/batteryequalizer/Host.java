/*
 * Test host shared by the screen tests and AppRun. It records every ActivityController it opens in
 * screens and marks in covered those already paused and stopped under a newer screen. closeAll
 * tears them all down. Tests call scan first, then connect or fromMenu, which follow the intent
 * each screen started. idle and await drain Robolectric's main looper while the app's own threads
 * run in real time.
 */
package com.telbeno.batteryequalizer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import equalizer.EqualizerDevice;

/**
 * Plays Android's part for the start and the tests: it grants the Bluetooth permissions, has the
 * BLE feature, runs the screens the app starts and lets time pass for the app's threads.
 */
final class Host {
    /**
     * Kept in opening order so closeAll can destroy the newest screen first.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Controllers already paused and stopped, so neither next nor closeAll moves them through
     * those steps again.
     */
    private static final Set<ActivityController<?>> covered = new HashSet<>();

    static void grantPermissions() {
        Application application = RuntimeEnvironment.getApplication();
        // Both the newer scan and connect permissions and the location ones are granted, so the
        // app's checks pass whichever it asks for.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    static <T extends Activity> T open(ActivityController<T> controller) {
        screens.add(controller);
        // setup runs create, start, resume and makes the screen visible, so the returned activity
        // is ready for clicks.
        return controller.setup().get();
    }

    /**
     * The launcher screen, with the permissions granted.
     */
    static DeviceScanActivity scan() {
        grantPermissions();
        return open(Robolectric.buildActivity(DeviceScanActivity.class));
    }

    /**
     * Opens the screen the given one started last, with the intent it gave; the given one is
     * paused and stopped beneath it.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        for (ActivityController<?> screen : screens) {
            // covered.add is false when the screen was already covered, so a screen left twice is
            // stopped only once.
            if (screen.get() == from && covered.add(screen)) {
                screen.pause().stop();
            }
        }
        // getNextStartedActivity takes the intent the earlier screen recorded as started, extras
        // included, so the new screen sees what the app sent.
        return open(Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()));
    }

    /**
     * The device advertises and its row, the first, is tapped.
     */
    static void tapRow(DeviceScanActivity scan, EqualizerDevice device) {
        device.advertise();
        idle();
        // Clicks position 0, taking the device's row to be first in the list.
        shadowOf(scan.getListView()).performItemClick(0);
    }

    /**
     * The device's row is tapped and the live screen opens once connected.
     */
    static StartActivity connect(DeviceScanActivity scan, EqualizerDevice device) {
        tapRow(scan, device);
        // Idling lets the connection callbacks and the start of the live screen run, so its intent
        // is recorded before next reads it.
        idle();
        return next(scan, StartActivity.class);
    }

    /**
     * Connects to the device and opens the screen of the live screen's menu item.
     */
    static <T extends Activity> T fromMenu(EqualizerDevice device, int item, Class<T> type) {
        StartActivity live = connect(scan(), device);
        shadowOf(live).clickMenuItem(item);
        return next(live, type);
    }

    /**
     * Pauses the screen and resumes it, as when a dialog covers it for a moment.
     */
    static void pauseAndResume(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                // Every controller for this activity is paused and resumed, running onPause and
                // onResume as the app would see them.
                controller.pause().resume();
            }
        }
    }

    static long running(Predicate<Thread> kind) {
        // Counts matching live threads across the whole JVM, which the tests use to check that
        // exactly one polling thread is left.
        return Thread.getAllStackTraces().keySet().stream().filter(kind).count();
    }

    static void touch(View view, int action, float x, float y) {
        // Down and event time and meta state are all 0; the event is recycled once dispatch
        // returns.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static String text(View view) {
        // Throws ClassCastException if the view isn't a TextView.
        return ((android.widget.TextView) view).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds of the app's
     * threads.
     */
    static boolean await(BooleanSupplier condition) {
        // The deadline is in wall-clock time; each round drains the looper, checks, then sleeps 20
        // ms so background threads can post more work. It returns false if the condition never
        // holds, so callers wrap it in assertTrue.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than leaving the loop early, so the wait
                // still runs to its deadline.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /**
     * Closes every screen opened, last first, and waits for the polling threads to end, so that
     * none outlives its test.
     */
    static void closeAll() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> screen = screens.get(i);
            // Screens that are already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                // Covered screens were already paused and stopped, so only the others go through
                // those steps before being destroyed.
                if (!covered.contains(screen)) {
                    screen.pause().stop();
                }
                screen.destroy();
            }
        }
        // Clearing both static collections means the next test starts with no screens on record.
        screens.clear();
        covered.clear();
        // join has no timeout, so closeAll returns only once every thread of these three kinds has
        // ended; stopping or destroying the screens has to make them finish.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof StartActivity.PollThread || thread instanceof FactorSettingActivity.SamplingThread
                    || thread instanceof BalanceControlActivity.PollingThread) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
