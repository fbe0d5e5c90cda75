/*
 * Lists nearby BLE devices whose advertisement carries a fixed marker, connects to the one tapped
 * and, once its services are known, opens StartActivity for it. onCreate builds the shared static
 * bleService and wires its listeners; onResume, and a long downward pull on the list, close any
 * held connection, swap in an empty DeviceListAdapter and start a scan. Scan results that pass the
 * marker filter are added to the list on the UI thread. A tap stops the scan and connects; when
 * services are discovered, ConnectionListener keeps the battery characteristics in static fields,
 * which readCharacteristic and writeCharacteristic then use, and starts StartActivity with the
 * device's address, cell count and name.
 */
package com.telbeno.batteryequalizer;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import h.a0_2;
import util.ByteConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends ListActivity {
    private static final String TAG = "DeviceScanActivity";

    /**
     * Shared with BluetoothLeService, whose service discovery reads it back, and with the static
     * helpers below; each onCreate replaces it with a new instance.
     */
    public static BluetoothLeService bleService;
    /**
     * These seven are set by ConnectionListener when a service exposes the matching UUID;
     * otherwise they stay null or keep the value from an earlier connection. The read and write
     * helpers skip a null one.
     */
    public static BluetoothGattCharacteristic sampleCharacteristic;
    public static BluetoothGattCharacteristic infoCharacteristic;
    public static BluetoothGattCharacteristic commandCharacteristic;
    public static BluetoothGattCharacteristic nameCharacteristic;
    public static BluetoothGattCharacteristic statusCharacteristic;
    public static BluetoothGattCharacteristic adcCharacteristic;
    public static BluetoothGattCharacteristic factorCharacteristic;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * True from scanLeDevice(true) until a stop; the result runnables check it so a queued result
     * cannot restart a stopped scan.
     */
    public boolean scanning;
    /**
     * Elapsed-realtime milliseconds of the last scan start, measured by the ten-second restart
     * rule.
     */
    public long scanStartTime;
    /**
     * Touch positions of the current gesture, recorded by the list's touch listener.
     */
    public float downX = 0, downY = 0, moveX = 0, moveY = 0; //up刷新
    /**
     * A new, empty adapter is made for every scan, so devices from earlier scans leave the list.
     */
    public DeviceListAdapter listAdapter = null;
    public ListView listView = null;
    public final DefaultGattEventListener defaultGattListener = new DefaultGattEventListener();
    public final ScanCallbackImpl scanCallback = new ScanCallbackImpl(this);
    public final LegacyScanCallback leScanCallback = new LegacyScanCallback(this);
    /**
     * Taken from the tapped item, together with batteryNumber and deviceName, and sent as extras
     * to StartActivity.
     */
    public String deviceAddress;
    public int batteryNumber;
    public String deviceName;


    /**
     * Only starts the read; the value comes back later through onCharacteristicRead in
     * BluetoothLeService. A null characteristic does nothing, and a missing adapter or connection
     * only logs.
     */
    public static void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            BluetoothAdapter adapter = bleService.bluetoothAdapter;
            if (adapter == null || bleService.bluetoothGatt == null) {
                Log.w("BluetoothLeClass", "BluetoothAdapter not initialized");
                return;
            }

            bleService.bluetoothGatt.readCharacteristic(characteristic);
        }

    }

    /**
     * Sets the value on the characteristic object, then asks the connection to send it. Unlike
     * readCharacteristic it does not check bluetoothGatt, so callers need a held connection
     * whenever they pass a non-null characteristic.
     */
    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic != null) {
            characteristic.setValue(value);
            bleService.bluetoothGatt.writeCharacteristic(characteristic);
        }

    }

    /**
     * Returns true only when every permission this Android release needs for scanning is already
     * granted. From Android 12 it tests BLUETOOTH_CONNECT alone and, if that is missing, collects
     * both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier releases test coarse and fine location
     * separately. Any missing name makes it pass the list on below and return false, so callers
     * skip scanning for now.
     */
    public final boolean checkPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String connectPermission = "android.permission.BLUETOOTH_CONNECT";
            if (t.a_2.a(this, connectPermission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.BLUETOOTH_SCAN");
                permissions.add(connectPermission);
            }
        } else {
            if (t.a_2.a(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                permissions.add("android.permission.ACCESS_COARSE_LOCATION");
            }
            String finePermission = "android.permission.ACCESS_FINE_LOCATION";
            if (t.a_2.a(this, finePermission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(finePermission);
            }
        }

        // For example, on Android 12 with BLUETOOTH_CONNECT denied, the list holds two names and
        // this branch returns false.
        if (permissions.size() >= 1) {
            String[] requested = permissions.toArray(new String[0]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this instanceof s.b_2.b_3) {
                    ((s.b_2.b_3) this).j();
                }
                a0_2.l(this, requested);
            } else if (this instanceof s.b_2.a_2) {
                new Handler(Looper.getMainLooper()).post(new s.a_2(this, requested));
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = getListView();
        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Bluetooth is switched on only once the permissions are present.
        if (checkPermissions()) {
            bluetoothAdapter.enable();
        }

        //创建BluetoothLeService服务
        bleService = new BluetoothLeService(this);

        // 初始化BLE
        boolean initialized = false;
        // bleService was just created with this activity as its Context; its manager and adapter
        // are filled here from that Context, and the screen closes if either is missing.
        if (bleService.bluetoothManager == null
                && (bleService.bluetoothManager = (BluetoothManager) bleService.context.getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            Log.e("BluetoothLeClass", "Unable to initialize BluetoothManager.");
        } else if ((bleService.bluetoothAdapter = bleService.bluetoothManager.getAdapter()) != null) {
            initialized = true;
        } else {
            Log.e("BluetoothLeClass", "Unable to obtain a BluetoothAdapter.");
        }
        if (!initialized) {
            Log.e(TAG, "Unable to initialize Bluetooth");
            finish();
        }

        // 设置它的监听回调
        bleService.servicesListener = connectionListener;
        bleService.gattEventListener = defaultGattListener;

        // Detects a pull down: on release, a downward drag longer than 600 pixels that is more
        // vertical than horizontal rescans. For example, down at y 200 and last move at y 900
        // gives 700, and with 100 pixels of sideways drift it refreshes. Returning false leaves
        // the event to the list, so scrolling and item taps still work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float dragY = (moveY - downY);
                        if (dragY > 0 && Math.abs(dragY) > 600) {
                            if ((Math.abs(moveY - downY) > Math.abs(moveX - downX))) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.refreshing, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();
                                if (checkPermissions()) {
                                    // Closing and clearing the connection first makes the next tap
                                    // open a new one, since onListItemClick reuses bluetoothGatt
                                    // only while it is set.
                                    BluetoothGatt gatt = bleService.bluetoothGatt;
                                    if (gatt != null) {
                                        gatt.close();
                                        bleService.bluetoothGatt = null;
                                    }
                                    //重新搜索
                                    listAdapter = new DeviceListAdapter(DeviceScanActivity.this);
                                    setListAdapter(listAdapter);
                                    scanLeDevice(true);
                                }
                                // Positions are cleared only when a refresh fires.
                                downX = 0;
                                downY = 0;
                                moveX = 0;
                                moveY = 0;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveX = motionEvent.getX();
                        moveY = motionEvent.getY();
                        break;
                }
                return false;
            }
        });
    }

    //创建回调，用于连接服务
    public final ConnectionListener connectionListener = new ConnectionListener();


    @Override
    public final void onResume() {
        Log.i(TAG, "---> onResume");
        super.onResume();

        // Initializes list view adapter.
        if (checkPermissions()) {
            BluetoothGatt gatt = bleService.bluetoothGatt;
            if (gatt != null) {
                gatt.close();
                bleService.bluetoothGatt = null;
            }
            listAdapter = new DeviceListAdapter(this);
            setListAdapter(listAdapter);
            scanLeDevice(true);
        }
    }


    @Override
    public final void onPause() {
        Log.i(TAG, "---> onPause");
        super.onPause();
    }


    @Override
    public final void onStop() {
        Log.i(TAG, "---> onStop");
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        Log.i(TAG, "---> onDestroy");
        super.onDestroy();
        Log.e(TAG, "start onDestroy~~~");
        // A screen that found no adapter has started nothing to stop.
        if (bluetoothAdapter == null) return;
        scanLeDevice(false);
        //断开连接
        BluetoothGatt connectedGatt;
        if (bleService.bluetoothAdapter != null && (connectedGatt = bleService.bluetoothGatt) != null) {
            connectedGatt.disconnect();
        } else {
            Log.w("BluetoothLeClass", "BluetoothAdapter not initialized");
        }

        BluetoothGatt gatt = bleService.bluetoothGatt;
        if (gatt != null) {
            gatt.close();
            bleService.bluetoothGatt = null;
        }
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        BeaconParser.BeaconInfo mInfo = listAdapter.devices.get(position);
        if (mInfo == null) return;
        if (scanning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
            scanning = false;
        }
        Log.i(TAG, "mBluetoothAdapter.enable");

        // 调用BluetoothGatt.connect()方法尝试连接设备
        deviceAddress = mInfo.address;
        String address = deviceAddress;
        boolean bRet;
        if (bleService.bluetoothAdapter != null && address != null) {
            String previousAddress = bleService.deviceAddress;
            if (previousAddress != null && address.equals(previousAddress) && bleService.bluetoothGatt != null) {
                Log.d("BluetoothLeClass", "Trying to use an existing mBluetoothGatt for connection.");
                bRet = bleService.bluetoothGatt.connect();
            } else {
                BluetoothDevice remoteDevice = bleService.bluetoothAdapter.getRemoteDevice(address);
                if (remoteDevice == null) {
                    Log.w("BluetoothLeClass", "Device not found.  Unable to connect.");
                    bRet = false;
                } else {
                    // autoConnect false makes this a direct connection attempt; progress arrives
                    // in bleService.gattCallback.
                    bleService.bluetoothGatt = remoteDevice.connectGatt(bleService.context, false, bleService.gattCallback);
                    Log.d("BluetoothLeClass", "Trying to create a new connection.");
                    bleService.deviceAddress = address;
                    bRet = true;
                }
            }
        } else {
            Log.w("BluetoothLeClass", "BluetoothAdapter not initialized or unspecified address.");
            bRet = false;
        }
        batteryNumber = mInfo.cellCount;
        deviceName = mInfo.name;
        Log.i(TAG, "connect bRet = " + bRet);
        Toast toast = Toast.makeText(getApplicationContext(), R.string.connecting, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    /**
     * true starts a scan and false stops it, through BluetoothLeScanner from Lollipop on and the
     * older startLeScan below it. scanning changes even when no scanner is available.
     * invalidateOptionsMenu asks the framework to rebuild the menu after each change.
     */
    public final void scanLeDevice(final boolean enable) {
        if (enable) {
            scanning = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "Bluetooth admin Permission has already been granted. Scan battery equalizer.");

                // There is no scanner while Bluetooth is off, as before enable() has finished; a
                // pull down scans again.
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.startScan(scanCallback);
                    // Recorded only when a scan really started, because the restart check measures
                    // from it.
                    scanStartTime = SystemClock.elapsedRealtime();
                }
                Log.i(TAG, "scanLeDevice: startScan, waitting mScanCallback");

            } else {
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } else {
            scanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            } else {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean result = false;


        if (2 == requestCode) {
            for (int index = 0; index < grantResults.length; index++) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    result = true;
                    break;
                }
            }
        }

        if (result) {
            Toast.makeText(this, R.string.insufficient_permissions, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    /**
     * Static class holding the activity explicitly; matching results go through runOnUiThread, so
     * the adapter and the scan restart are handled on the UI thread.
     */
    public static final class ScanCallbackImpl extends ScanCallback {

        private final DeviceScanActivity activity;

        public ScanCallbackImpl(DeviceScanActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BeaconParser.BeaconInfo mInfo;

            ScanRecord record = result.getScanRecord();
            byte[] scanRecord = record == null ? null : record.getBytes();
            // Parsing happens before the filter, so dropped records are parsed too.
            mInfo = BeaconParser.parse(result.getDevice(), result.getRssi(), scanRecord);

            // Only records whose bytes at index 4 and 5 are 0x48 and 0x58 are listed; all others,
            // missing or too short ones among them, are dropped.
            if (scanRecord != null && scanRecord.length > 5
                    && scanRecord[4] == (byte) 0x48 && scanRecord[5] == (byte) 0x58) {

                activity.runOnUiThread(new AddScanResultRunnable(this, mInfo));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        /**
         * Adds or refreshes one device in the list, then redraws it. For example, a scan started
         * at 0 s is not restarted by a result at 9.5 s but is by one at 10.2 s, and the next
         * restart then waits until 20.2 s.
         */
        public static final class AddScanResultRunnable implements Runnable {
            private final ScanCallbackImpl callback;
            private final BeaconParser.BeaconInfo beacon;

            public AddScanResultRunnable(ScanCallbackImpl callback, BeaconParser.BeaconInfo beacon) {
                this.callback = callback;
                this.beacon = beacon;
            }

            @Override
            public void run() {
                final ScanCallbackImpl cb = this.callback;
                cb.activity.listAdapter.addOrUpdate(beacon);
                cb.activity.listAdapter.notifyDataSetChanged();
                // Without the scanning check, a result queued before the scan stopped would start
                // it again. Android stops delivering results to an app that starts more than five
                // scans in 30 s, so the scan is restarted at most every 10 s.
                if (cb.activity.scanning
                        && SystemClock.elapsedRealtime() - cb.activity.scanStartTime >= 10000) {
                    // restart the scan so that further advertisements of known devices are reported
                    cb.activity.bluetoothAdapter.getBluetoothLeScanner().stopScan(cb.activity.scanCallback);

                    cb.activity.bluetoothAdapter.getBluetoothLeScanner().startScan(cb.activity.scanCallback);
                    cb.activity.scanStartTime = SystemClock.elapsedRealtime();
                }
            }
        }
    }


    /**
     * Callback for the pre-Lollipop startLeScan API, with the same marker filter as
     * ScanCallbackImpl; it restarts the scan on every result, as those releases set no limit on
     * scan starts.
     */
    public static final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {


        private final DeviceScanActivity activity;

        public LegacyScanCallback(DeviceScanActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BeaconParser.BeaconInfo mInfo = BeaconParser.parse(device, rssi, scanRecord);

            if (scanRecord != null && scanRecord.length > 5
                    && scanRecord[4] == (byte) 0x48 && scanRecord[5] == (byte) 0x58) {

                AddLegacyResultRunnable runnable = new AddLegacyResultRunnable(this, mInfo);
                activity.runOnUiThread(runnable);
            }
        }

        public static final class AddLegacyResultRunnable implements Runnable {
            private final LegacyScanCallback callback;
            private final BeaconParser.BeaconInfo beacon;

            public AddLegacyResultRunnable(LegacyScanCallback legacyScanCallback, BeaconParser.BeaconInfo mInfo) {
                this.callback = legacyScanCallback;
                this.beacon = mInfo;
            }

            @Override
            public void run() {
                final LegacyScanCallback cb = this.callback;
                cb.activity.listAdapter.addOrUpdate(beacon);
                cb.activity.listAdapter.notifyDataSetChanged();
                // Checked so that a result queued after scanLeDevice(false) does not start the
                // scan again; unlike AddScanResultRunnable there is no ten-second wait.
                if (cb.activity.scanning) {
                    cb.activity.bluetoothAdapter.stopLeScan(cb.activity.leScanCallback);

                    cb.activity.bluetoothAdapter.startLeScan(cb.activity.leScanCallback);

                }
            }
        }
    }

    /**
     * Inner class so it can read deviceAddress, batteryNumber and deviceName and start
     * StartActivity; it is called from onServicesDiscovered on the Bluetooth callback thread.
     */
    public final class ConnectionListener implements BluetoothLeService.ServicesListener {

        // Logs the discovered GATT table, keeps the battery characteristics and opens StartActivity
        public void onConnectionSuccess(List<BluetoothGattService> gattServices) {
            // Null when bleService holds no connection at discovery time; then nothing is kept and
            // StartActivity is not opened.
            if (gattServices == null) {
                return;
            }
            for (BluetoothGattService gattService : gattServices) {
                int type = gattService.getType();
                Log.e(TAG, "-->service type:" + ByteConverter.serviceTypes.get(type));
                Log.e(TAG, "-->includedServices size:" + gattService.getIncludedServices().size());
                Log.e(TAG, "-->service uuid:" + gattService.getUuid());
                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                    Log.e(TAG, "---->char uuid:" + characteristic.getUuid());
                    int permission = characteristic.getPermissions();
                    Log.e(TAG, "---->char permission:" + ByteConverter.describeFlags(ByteConverter.charPermissions, permission));
                    int property = characteristic.getProperties();
                    Log.e(TAG, "---->char property:" + ByteConverter.describeFlags(ByteConverter.charProperties, property));
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        Log.e(TAG, "---->char value:".concat(new String(data)));
                    }
                    // Matching compares UUID.toString(), which is lowercase, so these literals
                    // must stay lowercase. ffe1 only gets notifications, fff6 is kept and
                    // notified, and the others are only kept; a UUID found twice keeps the last
                    // match.
                    if (characteristic.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                        bleService.enableNotification(characteristic);
                        Log.i(TAG, "+++++++++UUID_KEY_DATA");
                    }
                    if (characteristic.getUuid().toString().equals("0000fff4-0000-1000-8000-00805f9b34fb")) {
                        sampleCharacteristic = characteristic;
                    }
                    if (characteristic.getUuid().toString().equals("0000fff5-0000-1000-8000-00805f9b34fb")) {
                        infoCharacteristic = characteristic;
                    }
                    if (characteristic.getUuid().toString().equals("0000fff6-0000-1000-8000-00805f9b34fb")) {
                        commandCharacteristic = characteristic;
                        bleService.enableNotification(characteristic);
                    }
                    if (characteristic.getUuid().toString().equals("0000fff7-0000-1000-8000-00805f9b34fb")) {
                        nameCharacteristic = characteristic;
                    }
                    if (characteristic.getUuid().toString().equals("0000fff8-0000-1000-8000-00805f9b34fb")) {
                        statusCharacteristic = characteristic;
                    }
                    if (characteristic.getUuid().toString().equals("0000fff9-0000-1000-8000-00805f9b34fb")) {
                        adcCharacteristic = characteristic;
                    }
                    if (characteristic.getUuid().toString().equals("0000fffa-0000-1000-8000-00805f9b34fb")) {
                        factorCharacteristic = characteristic;
                    }
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        Log.e(TAG, "-------->desc uuid:" + descriptor.getUuid());
                        int descPermission = descriptor.getPermissions();
                        Log.e(TAG, "-------->desc permission:" + ByteConverter.describeFlags(ByteConverter.descPermissions, descPermission));
                        byte[] descData = descriptor.getValue();
                        if (descData != null && descData.length > 0) {
                            Log.e(TAG, "-------->desc value:".concat(new String(descData)));
                        }
                    }
                }
            }
            // Opened with request code 1; when the user comes back, onResume closes this
            // connection and scans again.
            Intent intent = new Intent();
            intent.setClass(DeviceScanActivity.this, StartActivity.class);
            intent.putExtra("mac_addr", deviceAddress);
            intent.putExtra("batt_num", batteryNumber);
            intent.putExtra("device_name", deviceName);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Has no methods; being non-null is what makes BluetoothLeService forward characteristic reads
     * and notifications to StartActivity.
     */
    public static final class DefaultGattEventListener implements BluetoothLeService.GattEventListener {
    }
}
