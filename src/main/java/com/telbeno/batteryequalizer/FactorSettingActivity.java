/*
 * Runs a calibration screen for a battery balancer of two or four cells. It shows live cell
 * voltages, board temperature and the balance switch state, lets the user take two ADC readings
 * per cell at two reference voltages, computes a new factor and offset from them, and writes those
 * to the device through DeviceScanActivity. onCreate binds the views and listeners, and onResume
 * starts a SamplingThread. That thread requests reads, decodes the buffers StartActivity holds,
 * and posts the view updates to the handler. onClick arms an ADC capture through adcStep and the
 * per-cell flags, and the posted runnable completes it. refreshPending, adcStep and those flags
 * are read and written both by the sampling thread and by the thread that runs the handler.
 */
package com.telbeno.batteryequalizer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import b.e;

import java.text.DecimalFormat;
import java.util.Random;

public class FactorSettingActivity extends e implements View.OnClickListener {
    /**
     * Created without an explicit Looper, so its runnables run on the looper of the thread that
     * initialised this class. The sampling thread posts every view update through it.
     */
    public static final Handler handler = new Handler();
    /**
     * Set by onStop and cleared by onResume. The sampling loop tests it on each pass and leaves
     * when it is true.
     */
    public static boolean stopped = false;
    /**
     * The sampling thread of the last resume; one started before it ends on its next check.
     */
    public static volatile SamplingThread samplingThread;
    /**
     * Read from the "batt_num" extra in onCreate, and handed back to the parent screen in
     * getParentActivityIntent. A value of 4 shows the C and D rows and 2 hides them.
     */
    public static int batteryCount;
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    /**
     * While true, each read round also requests the factor characteristic, and the next update
     * copies the stored factors and offsets into the "old" views. The runnable clears it once that
     * copy is shown. A write or a tap on an old value sets it again.
     */
    public boolean refreshPending = true;
    /**
     * Whole numbers for factors, offsets and ADC readings; the two-decimal format below is used
     * for volts, temperature and the reference points.
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#0");
    public final DecimalFormat decimal2Format = new DecimalFormat("#0.00");
    /**
     * Reference voltages in hundredths of a volt. The default 500 is shown as "5.00". Loaded from
     * preferences in onCreate and replaced by the text watchers whenever the user edits a point.
     */
    public static int point1;
    public static int point2;
    /**
     * One static buffer shared by all four write buttons. Each click overwrites all five bytes
     * before sending.
     */
    public static final byte[] writeBuffer = new byte[5];
    /**
     * 0 means no capture is armed. Values 1 to 8 pick the cell and point the next ADC result
     * fills: 1 and 2 are cell A, 3 and 4 are B, 5 and 6 are C, and 7 and 8 are D. Odd values are
     * point 1 and even values point 2. The runnable resets it to 0 after it applies a result.
     */
    public byte adcStep = 0;
    /**
     * For each cell, the two Done flags mark which reading has been shown since it was last armed.
     * Pending is set by each capture tap, so a factor is computed again only after a new reading.
     */
    public boolean battAAdc1Done = false;
    public boolean battAAdc2Done = false;
    public boolean battAPending = false;
    public boolean battBAdc1Done = false;
    public boolean battBAdc2Done = false;
    public boolean battBPending = false;
    public boolean battCAdc1Done = false;
    public boolean battCAdc2Done = false;
    public boolean battCPending = false;
    public boolean battDAdc1Done = false;
    public boolean battDAdc2Done = false;
    public boolean battDPending = false;
    /**
     * Assigned in onCreate. They are static so the runnable posted by the sampling thread can
     * reach them.
     */
    public static Switch balanceSwitch = null;
    public static EditText point1Edit = null;
    public static EditText point2Edit = null;
    public static TextView boardTempView = null;
    public static TextView battAVoltageView = null;
    public static TextView battAFactorOldView = null;
    public static TextView battAOffsetOldView = null;
    public static TextView battAAdc1View = null;
    public static TextView battAAdc2View = null;
    public static EditText battAFactorEdit = null;
    public static EditText battAOffsetEdit = null;
    public static ImageButton battAWriteButton = null;
    public static TextView battBVoltageView = null;
    public static TextView battBFactorOldView = null;
    public static TextView battBOffsetOldView = null;
    public static TextView battBAdc1View = null;
    public static TextView battBAdc2View = null;
    public static EditText battBFactorEdit = null;
    public static EditText battBOffsetEdit = null;
    public static ImageButton battBWriteButton = null;
    public static TextView battCVoltageView = null;
    public static TextView battCFactorOldView = null;
    public static TextView battCOffsetOldView = null;
    public static TextView battCAdc1View = null;
    public static TextView battCAdc2View = null;
    public static EditText battCFactorEdit = null;
    public static EditText battCOffsetEdit = null;
    public static ImageButton battCWriteButton = null;
    public static TextView battDVoltageView = null;
    public static TextView battDFactorOldView = null;
    public static TextView battDOffsetOldView = null;
    public static TextView battDAdc1View = null;
    public static TextView battDAdc2View = null;
    public static EditText battDFactorEdit = null;
    public static EditText battDOffsetEdit = null;
    public static ImageButton battDWriteButton = null;
    public static Button backButton = null;
    /**
     * Both are decoded from StartActivity.sampleBytes by the sampling thread. status0 is also the
     * base byte the balance listener modifies.
     */
    public float boardTemp;
    /**
     * Raw status byte; its bit 3 selects whether bit 2 or bits 0 and 1 drive the switch display.
     */
    public byte status0;
    /**
     * Per cell: voltage in volts, the factor and offset read back from the device, the two ADC
     * captures, and the new factor and offset that are computed or typed.
     */
    public double battAVoltage;
    public int battAFactorOld;
    public int battAOffsetOld;
    public int battAAdc1;
    public int battAAdc2;
    public int battAFactorNew;
    public int battAOffsetNew;
    public double battBVoltage;
    public int battBFactorOld;
    public int battBOffsetOld;
    public int battBAdc1;
    public int battBAdc2;
    public int battBFactorNew;
    public int battBOffsetNew;
    public double battCVoltage;
    public int battCFactorOld;
    public int battCOffsetOld;
    public int battCAdc1;
    public int battCAdc2;
    public int battCFactorNew;
    public int battCOffsetNew;
    public double battDVoltage;
    public int battDFactorOld;
    public int battDOffsetOld;
    public int battDAdc1;
    public int battDAdc2;
    public int battDFactorNew;
    public int battDOffsetNew;

    /**
     * Sends the balance on or off request to the sample characteristic when the user flips the
     * switch.
     */
    private class BalanceToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Turning on sets bits 2 and 3 of status0. Turning off clears bit 2 and sets bit 3.
            // Every other bit keeps its value from status0. For example, status0 0x03 gives 0x0F
            // for on and 0x0B for off. Either way bit 3 ends up set, so the next decode reads the
            // switch state from bit 2.
            byte[] writeByte = new byte[1];
            if (isChecked) {
                writeByte[0] = (byte) (status0 | 0x0C);
            } else {
                writeByte[0] = (byte) (status0 & 0xFB);
                writeByte[0] = (byte) (writeByte[0] | 0x08);
            }
            DeviceScanActivity.writeCharacteristic(DeviceScanActivity.sampleCharacteristic, writeByte);
        }
    }

    /**
     * Kept as one instance so the runnable can detach it and attach it again around setChecked.
     * That keeps a switch update made from device data from sending a write.
     */
    public final BalanceToggleListener balanceListener = new BalanceToggleListener();

    // Calibration factor in 1/8192 units from two reference points and their ADC readings
    public static int computeFactor(int point1, int point2, int adc1, int adc2) {
        // Integer division truncates the result. Callers call it only when the two readings
        // differ, because equal readings would divide by zero. Example: points 500 and 1200 with
        // readings 1000 and 2400 give 700 * 8192 / 1400 = 4096.
        return Math.abs(point1 - point2) * 8192 / Math.abs(adc1 - adc2);
    }

    @Override
    public final Intent getParentActivityIntent() {
        // Adds the battery count so the parent screen opens with the same number of cells.
        Intent intent = super.getParentActivityIntent();
        intent.putExtra("batt_num", batteryCount);
        return intent;
    }

    @Override
    public void onClick(View view) {
        // One listener serves the write buttons, the back button, the old-value views and the ADC
        // views; the clicked view's id selects the branch.
        int id = view.getId();
        switch(id) {
            case R.id.btn_battA_write: {
                try {
                    // If either field does not parse, the exception is logged and nothing is
                    // sent.
                    battAFactorNew = Integer.parseInt(battAFactorEdit.getText().toString());
                    battAOffsetNew = Integer.parseInt(battAOffsetEdit.getText().toString());
                }
                catch(Exception e) {
                    e.printStackTrace();
                    break;
                }
                // Battery index, then factor and offset as little-endian 16-bit values
                writeBuffer[0] = 0;
                // Only the low 16 bits of each value are sent. Factor 4096 becomes bytes 0x00 and
                // 0x10, and offset -5 becomes 0xFB and 0xFF in two's complement.
                writeBuffer[1] = (byte) (battAFactorNew & 0xFF);
                writeBuffer[2] = (byte) ((battAFactorNew >> 8) & 0xFF);
                writeBuffer[3] = (byte) (battAOffsetNew & 0xFF);
                writeBuffer[4] = (byte) ((battAOffsetNew >> 8) & 0xFF);
                DeviceScanActivity.writeCharacteristic(DeviceScanActivity.factorCharacteristic, writeBuffer);
                // Makes the next read rounds fetch the factor characteristic again, so the old
                // values show what the device now stores.
                refreshPending = true;
                break;
            }

            case R.id.btn_battB_write: {
                try {
                    battBFactorNew = Integer.parseInt(battBFactorEdit.getText().toString());
                    battBOffsetNew = Integer.parseInt(battBOffsetEdit.getText().toString());
                }
                catch(Exception e) {
                    e.printStackTrace();
                    break;
                }
                // Same five-byte layout as cell A, with index 1.
                writeBuffer[0] = 1;
                writeBuffer[1] = (byte) (battBFactorNew & 0xFF);
                writeBuffer[2] = (byte) ((battBFactorNew >> 8) & 0xFF);
                writeBuffer[3] = (byte) (battBOffsetNew & 0xFF);
                writeBuffer[4] = (byte) ((battBOffsetNew >> 8) & 0xFF);
                DeviceScanActivity.writeCharacteristic(DeviceScanActivity.factorCharacteristic, writeBuffer);
                refreshPending = true;
                break;
            }

            case R.id.btn_battC_write: {
                try {
                    battCFactorNew = Integer.parseInt(battCFactorEdit.getText().toString());
                    battCOffsetNew = Integer.parseInt(battCOffsetEdit.getText().toString());
                }
                catch(Exception e) {
                    e.printStackTrace();
                    break;
                }
                // Same layout, index 2.
                writeBuffer[0] = 2;
                writeBuffer[1] = (byte) (battCFactorNew & 0xFF);
                writeBuffer[2] = (byte) ((battCFactorNew >> 8) & 0xFF);
                writeBuffer[3] = (byte) (battCOffsetNew & 0xFF);
                writeBuffer[4] = (byte) ((battCOffsetNew >> 8) & 0xFF);
                DeviceScanActivity.writeCharacteristic(DeviceScanActivity.factorCharacteristic, writeBuffer);
                refreshPending = true;
                break;
            }

            case R.id.btn_battD_write: {
                try {
                    battDFactorNew = Integer.parseInt(battDFactorEdit.getText().toString());
                    battDOffsetNew = Integer.parseInt(battDOffsetEdit.getText().toString());
                }
                catch(Exception e) {
                    e.printStackTrace();
                    break;
                }
                // Same layout, index 3.
                writeBuffer[0] = 3;
                writeBuffer[1] = (byte) (battDFactorNew & 0xFF);
                writeBuffer[2] = (byte) ((battDFactorNew >> 8) & 0xFF);
                writeBuffer[3] = (byte) (battDOffsetNew & 0xFF);
                writeBuffer[4] = (byte) ((battDOffsetNew >> 8) & 0xFF);
                DeviceScanActivity.writeCharacteristic(DeviceScanActivity.factorCharacteristic, writeBuffer);
                refreshPending = true;
                break;
            }

            case R.id.btn_back_to_start: {
                // Closes the screen. onStop then sets stopped, which ends the sampling thread.
                finish();
                break;
            }

            case R.id.txt_battA_factor_old:
            case R.id.txt_battA_offset_old: {
                // A tap on any old factor or offset blanks all eight to "0" and flags a refresh,
                // so they fill again from the next factor read. The B, C and D cases below do the
                // same.
                battAFactorOldView.setText("0");
                battAOffsetOldView.setText("0");
                battBFactorOldView.setText("0");
                battBOffsetOldView.setText("0");
                battCFactorOldView.setText("0");
                battCOffsetOldView.setText("0");
                battDFactorOldView.setText("0");
                battDOffsetOldView.setText("0");
                refreshPending = true;
                break;
            }

            case R.id.txt_battA_adc1: {
                // Arms the cell A point 1 capture. Clearing Done means the pair counts as complete
                // only after this new reading, and Pending makes the runnable compute the factor
                // again. The read is asynchronous: the value is applied on a later update tick,
                // once StartActivity.adcDataReceived is true.
                adcStep = 1;
                battAAdc1Done = false;
                battAPending = true;
                battAAdc1View.setText("0");
                DeviceScanActivity.readCharacteristic(DeviceScanActivity.adcCharacteristic);
                break;
            }

            case R.id.txt_battA_adc2: {
                // Cell A point 2 capture; same steps as point 1.
                adcStep = 2;
                battAAdc2Done = false;
                battAPending = true;
                battAAdc2View.setText("0");
                DeviceScanActivity.readCharacteristic(DeviceScanActivity.adcCharacteristic);
                break;
            }

            case R.id.txt_battB_factor_old:
            case R.id.txt_battB_offset_old: {
                battAFactorOldView.setText("0");
                battAOffsetOldView.setText("0");
                battBFactorOldView.setText("0");
                battBOffsetOldView.setText("0");
                battCFactorOldView.setText("0");
                battCOffsetOldView.setText("0");
                battDFactorOldView.setText("0");
                battDOffsetOldView.setText("0");
                refreshPending = true;
                break;
            }

            case R.id.txt_battB_adc1: {
                // Cell B point 1 capture, taken from ADC bytes 2 and 3.
                adcStep = 3;
                battBAdc1Done = false;
                battBPending = true;
                battBAdc1View.setText("0");
                DeviceScanActivity.readCharacteristic(DeviceScanActivity.adcCharacteristic);
                break;
            }

            case R.id.txt_battB_adc2: {
                // Cell B point 2 capture.
                adcStep = 4;
                battBAdc2Done = false;
                battBPending = true;
                battBAdc2View.setText("0");
                DeviceScanActivity.readCharacteristic(DeviceScanActivity.adcCharacteristic);
                break;
            }

            case R.id.txt_battC_factor_old:
            case R.id.txt_battC_offset_old: {
                battAFactorOldView.setText("0");
                battAOffsetOldView.setText("0");
                battBFactorOldView.setText("0");
                battBOffsetOldView.setText("0");
                battCFactorOldView.setText("0");
                battCOffsetOldView.setText("0");
                battDFactorOldView.setText("0");
                battDOffsetOldView.setText("0");
                refreshPending = true;
                break;
            }

            case R.id.txt_battC_adc1: {
                // Cell C point 1 capture, taken from ADC bytes 4 and 5.
                adcStep = 5;
                battCAdc1Done = false;
                battCPending = true;
                battCAdc1View.setText("0");
                DeviceScanActivity.readCharacteristic(DeviceScanActivity.adcCharacteristic);
                break;
            }

            case R.id.txt_battC_adc2: {
                // Cell C point 2 capture.
                adcStep = 6;
                battCAdc2Done = false;
                battCPending = true;
                battCAdc2View.setText("0");
                DeviceScanActivity.readCharacteristic(DeviceScanActivity.adcCharacteristic);
                break;
            }

            case R.id.txt_battD_factor_old:
            case R.id.txt_battD_offset_old: {
                battAFactorOldView.setText("0");
                battAOffsetOldView.setText("0");
                battBFactorOldView.setText("0");
                battBOffsetOldView.setText("0");
                battCFactorOldView.setText("0");
                battCOffsetOldView.setText("0");
                battDFactorOldView.setText("0");
                battDOffsetOldView.setText("0");
                refreshPending = true;
                break;
            }

            case R.id.txt_battD_adc1: {
                // Cell D point 1 capture, taken from ADC bytes 6 and 7.
                adcStep = 7;
                battDAdc1Done = false;
                battDPending = true;
                battDAdc1View.setText("0");
                DeviceScanActivity.readCharacteristic(DeviceScanActivity.adcCharacteristic);
                break;
            }

            case R.id.txt_battD_adc2: {
                // Cell D point 2 capture.
                adcStep = 8;
                battDAdc2Done = false;
                battDPending = true;
                battDAdc2View.setText("0");
                DeviceScanActivity.readCharacteristic(DeviceScanActivity.adcCharacteristic);
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_factor_setting);
        Intent intent = getIntent();
        // Falls back to four cells when the extra is missing.
        batteryCount = intent.getIntExtra("batt_num", 4);
        // The "config" preferences hold the two reference points. The editor is kept for the text
        // watchers to commit through.
        preferences = getSharedPreferences("config", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        balanceSwitch = findViewById(R.id.balance_on_off);
        point1Edit = findViewById(R.id.edit_point1_volt);
        point2Edit = findViewById(R.id.edit_point2_volt);
        boardTempView = findViewById(R.id.board_temp);
        battAVoltageView = findViewById(R.id.txt_battA_voltage);
        battAFactorOldView = findViewById(R.id.txt_battA_factor_old);
        battAOffsetOldView = findViewById(R.id.txt_battA_offset_old);
        battAAdc1View = findViewById(R.id.txt_battA_adc1);
        battAAdc2View = findViewById(R.id.txt_battA_adc2);
        battAFactorEdit = findViewById(R.id.edit_battA_factor_new);
        battAOffsetEdit = findViewById(R.id.edit_battA_offset_new);
        battAWriteButton = findViewById(R.id.btn_battA_write);
        battBVoltageView = findViewById(R.id.txt_battB_voltage);
        battBFactorOldView = findViewById(R.id.txt_battB_factor_old);
        battBOffsetOldView = findViewById(R.id.txt_battB_offset_old);
        battBAdc1View = findViewById(R.id.txt_battB_adc1);
        battBAdc2View = findViewById(R.id.txt_battB_adc2);
        battBFactorEdit = findViewById(R.id.edit_battB_factor_new);
        battBOffsetEdit = findViewById(R.id.edit_battB_offset_new);
        battBWriteButton = findViewById(R.id.btn_battB_write);
        battCVoltageView = findViewById(R.id.txt_battC_voltage);
        battCFactorOldView = findViewById(R.id.txt_battC_factor_old);
        battCOffsetOldView = findViewById(R.id.txt_battC_offset_old);
        battCAdc1View = findViewById(R.id.txt_battC_adc1);
        battCAdc2View = findViewById(R.id.txt_battC_adc2);
        battCFactorEdit = findViewById(R.id.edit_battC_factor_new);
        battCOffsetEdit = findViewById(R.id.edit_battC_offset_new);
        battCWriteButton = findViewById(R.id.btn_battC_write);
        battDVoltageView = findViewById(R.id.txt_battD_voltage);
        battDFactorOldView = findViewById(R.id.txt_battD_factor_old);
        battDOffsetOldView = findViewById(R.id.txt_battD_offset_old);
        battDAdc1View = findViewById(R.id.txt_battD_adc1);
        battDAdc2View = findViewById(R.id.txt_battD_adc2);
        battDFactorEdit = findViewById(R.id.edit_battD_factor_new);
        battDOffsetEdit = findViewById(R.id.edit_battD_offset_new);
        battDWriteButton = findViewById(R.id.btn_battD_write);
        backButton = findViewById(R.id.btn_back_to_start);

        try {
            // The defaults 500 and 1200 stand for 5.00 V and 12.00 V.
            point1 = preferences.getInt("point1", 500);
            point2 = preferences.getInt("point2", 1200);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Shows hundredths as volts, so 1200 appears as "12.00". These setText calls run before
        // the watchers are added, so they do not commit anything.
        point1Edit.setText(decimal2Format.format(point1 / 100.0d));
        point2Edit.setText(decimal2Format.format(point2 / 100.0d));
        // Point 1 and every ADC 1 view share cyan, and point 2 and every ADC 2 view share magenta,
        // which pairs each capture with its reference point.
        point1Edit.setTextColor(Color.CYAN);
        point2Edit.setTextColor(Color.MAGENTA);
        battAVoltageView.setTextColor(StartActivity.colorRed);
        battAAdc1View.setTextColor(Color.CYAN);
        battAAdc2View.setTextColor(Color.MAGENTA);
        battBVoltageView.setTextColor(StartActivity.colorYellow);
        battBAdc1View.setTextColor(Color.CYAN);
        battBAdc2View.setTextColor(Color.MAGENTA);
        battCVoltageView.setTextColor(StartActivity.colorGreen);
        battCAdc1View.setTextColor(Color.CYAN);
        battCAdc2View.setTextColor(Color.MAGENTA);
        battDVoltageView.setTextColor(StartActivity.colorBlue);
        battDAdc1View.setTextColor(Color.CYAN);
        battDAdc2View.setTextColor(Color.MAGENTA);
        battAFactorOldView.setOnClickListener(this);
        battAOffsetOldView.setOnClickListener(this);
        battAAdc1View.setOnClickListener(this);
        battAAdc2View.setOnClickListener(this);
        battAWriteButton.setOnClickListener(this);
        battBFactorOldView.setOnClickListener(this);
        battBOffsetOldView.setOnClickListener(this);
        battBAdc1View.setOnClickListener(this);
        battBAdc2View.setOnClickListener(this);
        battBWriteButton.setOnClickListener(this);
        battCFactorOldView.setOnClickListener(this);
        battCOffsetOldView.setOnClickListener(this);
        battCAdc1View.setOnClickListener(this);
        battCAdc2View.setOnClickListener(this);
        battCWriteButton.setOnClickListener(this);
        battDFactorOldView.setOnClickListener(this);
        battDOffsetOldView.setOnClickListener(this);
        battDAdc1View.setOnClickListener(this);
        battDAdc2View.setOnClickListener(this);
        battDWriteButton.setOnClickListener(this);

        // Any other count leaves the C and D rows as the layout declares them.
        if (batteryCount == 4) {
            findViewById(R.id.battC_factor).setVisibility(View.VISIBLE);
            findViewById(R.id.battD_factor).setVisibility(View.VISIBLE);
        }
        else if (batteryCount == 2) {
            findViewById(R.id.battC_factor).setVisibility(View.GONE);
            findViewById(R.id.battD_factor).setVisibility(View.GONE);
        }

        backButton.setOnClickListener(this);
        // Write buttons start disabled. Only the runnable enables one, after it computes a factor
        // and offset within range for that cell.
        battAWriteButton.setEnabled(false);
        battAWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save_disable));
        battBWriteButton.setEnabled(false);
        battBWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save_disable));
        battCWriteButton.setEnabled(false);
        battCWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save_disable));
        battDWriteButton.setEnabled(false);
        battDWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save_disable));
        point1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public final void afterTextChanged(Editable editable) {
                try {
                    // Text is parsed as volts, multiplied by 100 and truncated, so "12.3" stores
                    // 1230 and "4.999" stores 499. Empty or non-numeric text throws, which is
                    // logged, and point1 keeps its last value.
                    point1 = (int) (Float.parseFloat(point1Edit.getText().toString()) * 100.0f);
                    preferencesEditor.putInt("point1", point1);
                    preferencesEditor.commit();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        point2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public final void afterTextChanged(Editable editable) {
                try {
                    // Same conversion and storage for point 2.
                    point2 = (int) (Float.parseFloat(point2Edit.getText().toString()) * 100.0f);
                    preferencesEditor.putInt("point2", point2);
                    preferencesEditor.commit();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Attached last, so no change to the switch during setup can send a write.
        balanceSwitch.setOnCheckedChangeListener(balanceListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // stopped is cleared before a new thread starts; otherwise the thread would exit on its
        // first check. A new thread is started on every resume, and one still running from an
        // earlier resume, of this screen or of one closed before it, then ends.
        stopped = false;
        // Assigning the field before start matters. The new thread compares itself with
        // samplingThread on each pass and would leave at once if it still saw the older thread.
        samplingThread = new SamplingThread();
        samplingThread.start();
    }

    @Override
    public final void onStop() {
        // The thread is told to stop before the activity stops. The 200 ms wait lets a thread in
        // its 100 ms tick sleep reach the loop check first.
        stopped = true;
        try {
            Thread.sleep(200);
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    public final class SamplingThread extends Thread {
        @Override
        public final void run() {
            try {
                // Waits one second before the first pass, so the first read goes out about two
                // seconds after resume.
                Thread.sleep(1000);
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
            // Both counters count 100 ms ticks and fire on every tenth. readTicks paces the device
            // reads and refreshTicks the screen update, so each runs about once a second plus the
            // time the reads take.
            int readTicks = 0;
            int refreshTicks = 0;
            // Leaves when the thread is interrupted, when stopped is set, or when a newer thread
            // has replaced this one in samplingThread.
            while (!Thread.currentThread().isInterrupted() && !stopped && samplingThread == this) {
                // Both counters reach 10 in the same pass. The decode below therefore runs one 100
                // ms sleep after the reads are requested.
                if (readTicks >= 10) {
                    DeviceScanActivity.readCharacteristic(DeviceScanActivity.sampleCharacteristic);
                    if (refreshPending) {
                        try {
                            final Random random = new Random();
                            // A random delay of 0 to 199 ms keeps the factor read from being
                            // issued directly after the sample read.
                            Thread.sleep(random.nextInt(200));
                        }
                        catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Requested only while a refresh is pending, so the stored factors are not
                        // fetched again every second.
                        DeviceScanActivity.readCharacteristic(DeviceScanActivity.factorCharacteristic);
                    }
                    readTicks = 0;
                }
                try {
                    Thread.sleep(100L);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
                if (refreshTicks >= 10) {
                    // Each pair of sample bytes combines into hundredths of a volt, so a combined
                    // value of 370 shows as 3.70.
                    battAVoltage = StartActivity.combineBytes(StartActivity.sampleBytes[0], StartActivity.sampleBytes[1]) / 100.0d;
                    battBVoltage = StartActivity.combineBytes(StartActivity.sampleBytes[2], StartActivity.sampleBytes[3]) / 100.0d;
                    battCVoltage = StartActivity.combineBytes(StartActivity.sampleBytes[4], StartActivity.sampleBytes[5]) / 100.0d;
                    battDVoltage = StartActivity.combineBytes(StartActivity.sampleBytes[6], StartActivity.sampleBytes[7]) / 100.0d;
                    // Frames longer than 18 bytes carry temperature at 16 and 17 and status at 18;
                    // shorter frames carry them at 8, 9 and 10. Temperature is the whole-degree
                    // byte plus the tenths byte over ten, so bytes 25 and 3 give 25.3.
                    if (StartActivity.sampleBytes.length > 18) {
                        boardTemp = (float) (StartActivity.sampleBytes[17] / 10.0d + StartActivity.sampleBytes[16]);
                        status0 = StartActivity.sampleBytes[18];
                    }
                    else {
                        boardTemp = (float) (StartActivity.sampleBytes[9] / 10.0d + StartActivity.sampleBytes[8]);
                        status0 = StartActivity.sampleBytes[10];
                    }
                    // The factor buffer holds four factors in bytes 0 to 7, then four offsets in
                    // bytes 8 to 15, in cell order A to D. They are copied only when a refresh was
                    // requested and factor data has arrived.
                    if (refreshPending && StartActivity.factorDataReceived) {
                        battAFactorOld = StartActivity.combineBytes(StartActivity.extraBytes[0], StartActivity.extraBytes[1]);
                        battBFactorOld = StartActivity.combineBytes(StartActivity.extraBytes[2], StartActivity.extraBytes[3]);
                        battCFactorOld = StartActivity.combineBytes(StartActivity.extraBytes[4], StartActivity.extraBytes[5]);
                        battDFactorOld = StartActivity.combineBytes(StartActivity.extraBytes[6], StartActivity.extraBytes[7]);
                        battAOffsetOld = StartActivity.combineBytes(StartActivity.extraBytes[8], StartActivity.extraBytes[9]);
                        battBOffsetOld = StartActivity.combineBytes(StartActivity.extraBytes[10], StartActivity.extraBytes[11]);
                        battCOffsetOld = StartActivity.combineBytes(StartActivity.extraBytes[12], StartActivity.extraBytes[13]);
                        battDOffsetOld = StartActivity.combineBytes(StartActivity.extraBytes[14], StartActivity.extraBytes[15]);
                    }
                    if (StartActivity.adcDataReceived) {
                        // adcStep picks both the byte pair and the target field. Cell A reads
                        // bytes 0 and 1, B bytes 2 and 3, C bytes 4 and 5, and D bytes 6 and 7.
                        // Odd steps fill ADC 1 and even steps fill ADC 2.
                        switch (adcStep) {
                            case 1: {
                                battAAdc1 = StartActivity.combineBytes(StartActivity.dataBytes[0], StartActivity.dataBytes[1]);
                                break;
                            }
                            case 2: {
                                battAAdc2 = StartActivity.combineBytes(StartActivity.dataBytes[0], StartActivity.dataBytes[1]);
                                break;
                            }
                            case 3: {
                                battBAdc1 = StartActivity.combineBytes(StartActivity.dataBytes[2], StartActivity.dataBytes[3]);
                                break;
                            }
                            case 4: {
                                battBAdc2 = StartActivity.combineBytes(StartActivity.dataBytes[2], StartActivity.dataBytes[3]);
                                break;
                            }
                            case 5: {
                                battCAdc1 = StartActivity.combineBytes(StartActivity.dataBytes[4], StartActivity.dataBytes[5]);
                                break;
                            }
                            case 6: {
                                battCAdc2 = StartActivity.combineBytes(StartActivity.dataBytes[4], StartActivity.dataBytes[5]);
                                break;
                            }
                            case 7: {
                                battDAdc1 = StartActivity.combineBytes(StartActivity.dataBytes[6], StartActivity.dataBytes[7]);
                                break;
                            }
                            case 8: {
                                battDAdc2 = StartActivity.combineBytes(StartActivity.dataBytes[6], StartActivity.dataBytes[7]);
                            }
                        }
                    }
                    // View changes go through the handler, so the runnable shows the fields this
                    // pass has just written, at whatever time the handler runs it.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            battAVoltageView.setText(decimal2Format.format(battAVoltage));
                            battBVoltageView.setText(decimal2Format.format(battBVoltage));
                            battCVoltageView.setText(decimal2Format.format(battCVoltage));
                            battDVoltageView.setText(decimal2Format.format(battDVoltage));
                            boardTempView.setText(decimal2Format.format(boardTemp));
                            // Switch state from the status byte: bit 2 when bit 3 is set, else bits 0 and 1
                            byte status0m = (byte) (status0 & 0x08);
                            int mosState;
                            if (status0m == 0x08) {
                                if ((status0 & 0x04) != 0x04) {
                                    mosState = 0;
                                }
                                else {
                                    mosState = 1;
                                }
                            }
                            else if ((status0 & 0x03) != 0x03) {
                                mosState = 0;
                            }
                            else {
                                mosState = 1;
                            }
                            // The listener is detached so setChecked here does not send a write,
                            // then attached again. State 0 shows "off" in red and state 1 shows
                            // "on" in green.
                            if (mosState == 0) {
                                balanceSwitch.setOnCheckedChangeListener(null);
                                balanceSwitch.setChecked(false);
                                balanceSwitch.setOnCheckedChangeListener(balanceListener);
                                balanceSwitch.setText(R.string.off);
                                balanceSwitch.setTextColor(Color.RED);
                            }
                            else {
                                balanceSwitch.setOnCheckedChangeListener(null);
                                balanceSwitch.setChecked(true);
                                balanceSwitch.setOnCheckedChangeListener(balanceListener);
                                balanceSwitch.setText(R.string.on);
                                balanceSwitch.setTextColor(Color.GREEN);
                            }
                            if (refreshPending && StartActivity.factorDataReceived) {
                                battAFactorOldView.setText(decimalFormat.format(battAFactorOld));
                                battBFactorOldView.setText(decimalFormat.format(battBFactorOld));
                                battCFactorOldView.setText(decimalFormat.format(battCFactorOld));
                                battDFactorOldView.setText(decimalFormat.format(battDFactorOld));
                                battAOffsetOldView.setText(decimalFormat.format(battAOffsetOld));
                                battBOffsetOldView.setText(decimalFormat.format(battBOffsetOld));
                                battCOffsetOldView.setText(decimalFormat.format(battCOffsetOld));
                                battDOffsetOldView.setText(decimalFormat.format(battDOffsetOld));
                                // Clearing both flags stops the factor reads and keeps the old
                                // values fixed until the next refresh request.
                                refreshPending = false;
                                StartActivity.factorDataReceived = false;
                            }
                            if (StartActivity.adcDataReceived) {
                                switch (adcStep) {
                                    case 1: {
                                        battAAdc1View.setText(decimalFormat.format(battAAdc1));
                                        battAAdc1Done = true;
                                        break;
                                    }
                                    case 2: {
                                        battAAdc2View.setText(decimalFormat.format(battAAdc2));
                                        battAAdc2Done = true;
                                        break;
                                    }
                                    case 3: {
                                        battBAdc1View.setText(decimalFormat.format(battBAdc1));
                                        battBAdc1Done = true;
                                        break;
                                    }
                                    case 4: {
                                        battBAdc2View.setText(decimalFormat.format(battBAdc2));
                                        battBAdc2Done = true;
                                        break;
                                    }
                                    case 5: {
                                        battCAdc1View.setText(decimalFormat.format(battCAdc1));
                                        battCAdc1Done = true;
                                        break;
                                    }
                                    case 6: {
                                        battCAdc2View.setText(decimalFormat.format(battCAdc2));
                                        battCAdc2Done = true;
                                        break;
                                    }
                                    case 7: {
                                        battDAdc1View.setText(decimalFormat.format(battDAdc1));
                                        battDAdc1Done = true;
                                        break;
                                    }
                                    case 8: {
                                        battDAdc2View.setText(decimalFormat.format(battDAdc2));
                                        battDAdc2Done = true;
                                        break;
                                    }
                                }
                                // Resetting the step and clearing the flag keeps the same reading
                                // from being applied again on the next tick.
                                adcStep = 0;
                                StartActivity.adcDataReceived = false;
                                // The factor is computed only once both of a cell's readings are
                                // shown and a capture was taken since the last computation. Offset
                                // is point1 minus factor times ADC 1 over 8192. With factor 4096,
                                // ADC 1 of 1000 and point1 500, that gives 500 - 500 = 0. When the
                                // two readings are equal, the previous new values are checked and
                                // shown instead.
                                if (battAAdc1Done && battAAdc2Done && battAPending) {
                                    if (battAAdc1 != battAAdc2) {
                                        battAFactorNew = computeFactor(point1, point2, battAAdc1, battAAdc2);
                                        battAOffsetNew = point1 - battAFactorNew * battAAdc1 / 8192;
                                    }
                                    // A factor outside 1 to 9999, or an offset whose absolute
                                    // value reaches 10000, zeroes both values and leaves the write
                                    // button disabled. A result in range enables the button.
                                    if (battAFactorNew <= 0 || battAFactorNew >= 10000 || Math.abs(battAOffsetNew) < 0 || Math.abs(battAOffsetNew) >= 10000) {
                                        battAFactorNew = 0;
                                        battAOffsetNew = 0;
                                        battAWriteButton.setEnabled(false);
                                        battAWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save_disable));
                                    }
                                    else {
                                        battAWriteButton.setEnabled(true);
                                        battAWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save));
                                    }
                                    // The result is only put in the edit fields. The write button
                                    // parses these fields again on click, so the user can change
                                    // them before sending.
                                    battAFactorEdit.setText(decimalFormat.format(battAFactorNew));
                                    battAOffsetEdit.setText(decimalFormat.format(battAOffsetNew));
                                    battAPending = false;
                                }
                                // Same computation and range check for cell B, using its own
                                // readings and button.
                                if (battBAdc1Done && battBAdc2Done && battBPending) {
                                    if (battBAdc1 != battBAdc2) {
                                        battBFactorNew = computeFactor(point1, point2, battBAdc1, battBAdc2);
                                        battBOffsetNew = point1 - battBFactorNew * battBAdc1 / 8192;
                                    }
                                    if (battBFactorNew <= 0 || battBFactorNew >= 10000 || Math.abs(battBOffsetNew) < 0 || Math.abs(battBOffsetNew) >= 10000) {
                                        battBFactorNew = 0;
                                        battBOffsetNew = 0;
                                        battBWriteButton.setEnabled(false);
                                        battBWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save_disable));
                                    }
                                    else {
                                        battBWriteButton.setEnabled(true);
                                        battBWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save));
                                    }
                                    battBFactorEdit.setText(decimalFormat.format(battBFactorNew));
                                    battBOffsetEdit.setText(decimalFormat.format(battBOffsetNew));
                                    battBPending = false;
                                }
                                // Same computation and range check for cell C.
                                if (battCAdc1Done && battCAdc2Done && battCPending) {
                                    if (battCAdc1 != battCAdc2) {
                                        battCFactorNew = computeFactor(point1, point2, battCAdc1, battCAdc2);
                                        battCOffsetNew = point1 - battCFactorNew * battCAdc1 / 8192;
                                    }
                                    if (battCFactorNew <= 0 || battCFactorNew >= 10000 || Math.abs(battCOffsetNew) < 0 || Math.abs(battCOffsetNew) >= 10000) {
                                        battCFactorNew = 0;
                                        battCOffsetNew = 0;
                                        battCWriteButton.setEnabled(false);
                                        battCWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save_disable));
                                    }
                                    else {
                                        battCWriteButton.setEnabled(true);
                                        battCWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save));
                                    }
                                    battCFactorEdit.setText(decimalFormat.format(battCFactorNew));
                                    battCOffsetEdit.setText(decimalFormat.format(battCOffsetNew));
                                    battCPending = false;
                                }
                                // Same computation and range check for cell D.
                                if (battDAdc1Done && battDAdc2Done && battDPending) {
                                    if (battDAdc1 != battDAdc2) {
                                        battDFactorNew = computeFactor(point1, point2, battDAdc1, battDAdc2);
                                        battDOffsetNew = point1 - battDFactorNew * battDAdc1 / 8192;
                                    }
                                    if (battDFactorNew <= 0 || battDFactorNew >= 10000 || Math.abs(battDOffsetNew) < 0 || Math.abs(battDOffsetNew) >= 10000) {
                                        battDFactorNew = 0;
                                        battDOffsetNew = 0;
                                        battDWriteButton.setEnabled(false);
                                        battDWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save_disable));
                                    }
                                    else {
                                        battDWriteButton.setEnabled(true);
                                        battDWriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_save));
                                    }
                                    battDFactorEdit.setText(decimalFormat.format(battDFactorNew));
                                    battDOffsetEdit.setText(decimalFormat.format(battDOffsetNew));
                                    battDPending = false;
                                }
                            }
                        }
                    });
                    // Restarts the update count, so the next decode comes ten ticks later.
                    refreshTicks = 0;
                }
                // Both counters advance on every pass, including the pass that fired, so each
                // fires on every tenth pass.
                ++readTicks;
                ++refreshTicks;
            }
        }
    }
}
