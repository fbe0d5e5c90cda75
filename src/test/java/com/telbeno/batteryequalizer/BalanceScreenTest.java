/*
 * Checks the balance screen against an EqualizerDevice. It covers showing the device's voltages,
 * currents and slider values, toggling the automatic control bit with the switch, and sending all
 * four balance values when a slider is released in manual mode. Every test reaches the screen
 * through the live screen's menu, and the After hook closes all screens and waits for polling
 * threads so none runs into the next test.
 */
package com.telbeno.batteryequalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import equalizer.EqualizerDevice;

@RunWith(RobolectricTestRunner.class)
public class BalanceScreenTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh device with its own
     * control and balance values.
     */
    private final EqualizerDevice device = new EqualizerDevice();

    @After
    public void close() {
        Host.closeAll();
    }

    /**
     * The balance screen, opened from the live screen's menu.
     */
    private BalanceControlActivity open() {
        return Host.fromMenu(device, R.id.balance_control, BalanceControlActivity.class);
    }

    @Test
    public void showsTheDevicesValuesAndFillsTheSliders() {
        BalanceControlActivity balance = open();
        // Values arrive by polling, so the test waits until both a reading and a slider have been
        // filled before checking the rest without waiting.
        assertTrue(Host.await(() -> "13.20".equals(Host.text(BalanceControlActivity.voltA))
                && BalanceControlActivity.seekBarD.getProgress() == 40));
        assertEquals("13.50", Host.text(BalanceControlActivity.voltD));
        assertEquals("1.20", Host.text(BalanceControlActivity.currentA));
        assertEquals("-0.35", Host.text(BalanceControlActivity.currentB));
        assertEquals("Automatic", Host.text(BalanceControlActivity.autoSwitch));
        assertTrue(BalanceControlActivity.autoSwitch.isChecked());
        assertEquals(10, BalanceControlActivity.seekBarA.getProgress());
        assertEquals("40", Host.text(BalanceControlActivity.balanceValueD));
        // A pause followed by a resume must leave exactly one PollingThread, not the old one plus
        // a new one.
        Host.pauseAndResume(balance);
        assertTrue(Host.await(() -> Host.running(BalanceControlActivity.PollingThread.class::isInstance) == 1));
    }

    @Test
    public void switchSetsOrClearsTheAutomaticBit() {
        // Going from 0x15 to 0x05 clears only bit 0x10, which the switch shows as Automatic; the
        // second click sets it back, and the other bits stay as they were.
        device.control = 0x15;
        open();
        assertTrue(Host.await(() -> "Automatic".equals(Host.text(BalanceControlActivity.autoSwitch))));
        BalanceControlActivity.autoSwitch.performClick();
        assertEquals(0x05, device.control);
        assertTrue(Host.await(() -> "Manual".equals(Host.text(BalanceControlActivity.autoSwitch))));
        BalanceControlActivity.autoSwitch.performClick();
        assertEquals(0x15, device.control);
    }

    @Test
    public void releasingASliderInManualModeSendsAllFourValues() {
        // Control 0 leaves the automatic bit clear, so the screen starts in Manual and a released
        // slider is sent.
        device.control = 0;
        BalanceControlActivity balance = open();
        assertTrue(Host.await(() -> "Manual".equals(Host.text(BalanceControlActivity.autoSwitch))
                && BalanceControlActivity.seekBarD.getProgress() == 40));
        SeekBar slider = BalanceControlActivity.seekBarA;
        // The exact progress depends on how the bar lays out its track, so only a range around 75
        // is checked.
        Host.touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.75f, slider.getHeight() / 2f);
        Host.touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * 0.75f, slider.getHeight() / 2f);
        int progress = slider.getProgress();
        assertTrue(progress > 60 && progress < 90);
        // Only A changed; B, C and D still carry the 20, 30 and 40 read from the device, showing
        // all four are written together.
        assertArrayEquals(new byte[]{(byte) progress, 20, 30, 40}, device.balance);
        assertEquals("" + progress, Host.text(BalanceControlActivity.balanceValueA));
        // The back button finishes the screen.
        balance.findViewById(R.id.btn_back).performClick();
        assertTrue(balance.isFinishing());
    }
}
