/*
 * Exercises the factor setting screen against an EqualizerDevice. It covers live values, the
 * balance switch's control bit, keeping the reference points across a new instance, and deriving
 * factor and offset from two ADC readings. It also covers rejecting an out-of-range factor and
 * saving a factor, then reading the stored values back. readAdc sets a cell voltage on the device
 * and taps an ADC view, whose reading comes back asynchronously. That is why nearly every check
 * goes through Host.await.
 */
package com.telbeno.batteryequalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import equalizer.EqualizerDevice;

@RunWith(RobolectricTestRunner.class)
public class FactorScreenTest {
    private final EqualizerDevice device = new EqualizerDevice();

    @After
    public void close() {
        Host.closeAll();
    }

    /**
     * The factor screen, opened from the live screen's menu.
     */
    private FactorSettingActivity open() {
        return Host.fromMenu(device, R.id.factor_setting, FactorSettingActivity.class);
    }

    /**
     * Reads through Robolectric's shadow which drawable resource the button was given, so the
     * enabled and disabled save icons can be told apart.
     */
    private static int saveIcon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes battery A's two ADC readings with the cell at the two voltages.
     */
    private void readAdc(int first, int second) {
        // The ADC view shows twice the set voltage, so 500 reads back as 1000 and 1200 as 2400.
        device.setVoltage(0, first);
        FactorSettingActivity.battAAdc1View.performClick();
        assertTrue(Host.await(() -> Host.text(FactorSettingActivity.battAAdc1View).equals("" + first * 2)));
        device.setVoltage(0, second);
        FactorSettingActivity.battAAdc2View.performClick();
        assertTrue(Host.await(() -> Host.text(FactorSettingActivity.battAAdc2View).equals("" + second * 2)));
    }

    @Test
    public void showsTheDevicesLiveValues() {
        // Two cells hide the C and D rows; control 0x0C includes bit 0x04, which the switch shows
        // as On.
        device.cellCount = 2;
        device.control = 0x0C;
        FactorSettingActivity factor = open();
        assertTrue(Host.await(() -> "13.20".equals(Host.text(FactorSettingActivity.battAVoltageView))
                && "25.50".equals(Host.text(FactorSettingActivity.boardTempView))));
        assertTrue(FactorSettingActivity.balanceSwitch.isChecked());
        assertEquals("On", Host.text(FactorSettingActivity.balanceSwitch));
        assertEquals(View.GONE, factor.findViewById(R.id.battC_factor).getVisibility());
        assertEquals(View.GONE, factor.findViewById(R.id.battD_factor).getVisibility());
        // Changing the device's voltage after opening proves the screen keeps sampling rather than
        // reading once.
        device.setVoltage(1, 1255);
        assertTrue(Host.await(() -> "12.55".equals(Host.text(FactorSettingActivity.battBVoltageView))));
        Host.pauseAndResume(factor);
        // Pause then resume must leave exactly one SamplingThread running.
        assertTrue(Host.await(() -> Host.running(FactorSettingActivity.SamplingThread.class::isInstance) == 1));
    }

    @Test
    public void balanceSwitchWritesTheControlByte() {
        open();
        // The default control has bit 0x04 clear, so the switch starts Off.
        assertTrue(Host.await(() -> "Off".equals(Host.text(FactorSettingActivity.balanceSwitch))));
        FactorSettingActivity.balanceSwitch.performClick();
        // The write is checked right after the click without waiting: 0x18 becomes 0x1C, and the
        // next click clears the bit back to 0x18 while the label follows asynchronously.
        assertEquals(0x1C, device.control);
        assertTrue(Host.await(() -> "On".equals(Host.text(FactorSettingActivity.balanceSwitch))));
        FactorSettingActivity.balanceSwitch.performClick();
        assertEquals(0x18, device.control);
        assertTrue(Host.await(() -> "Off".equals(Host.text(FactorSettingActivity.balanceSwitch))));
    }

    @Test
    public void referencePointsAreKeptAndBadTextIgnored() {
        open();
        // A parseable first point is kept and redisplayed with two decimals, while the unparseable
        // second point is ignored and 12.00 stays.
        FactorSettingActivity.point1Edit.setText("3.7");
        FactorSettingActivity.point2Edit.setText("abc");
        Host.open(Robolectric.buildActivity(FactorSettingActivity.class, new Intent().putExtra("batt_num", 4)));
        assertEquals("3.70", Host.text(FactorSettingActivity.point1Edit));
        assertEquals("12.00", Host.text(FactorSettingActivity.point2Edit));
    }

    @Test
    public void twoReadingsGiveFactorAndOffset() {
        open();
        readAdc(500, 1200);
        // Readings of 1000 and 2400 give factor 4096 and offset 0, the same result computeFactor
        // returns for these numbers below, so the save button is enabled.
        assertTrue(Host.await(() -> "4096".equals(Host.text(FactorSettingActivity.battAFactorEdit))));
        assertEquals("0", Host.text(FactorSettingActivity.battAOffsetEdit));
        assertTrue(FactorSettingActivity.battAWriteButton.isEnabled());
        assertEquals(R.drawable.ic_save, saveIcon(FactorSettingActivity.battAWriteButton));
    }

    @Test
    public void outOfRangeFactorIsZeroAndCannotBeSaved() {
        // Swapping both pairs gives the same factor, so the order in which the two points are
        // taken doesn't matter.
        assertEquals(4096, FactorSettingActivity.computeFactor(500, 1200, 1000, 2400));
        assertEquals(4096, FactorSettingActivity.computeFactor(1200, 500, 2400, 1000));
        open();
        readAdc(500, 1200);
        // A second pair of readings, 1000 and 1002, replaces the good result; that pair yields a
        // factor shown as 0, so saving is disabled and the icon switches.
        readAdc(500, 501);
        assertTrue(Host.await(() -> "0".equals(Host.text(FactorSettingActivity.battAFactorEdit))));
        assertEquals("0", Host.text(FactorSettingActivity.battAOffsetEdit));
        assertFalse(FactorSettingActivity.battAWriteButton.isEnabled());
        assertEquals(R.drawable.ic_save_disable, saveIcon(FactorSettingActivity.battAWriteButton));
    }

    @Test
    public void saveWritesTheFactorAndReadsTheOldValuesBack() {
        // Battery B's stored offset is preset so the old-value view has something other than 0 to
        // show.
        device.offsets[1] = -20;
        FactorSettingActivity factor = open();
        assertTrue(Host.await(() -> "-20".equals(Host.text(FactorSettingActivity.battBOffsetOldView))));
        readAdc(500, 1200);
        assertTrue(Host.await(() -> "4096".equals(Host.text(FactorSettingActivity.battAFactorEdit))));
        FactorSettingActivity.battAWriteButton.performClick();
        // The save writes to the device during the click, into slot 0 for battery A, before any
        // waiting.
        assertEquals(4096, device.factors[0]);
        assertEquals(0, device.offsets[0]);
        assertTrue(Host.await(() -> "4096".equals(Host.text(FactorSettingActivity.battAFactorOldView))));

        // Tapping an old-value view resets all of them to 0 at once and then refills them from the
        // device, which is why B's -20 reappears only after waiting.
        FactorSettingActivity.battCOffsetOldView.performClick();
        assertEquals("0", Host.text(FactorSettingActivity.battAFactorOldView));
        assertEquals("0", Host.text(FactorSettingActivity.battBOffsetOldView));
        assertTrue(Host.await(() -> "-20".equals(Host.text(FactorSettingActivity.battBOffsetOldView))));
        // The back button finishes the screen.
        factor.findViewById(R.id.btn_back_to_start).performClick();
        assertTrue(factor.isFinishing());
    }
}
