/*
 * Stand-in for the battery equalizer, the Bluetooth LE device the app talks to (layout in
 * ../shared/DEVICE.md). It advertises its scan record, answers every read from its own state and
 * keeps every write in it; ShadowEqualizerGatt carries the GATT traffic to it. Runs and tests set
 * its state and read back what the app wrote through its public fields and calls.
 */
package equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class EqualizerDevice {
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public String address = "C0:FF:EE:00:00:01";
    public String name = "Equalizer";
    /**
     * Bytes 6 to 9 of the scan record.
     */
    public byte[] model = {'H', 'A', '1', '1'};
    public int cellCount = 4;
    public int rssi = -60;
    /**
     * Signed, in 1/100 A.
     */
    public final int[] currents = {120, -35, 0, 8};
    public int temperature = 25, temperatureTenths = 5;
    public byte batteryStatus = 1;
    public int historyCycleSeconds = 600, runTimeSeconds = 3725;
    /**
     * What the app wrote: the control byte, the balance values, and factors and offsets.
     */
    public byte control = 0x10;
    public final byte[] balance = {10, 20, 30, 40};
    public final int[] factors = {8192, 8192, 8192, 8192}, offsets = new int[4];
    /**
     * Set once the app has turned notifications on.
     */
    public boolean notifying;

    private final int[] voltages = {1320, 1330, 1340, 1350};
    private boolean historyCleared;

    static EqualizerDevice inRange;

    /**
     * The new device is the one in range: the one a connection reaches.
     */
    public EqualizerDevice() {
        inRange = this;
    }

    /**
     * Sets a cell's voltage in 1/100 V; the history shows it again after a clear.
     */
    public void setVoltage(int cell, int hundredths) {
        voltages[cell] = hundredths;
        historyCleared = false;
    }

    public byte[] scanRecord() {
        byte[] record = new byte[24];
        // Flags, then one structure of type 'H' whose data begins with 'X'.
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = 20;
        record[4] = 'H';
        record[5] = 'X';
        System.arraycopy(model, 0, record, 6, 4);
        record[11] = (byte) cellCount;
        for (int cell = 0; cell < 4; cell++) {
            putHighFirst(record, 15 + 2 * cell, voltages[cell]);
        }
        return record;
    }

    /**
     * Hands the advertisement to every scan the app has running.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Service fff0 with characteristics fff4 to fffa, readable and writable as DEVICE.md says.
     */
    BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(uuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int[] properties = {BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE};
        for (int n = 4; n <= 0xa; n++) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(n), properties[n - 4],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (n == 6) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    public static UUID uuid(int n) {
        return UUID.fromString(String.format("0000fff%x-0000-1000-8000-00805f9b34fb", n));
    }

    /**
     * The value of characteristic fffN, or null for one that is not read.
     */
    synchronized byte[] read(UUID characteristic) {
        byte[] value;
        switch (number(characteristic)) {
            case 4:
                value = new byte[20];
                for (int cell = 0; cell < 4; cell++) {
                    putHighFirst(value, 2 * cell, voltages[cell]);
                    putHighFirst(value, 8 + 2 * cell, currents[cell]);
                }
                value[16] = (byte) temperature;
                value[17] = (byte) temperatureTenths;
                value[18] = control;
                return value;
            case 5:
                value = new byte[16];
                value[0] = batteryStatus;
                putHighFirst(value, 8, historyCycleSeconds);
                putHighFirst(value, 12, runTimeSeconds >> 16);
                putHighFirst(value, 14, runTimeSeconds);
                return value;
            case 7:
                return name.getBytes();
            case 8:
                return balance.clone();
            case 9:
                // Raw ADC readings are twice the voltage in hundredths.
                value = new byte[8];
                for (int cell = 0; cell < 4; cell++) {
                    putHighFirst(value, 2 * cell, voltages[cell] * 2);
                }
                return value;
            case 0xa:
                value = new byte[16];
                for (int cell = 0; cell < 4; cell++) {
                    putHighFirst(value, 2 * cell, factors[cell]);
                    putHighFirst(value, 8 + 2 * cell, offsets[cell]);
                }
                return value;
        }
        return null;
    }

    /**
     * Takes a write to characteristic fffN; returns the notifications that answer it.
     */
    synchronized List<byte[]> write(UUID characteristic, byte[] value) {
        List<byte[]> notifications = new ArrayList<>();
        switch (number(characteristic)) {
            case 4:
                if (value[0] == 2) {
                    historyCleared = true;
                } else {
                    control = value[0];
                }
                break;
            case 6:
                if (value.length == 4 && (value[2] & 0xFF) == 0x90) {
                    for (int cell = 0; cell < cellCount; cell++) {
                        for (int packet = 0; packet < 16; packet++) {
                            byte[] history = new byte[20];
                            history[0] = (byte) cell;
                            history[1] = (byte) packet;
                            int point = historyCleared ? 0 : voltages[cell];
                            for (int i = 0; i < 9; i++) {
                                history[2 + 2 * i] = (byte) point;
                                history[3 + 2 * i] = (byte) (point >> 8);
                            }
                            notifications.add(history);
                        }
                    }
                }
                break;
            case 7:
                name = new String(value);
                break;
            case 8:
                System.arraycopy(value, 0, balance, 0, 4);
                break;
            case 0xa:
                factors[value[0]] = (value[1] & 0xFF) | value[2] << 8;
                offsets[value[0]] = (value[3] & 0xFF) | value[4] << 8;
                break;
        }
        return notifications;
    }

    private static int number(UUID characteristic) {
        return Character.digit(characteristic.toString().charAt(7), 16);
    }

    private static void putHighFirst(byte[] bytes, int index, int value) {
        bytes[index] = (byte) (value >> 8);
        bytes[index + 1] = (byte) value;
    }
}
