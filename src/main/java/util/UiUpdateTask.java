/*
 * Copies the latest received values from StartActivity's static fields onto its views: the device
 * name once per receipt, four voltages from the sample bytes, and the run time once info has
 * arrived. It reads those statics with no lock and sets view text, so it is meant to run on the
 * main thread.
 */
package util;

import com.telbeno.batteryequalizer.StartActivity;

import java.text.DecimalFormat;

/**
 * Refreshes the live screen from StartActivity's statics; posted after every recognised packet.
 */
public final class UiUpdateTask implements Runnable {
    @Override
    public void run() {
        // A received name is shown once, so a rename shown since then stays.
        if (StartActivity.nameReceived) {
            StartActivity.deviceNameView.setText(StartActivity.deviceName);
            StartActivity.nameReceived = false;
        }
        // Voltages of the latest sample, two bytes each, high byte first, in hundredths.
        final byte[] sample = StartActivity.sampleBytes;
        // With the combined value 1320 the pattern gives 13.20; sampleBytes must hold at least
        // eight bytes.
        final DecimalFormat voltFormat = new DecimalFormat("#0.00");
        StartActivity.adcViewA.setText(voltFormat.format(StartActivity.combineBytes(sample[0], sample[1]) / 100.0));
        StartActivity.adcViewB.setText(voltFormat.format(StartActivity.combineBytes(sample[2], sample[3]) / 100.0));
        StartActivity.adcViewC.setText(voltFormat.format(StartActivity.combineBytes(sample[4], sample[5]) / 100.0));
        StartActivity.adcViewD.setText(voltFormat.format(StartActivity.combineBytes(sample[6], sample[7]) / 100.0));
        // Run time in seconds, shown as hours:minutes:seconds.
        if (StartActivity.infoReceived) {
            // Only the first four bytes of infoFieldD are read, high byte first.
            final int seconds = ByteConverter.toInt(StartActivity.infoFieldD);
            final DecimalFormat twoDigits = new DecimalFormat("00");
            // 3725 seconds gives 3725 / 3600 = 1, 3725 / 60 % 60 = 2 and 3725 % 60 = 5, shown as
            // 1:02:05; hours aren't padded or wrapped.
            StartActivity.runTimeView.setText(seconds / 3600 + ":" + twoDigits.format(seconds / 60 % 60) + ":"
                    + twoDigits.format(seconds % 60));
        }
    }
}
