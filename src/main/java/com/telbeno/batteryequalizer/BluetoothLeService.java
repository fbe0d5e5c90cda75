/*
 * Holds one BLE GATT connection for the app and turns its callbacks into broadcasts and calls on
 * other screens. DeviceScanActivity creates it with a Context, fills in bluetoothManager and
 * bluetoothAdapter, sets both listeners and stores the BluetoothGatt from connectGatt in
 * bluetoothGatt. On connect, gattCallback starts service discovery and an RSSI timer and
 * broadcasts HX_CONNECT with CONNECT_STATUC 1; on disconnect it stops the timer and broadcasts 0.
 * Discovered services go to the ConnectionListener, and characteristic reads and notifications go
 * to StartActivity.handleCharacteristic while gattEventListener is set.
 */
package com.telbeno.batteryequalizer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import util.ByteConverter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public final class BluetoothLeService extends Service {
    /**
     * Standard configuration descriptor that a client writes to switch notifications on;
     * enableNotification looks it up on each characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final Context context;
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Intent intent;
            // The connecting and disconnecting states are ignored.
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    connected = false;
                    if (rssiTimer != null) {
                        rssiTimer.cancel();
                    }
                    intent = new Intent("HX_CONNECT");
                    intent.putExtra("CONNECT_STATUC", 0);
                    context.sendBroadcast(intent);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    connected = true;
                    // The result arrives in onServicesDiscovered below; the RSSI timer is started
                    // without waiting for it.
                    bluetoothGatt.discoverServices();
                    //new timer to get the rssi
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // Copied to a local so that bluetoothGatt being set to null between
                            // the check and the call cannot reach readRemoteRssi.
                            BluetoothGatt currentGatt = bluetoothGatt;
                            if (currentGatt != null) {
                                currentGatt.readRemoteRssi();
                            }
                        }
                    };

                    // Reads RSSI every 160 ms, starting 160 ms after connecting, which is about
                    // six reads a second; the task skips while bluetoothGatt is null. The timer
                    // runs until the next disconnect or connect.
                    if (rssiTimer != null) {
                        rssiTimer.cancel();
                    }
                    rssiTimer = new Timer();
                    rssiTimer.schedule(task, 160, 160);


                    Intent newintent = new Intent("HX_CONNECT");
                    newintent.putExtra("CONNECT_STATUC", 1);
                    context.sendBroadcast(newintent);
                    break;
            }

        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // A read that completes after a disconnect has cleared connected is dropped instead of
            // broadcast.
            if (connected) {

                Intent intent = new Intent("HX_RSSI");
                intent.putExtra("RSSI", rssi);
                context.sendBroadcast(intent);
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (servicesListener != null) {
                    // Precondition: servicesListener must be a
                    // DeviceScanActivity.ConnectionListener, or this cast throws. Services come
                    // from the static DeviceScanActivity.bleService, not the gatt argument; a null
                    // list, passed when that connection has been cleared, is ignored by
                    // onConnectionSuccess.
                    DeviceScanActivity.ConnectionListener listener = (DeviceScanActivity.ConnectionListener) servicesListener;
                    BluetoothGatt currentGatt = DeviceScanActivity.bleService.bluetoothGatt;
                    List<BluetoothGattService> services;
                    if (currentGatt == null) {
                        services = null;
                    } else {
                        services = currentGatt.getServices();
                    }
                    listener.onConnectionSuccess(services);
                }
            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // gattEventListener works only as an on/off switch: nothing is called on it, and
            // forwarding stops while it is null.
            if (gattEventListener != null) {
                Log.e("DeviceScanActivity", "onCharRead " + gatt.getDevice().getName() + " read " + characteristic.getUuid().toString() + " -> " + ByteConverter.toHexString(characteristic.getValue()));

                StartActivity.handleCharacteristic(characteristic);

            }

        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications take the same path as reads, so handleCharacteristic sees both alike.
            if (gattEventListener != null) {
                Log.e("DeviceScanActivity", "onCharWrite " + gatt.getDevice().getName() + " write " + characteristic.getUuid().toString() + " -> " + new String(characteristic.getValue()));

                StartActivity.handleCharacteristic(characteristic);

            }

        }
    };
    /**
     * Set by DeviceScanActivity from connectGatt and cleared to null when it closes the
     * connection; null means no connection is held.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Address last given to connectGatt; a tap on the same address reuses bluetoothGatt instead of
     * opening a new connection.
     */
    public String deviceAddress;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    public ServicesListener servicesListener;
    public GattEventListener gattEventListener;
    public boolean connected = false;
    /**
     * Cancelled on disconnect and before each replacement, so only one timer polls RSSI at a time.
     */
    public Timer rssiTimer;

    public BluetoothLeService(Context context) {
        this.context = context;

    }

    /**
     * Needs both steps: setCharacteristicNotification makes Android deliver notifications to
     * onCharacteristicChanged, and writing ENABLE_NOTIFICATION_VALUE to the descriptor asks the
     * device to send them. Without an adapter or connection it only logs.
     */
    public final void enableNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        if (this.bluetoothAdapter != null && this.bluetoothGatt != null) {
            Log.i("BluetoothLeClass", "Enable Notification");
            this.bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
            BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.bluetoothGatt.writeDescriptor(descriptor);
        } else {
            Log.w("BluetoothLeClass", "BluetoothAdapter not initialized");
        }

    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Empty marker types; onServicesDiscovered casts servicesListener to its concrete class to
     * call it.
     */
    public interface ServicesListener {

    }

    public interface GattEventListener {

    }
}
