/*
 * Shows four channels' voltages, currents and balance settings read from a device, and writes
 * balance values and the auto/manual control byte back. On each resume a PollingThread requests
 * the sample characteristic and, while updateEnabled holds, the status characteristic. It then
 * parses the byte arrays kept in StartActivity and posts a UI refresh through the static handler.
 * Bit 0x10 of the control byte selects automatic mode, which detaches the slider listeners; manual
 * mode reattaches them, so a released slider sends all four balance values.
 */
package com.telbeno.batteryequalizer;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import b.e;

import java.text.DecimalFormat;
import java.util.Random;

public class BalanceControlActivity extends e {

    // 变量
    public static final Handler handler = new Handler();
    /**
     * Cleared by onResume and set by onStop; the polling loop tests it on every pass.
     */
    public static boolean stopped;
    /**
     * The polling thread of the last resume; one started before it ends on its next check.
     */
    public static volatile PollingThread pollingThread;
    /**
     * Gates both the status read and the balance refresh. It is set true on resume, after a slider
     * release sends parameters, and whenever the device reports automatic mode. It is cleared once
     * a status packet has been shown.
     */
    public static boolean updateEnabled = true;

    /**
     * Last parsed readings, written by the polling thread and read later by the posted UI
     * runnable; currents stay 0 when the sample packet has 18 bytes or fewer.
     */
    public double voltageA, voltageB, voltageC, voltageD;
    public double currentValueA, currentValueB, currentValueC, currentValueD;
    /**
     * The switch listener sets or clears bit 0x10 on a copy of this value, so the other bits are
     * written back exactly as last parsed.
     */
    public byte controlByte;                // PWM控制位状态  0b_xxx0_xxxx 表示手动控制

    // 界面元素
    public static TextView
            voltA    = null,
            voltB    = null,
            voltC    = null,
            voltD    = null,
            currentA = null,
            currentB = null,
            currentC = null,
            currentD = null;
    public static TextView
            balanceValueA = null,
            balanceValueB = null,
            balanceValueC = null,
            balanceValueD = null;
    public static SeekBar
            seekBarA = null,
            seekBarB = null,
            seekBarC = null,
            seekBarD = null;
    public static Switch
            autoSwitch = null;

    /**
     * Balance settings for channels A to D, filled from statusBytes or from slider moves;
     * onStopTrackingTouch sends all four together.
     */
    public int
            balanceA,
            balanceB,
            balanceC,
            balanceD;

    /**
     * At least one integer digit and always two decimals, so 0.5 shows as 0.50 and 12 as 12.00.
     */
    public final DecimalFormat formatter = new DecimalFormat("#0.00");

    /// 初始化
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_balance_control);

        getIntent().getIntExtra("batt_num", 4);

        // initialize widgets
        voltA = findViewById(R.id.txt_battA_volt);
        voltB = findViewById(R.id.txt_battB_volt);
        voltC = findViewById(R.id.txt_battC_volt);
        voltD = findViewById(R.id.txt_battD_volt);

        currentA = findViewById(R.id.txt_battA_curr);
        currentB = findViewById(R.id.txt_battB_curr);
        currentC = findViewById(R.id.txt_battC_curr);
        currentD = findViewById(R.id.txt_battD_curr);

        voltA.setTextColor(StartActivity.colorRed);
        voltB.setTextColor(StartActivity.colorYellow);
        voltC.setTextColor(StartActivity.colorGreen);
        voltD.setTextColor(StartActivity.colorBlue);
        currentA.setTextColor(StartActivity.colorRed);
        currentB.setTextColor(StartActivity.colorYellow);
        currentC.setTextColor(StartActivity.colorGreen);
        currentD.setTextColor(StartActivity.colorBlue);

        balanceValueA = findViewById(R.id.seekBarAValue);
        balanceValueB = findViewById(R.id.seekBarBValue);
        balanceValueC = findViewById(R.id.seekBarCValue);
        balanceValueD = findViewById(R.id.seekBarDValue);
        seekBarA      = findViewById(R.id.seekBarA);
        seekBarB      = findViewById(R.id.seekBarB);
        seekBarC      = findViewById(R.id.seekBarC);
        seekBarD      = findViewById(R.id.seekBarD);

        // Attached here so the sliders respond before the first refresh; each refresh then
        // replaces or removes them according to the control byte.
        seekBarA.setOnSeekBarChangeListener(new SeekBarListener());
        seekBarB.setOnSeekBarChangeListener(new SeekBarListener());
        seekBarC.setOnSeekBarChangeListener(new SeekBarListener());
        seekBarD.setOnSeekBarChangeListener(new SeekBarListener());

        autoSwitch = findViewById(R.id.switch_pwm_auto);
        // Fires on user taps and also when the refresh calls setChecked with a changed state,
        // writing one byte to the sample characteristic either way. Example: with controlByte
        // 0x03, checking sends 0x13; with 0x13, unchecking sends 0x03.
        autoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            byte ctl = 0;

            if (isChecked) {
                ctl = (byte) (controlByte | 0x10);
            } else {
                ctl = (byte) (controlByte & 0xEF);
            }

            DeviceScanActivity.writeCharacteristic(DeviceScanActivity.sampleCharacteristic, new byte[]{ctl});
        });

        Button backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public final void onResume() {
        super.onResume();

        // A new polling thread starts on every resume. onStop sets stopped so that thread's loop
        // ends, and one still running from an earlier resume ends once it is no longer
        // pollingThread.
        stopped       = false;
        // Set true so the first polling cycles read the status characteristic and apply it to the
        // sliders.
        updateEnabled = true;
        pollingThread = new PollingThread();
        pollingThread.start();
    }

    @Override
    public final void onStop() {
        // 停止子线程
        stopped = true;
        try {
            // Gives the polling loop, which tests stopped once per pass of at least 100 ms, a
            // chance to leave before the activity finishes stopping.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Runs for one resume: it waits a second, then loops in 100 ms steps, requesting data and
     * refreshing the UI every tenth step until it is interrupted, stopped or replaced.
     */
    public final class PollingThread extends Thread {
        @Override
        public final void run() {
            int count = 0;      // 命令发送计数器
            int countUi = 0;    // 界面数据刷新计数器

            // 命令通信延时
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The pollingThread == this test lets a newer thread take over: an older one exits at
            // its next check even after the latest resume has reset stopped to false.
            while (!Thread.currentThread().isInterrupted() && !stopped && pollingThread == this) {

                // 每 10 个周期请求一次数据
                if (count >= 10) {
                    // count is 10 on the eleventh pass and restarts at 1 after the reset, so
                    // requests go out on passes 11, 21, 31 and so on.
                    DeviceScanActivity.readCharacteristic(DeviceScanActivity.sampleCharacteristic);
                    count = 0;
                    if (updateEnabled) {
                        try {
                            // Separates the sample read from the status read by 0 to 199 ms; the
                            // status read is skipped entirely while updateEnabled is false.
                            Thread.sleep(new Random().nextInt(200));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DeviceScanActivity.readCharacteristic(DeviceScanActivity.statusCharacteristic);
                    }
                }

                count++;

                // 命令通信延时
                try {
                    // countUi advances in step with count, so each UI refresh falls on the same
                    // pass as a read request, after this sleep.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 每 10 个周期刷新一次界面数据
                if (countUi >= 10) {
                    // 解析数据包
                    voltageA = StartActivity.combineBytes(StartActivity.sampleBytes[0], StartActivity.sampleBytes[1]) / 100.0;
                    voltageB = StartActivity.combineBytes(StartActivity.sampleBytes[2], StartActivity.sampleBytes[3]) / 100.0;
                    voltageC = StartActivity.combineBytes(StartActivity.sampleBytes[4], StartActivity.sampleBytes[5]) / 100.0;
                    voltageD = StartActivity.combineBytes(StartActivity.sampleBytes[6], StartActivity.sampleBytes[7]) / 100.0;

                    // A packet longer than 18 bytes carries currents in bytes 8 to 15 and the
                    // control byte at 18; a shorter one has no currents and its control byte at
                    // 10. Voltages come from bytes 0 to 7 in both cases, each combined value
                    // divided by 100, so 1234 becomes 12.34.
                    if (StartActivity.sampleBytes.length > 18){
                        currentValueA = StartActivity.combineBytes(StartActivity.sampleBytes[8], StartActivity.sampleBytes[9]) / 100.0;
                        currentValueB = StartActivity.combineBytes(StartActivity.sampleBytes[10], StartActivity.sampleBytes[11]) / 100.0;
                        currentValueC = StartActivity.combineBytes(StartActivity.sampleBytes[12], StartActivity.sampleBytes[13]) / 100.0;
                        currentValueD = StartActivity.combineBytes(StartActivity.sampleBytes[14], StartActivity.sampleBytes[15]) / 100.0;
                        controlByte   = StartActivity.sampleBytes[18];
                    } else {
                        currentValueA = 0;
                        currentValueB = 0;
                        currentValueC = 0;
                        currentValueD = 0;
                        controlByte   = StartActivity.sampleBytes[10];
                    }

                    // 只有在允许刷新且存在均衡参数数据包时才刷新均衡度参数
                    if (updateEnabled && StartActivity.hasStatusData) {
                        // Each channel's setting comes from a single status byte, indexes 0 to 3
                        // for A to D, with 0x00 as the other argument.
                        balanceA = StartActivity.combineBytes((byte) 0x00, StartActivity.statusBytes[0]);
                        balanceB = StartActivity.combineBytes((byte) 0x00, StartActivity.statusBytes[1]);
                        balanceC = StartActivity.combineBytes((byte) 0x00, StartActivity.statusBytes[2]);
                        balanceD = StartActivity.combineBytes((byte) 0x00, StartActivity.statusBytes[3]);
                    }

                    // Widget calls belong on the UI thread, so the refresh is posted; it reads the
                    // fields when it runs, not as they were at posting time.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 刷新界面数据
                            voltA.setText(formatter.format(voltageA));
                            voltB.setText(formatter.format(voltageB));
                            voltC.setText(formatter.format(voltageC));
                            voltD.setText(formatter.format(voltageD));
                            currentA.setText(formatter.format(currentValueA));
                            currentB.setText(formatter.format(currentValueB));
                            currentC.setText(formatter.format(currentValueC));
                            currentD.setText(formatter.format(currentValueD));

                            // Automatic mode removes the slider listeners, so the setProgress
                            // calls below neither feed back into balanceA..D nor let a drag send
                            // parameters. Setting updateEnabled here makes every automatic refresh
                            // reapply status data.
                            if ((controlByte & 0x10) == 0x10) {
                                updateEnabled = true;
                                autoSwitch.setText(R.string.automatic);
                                autoSwitch.setChecked(true);
                                seekBarA.setOnSeekBarChangeListener(null);
                                seekBarB.setOnSeekBarChangeListener(null);
                                seekBarC.setOnSeekBarChangeListener(null);
                                seekBarD.setOnSeekBarChangeListener(null);
                            } else {
                                // Manual mode installs fresh listeners on every refresh, so the
                                // setProgress calls below pass through onProgressChanged and store
                                // the same values again.
                                autoSwitch.setText(R.string.manual);
                                autoSwitch.setChecked(false);
                                seekBarA.setOnSeekBarChangeListener(new SeekBarListener());
                                seekBarB.setOnSeekBarChangeListener(new SeekBarListener());
                                seekBarC.setOnSeekBarChangeListener(new SeekBarListener());
                                seekBarD.setOnSeekBarChangeListener(new SeekBarListener());
                            }

                            // 只有在允许刷新且存在均衡参数数据包时才刷新均衡度参数
                            if (updateEnabled && StartActivity.hasStatusData) {
                                balanceValueA.setText(String.valueOf(balanceA));
                                balanceValueB.setText(String.valueOf(balanceB));
                                balanceValueC.setText(String.valueOf(balanceC));
                                balanceValueD.setText(String.valueOf(balanceD));
                                seekBarA.setProgress(balanceA);
                                seekBarB.setProgress(balanceB);
                                seekBarC.setProgress(balanceC);
                                seekBarD.setProgress(balanceD);

                                // Clearing both flags makes this a one-shot update: later
                                // refreshes leave the sliders alone until updateEnabled is true
                                // again and hasStatusData is set once more.
                                updateEnabled              = false;
                                StartActivity.hasStatusData = false;
                            }
                        }
                    });

                    countUi = 0;
                }

                countUi++;
            }
        }
    }

    /**
     * One class serves all four sliders by switching on the view id: it records positions and, on
     * release, sends every setting in a single write.
     */
    public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        // 记录并显示滑块数值
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Runs for user drags and for setProgress calls from the refresh, so the displayed
            // number and the stored field stay in step either way.
            switch (seekBar.getId()) {
                case R.id.seekBarA:
                    balanceA = progress;
                    balanceValueA.setText(String.valueOf(progress));
                    break;

                case R.id.seekBarB:
                    balanceB = progress;
                    balanceValueB.setText(String.valueOf(progress));
                    break;

                case R.id.seekBarC:
                    balanceC = progress;
                    balanceValueC.setText(String.valueOf(progress));
                    break;

                case R.id.seekBarD:
                    balanceD = progress;
                    balanceValueD.setText(String.valueOf(progress));
                    break;
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        // 松开滑块后发送全部均衡参数
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {

            switch (seekBar.getId()) {
                case R.id.seekBarA:
                    seekBarA.setProgress(balanceA);
                    break;

                case R.id.seekBarB:
                    seekBarB.setProgress(balanceB);
                    break;

                case R.id.seekBarC:
                    seekBarC.setProgress(balanceC);
                    break;

                case R.id.seekBarD:
                    seekBarD.setProgress(balanceD);
                    break;
            }

            // 改变参数值后一次性发送全部参数
            byte[] params = {(byte) balanceA, (byte) balanceB, (byte) balanceC, (byte) balanceD};
            // Each int is cast to a byte, which keeps its low 8 bits, so 200 goes out as 0xC8 and
            // 300 as 0x2C. Setting updateEnabled afterwards lets the next cycle read the status
            // back and show what the device holds.
            DeviceScanActivity.writeCharacteristic(DeviceScanActivity.statusCharacteristic, params);
            updateEnabled = true;
        }
    }
}
