/*
 * Robolectric tests of the device scan screen, its list adapter and BeaconParser, driven by
 * EqualizerDevice advertisements, hand-made scan results and touch gestures. Each test opens the
 * screen through Host, feeds it input, and checks the list rows, the latest toast, the scan
 * callbacks registered with the shadow LE scanner, and the GATT connection kept in
 * DeviceScanActivity.bleService. The static state these checks read (scan callbacks, bleService,
 * the device in range) outlives a single screen, so every test ends with Host.closeAll.
 */
package com.telbeno.batteryequalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import equalizer.EqualizerDevice;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    /**
     * JUnit makes a new test instance for every test, so each test starts with a default device: 4
     * cells at 1320 to 1350 hundredths of a volt, model HA11, rssi -60. As the newest
     * EqualizerDevice it is also the one a connection reaches, unless the test builds another.
     */
    private final EqualizerDevice device = new EqualizerDevice();

    @After
    public void close() {
        // The last test shows that closeAll stops every scan, closes the GATT connection and
        // clears bleService.bluetoothGatt, so none of these carries over into the next test.
        Host.closeAll();
    }

    /**
     * These are the callbacks currently registered with the shadow scanner; an empty set means
     * that no scan is running.
     */
    private static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /**
     * Gives the resource id the row's logo was created from, so that it can be compared with the
     * R.drawable ids.
     */
    private static int logo(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.device_logo)).getDrawable()).getCreatedFromResId();
    }

    /**
     * One move between down and up means that the screen judges the gesture by its start and end
     * points alone.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        Host.touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        Host.touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        Host.touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void listsEachEqualizerOnceAndUpdatesItsRowInPlace() {
        // The same device is advertised twice, the second time with a new voltage, so its row must
        // be updated rather than repeated; three foreign results must add no row at all.
        DeviceScanActivity scan = Host.scan();
        device.advertise();
        EqualizerDevice second = new EqualizerDevice();
        second.address = "C0:FF:EE:00:00:02";
        second.name = "";
        second.cellCount = 2;
        second.model = new byte[]{'H', 'A', '1', '2'};
        second.advertise();
        device.setVoltage(0, 1290);
        device.advertise();
        byte[] other = device.scanRecord();
        // Equalizer records carry 'X' right after the 'H' type byte at index 4, so a 'Y' there
        // must keep this result out of the list.
        other[5] = 'Y';
        BluetoothDevice stranger = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:03");
        for (ScanCallback callback : scans()) {
            // This result and the next two, a null record and a record holding only flags, must
            // all be ignored; every registered callback receives them.
            callback.onScanResult(1, new ScanResult(stranger, ScanRecord.parseFromBytes(other), -70, 0));
            callback.onScanResult(1, new ScanResult(stranger, null, -70, 0));
            callback.onScanResult(1, new ScanResult(stranger, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -70, 0));
        }
        Host.idle();

        // Two rows: one for the twice-advertised device and one for the second device. The
        // stranger adds none.
        assertEquals(2, scan.listAdapter.getCount());
        View first = scan.listAdapter.getView(0, null, scan.getListView());
        assertEquals("Equalizer", Host.text(first.findViewById(R.id.device_name)));
        assertEquals(device.address, Host.text(first.findViewById(R.id.device_address)));
        // The 1290 hundredths set for cell 0 show as "12.90", replacing the 1320 from the first
        // advertisement, while cell 3 keeps its default 1350 and shows "13.50".
        assertEquals("12.90", Host.text(first.findViewById(R.id.list_A_volt)));
        assertEquals("13.50", Host.text(first.findViewById(R.id.list_D_volt)));
        // The row for a device with 4 cells shows this battery row; the 2-cell device below hides
        // it.
        assertEquals(View.VISIBLE, first.findViewById(R.id.batt_list_row1).getVisibility());
        assertEquals("rssi:-60", Host.text(first.findViewById(R.id.device_txPower_rssi)));
        assertEquals(R.drawable.ha11, logo(first));
        View row = scan.listAdapter.getView(1, null, scan.getListView());
        // The second device advertised an empty name, which the row shows as "Unknown device"; its
        // HA12 model picks the ha12 logo.
        assertEquals("Unknown device", Host.text(row.findViewById(R.id.device_name)));
        assertEquals(View.GONE, row.findViewById(R.id.batt_list_row1).getVisibility());
        assertEquals(R.drawable.ha12, logo(row));
    }

    /**
     * Counts the scans started: Android stops delivering results to an app that starts more than
     * five in 30 s.
     */
    @Implements(BluetoothLeScanner.class)
    public static class CountingScanner extends ShadowBluetoothLeScanner {
        /**
         * Static, and the shadow never resets it, so a test must zero it itself.
         */
        static int starts;

        @Override
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            // Counts the call and then delegates, so the callback is still registered and scans()
            // still sees it.
            starts++;
            super.startScan(filters, settings, callback);
        }
    }

    @Test
    @Config(shadows = CountingScanner.class)
    public void repeatedAdvertisementsRestartTheScanAtMostEveryTenSeconds() {
        Host.scan();
        // Zeroed after the screen has opened, so the scan that the screen starts at opening is not
        // counted.
        CountingScanner.starts = 0;
        // Six advertisements while the clock stands still restart nothing; once 10 s have passed,
        // one more advertisement restarts the scan exactly once.
        for (int i = 0; i < 6; i++) {
            device.advertise();
            Host.idle();
        }
        assertEquals(0, CountingScanner.starts);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        device.advertise();
        Host.idle();
        assertEquals(1, CountingScanner.starts);
    }

    @Test
    public void adapterLogosAndInPlaceUpdate() {
        DeviceListAdapter adapter = new DeviceListAdapter(Host.scan());
        // ASCII HA11 and HA12 codes and the numeric codes 1 and 2 map to the ha11 and ha12 logos;
        // HA13 gets the unknown-device logo.
        int[][] codes = {{'H', 'A', '1', '1'}, {'H', 'A', '1', '2'}, {1, 0, 0, 0}, {2, 0, 0, 0}, {'H', 'A', '1', '3'}};
        int[] logos = {R.drawable.ha11, R.drawable.ha12, R.drawable.ha11, R.drawable.ha12, R.drawable.unknown_device};
        for (int i = 0; i < codes.length; i++) {
            BeaconParser.BeaconInfo info = new BeaconParser.BeaconInfo();
            info.address = "device " + i;
            info.modelCode1 = codes[i][0];
            info.modelCode2 = codes[i][1];
            info.modelCode3 = codes[i][2];
            info.modelCode4 = codes[i][3];
            adapter.addOrUpdate(info);
            // getView is called with no convertView and a null parent, so the row is always
            // inflated fresh.
            assertEquals(logos[i], logo(adapter.getView(i, null, null)));
        }
        // An update with the address of an existing row replaces that entry at the same index; a
        // null update is ignored. The count stays at 5 and the later rows keep their places.
        BeaconParser.BeaconInfo update = new BeaconParser.BeaconInfo();
        update.address = "device 2";
        adapter.addOrUpdate(update);
        adapter.addOrUpdate(null);
        assertEquals(5, adapter.getCount());
        assertSame(update, adapter.devices.get(2));
        assertEquals("device 3", adapter.devices.get(3).address);
    }

    @Test
    public void parserReadsEachRecordLayout() {
        BluetoothDevice beacon = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:04");
        byte[] iBeacon = new byte[30];
        // Bytes 4 and 5 set to 0x02 0x15 mark an iBeacon record. Major is read high byte first
        // from bytes 22 and 23: 1 * 256 + 2 = 258. Minor comes from bytes 24 and 25: 0 * 256 + 7 =
        // 7. Byte 26, 0xC5, is read as a signed byte: -59.
        iBeacon[4] = 0x02;
        iBeacon[5] = 0x15;
        iBeacon[22] = 1;
        iBeacon[23] = 2;
        iBeacon[25] = 7;
        iBeacon[26] = (byte) 0xC5;
        BeaconParser.BeaconInfo info = BeaconParser.parse(beacon, -50, iBeacon);
        assertTrue(info.iBeacon);
        assertEquals(258, info.major);
        assertEquals(7, info.minor);
        assertEquals(-59, info.txPower);
        assertEquals(-50, info.rssi);
        assertEquals("C0:FF:EE:00:00:04", info.address);

        byte[][] headers = {{0x2d, 0x24, (byte) 0xbf, 0x16}, {(byte) 0xad, 0x77, 0x00, (byte) 0xc6}};
        // Each of the two headers, copied over an equalizer record at any start from 2 to 5, takes
        // the parser off the equalizer layout. The result has no address, no cells, and a txPower
        // of -55.
        for (int start = 2; start <= 5; start++) {
            for (byte[] header : headers) {
                byte[] record = device.scanRecord();
                System.arraycopy(header, 0, record, start, 4);
                info = BeaconParser.parse(beacon, -50, record);
                assertEquals(-55, info.txPower);
                assertNull(info.address);
                assertEquals(0, info.cellCount);
            }
        }

        // Equalizer layout: model codes come from bytes 6 to 9, the cell count from byte 11, and
        // the voltages high byte first from byte 15 on. voltA is 0x05 * 256 + 0x28 = 1320, and
        // voltD, read from bytes 21 and 22, is 1350.
        device.cellCount = 2;
        info = BeaconParser.parse(beacon, -50, device.scanRecord());
        assertFalse(info.iBeacon);
        assertEquals('H', info.modelCode1);
        assertEquals('1', info.modelCode4);
        assertEquals(2, info.cellCount);
        assertEquals(1320, info.voltA);
        assertEquals(1350, info.voltD);
        // A null device, a 22-byte record of zeros and a null record each give null instead of a
        // BeaconInfo.
        assertNull(BeaconParser.parse(null, -50, device.scanRecord()));
        assertNull(BeaconParser.parse(beacon, -50, new byte[22]));
        assertNull(BeaconParser.parse(beacon, -50, null));
    }

    @Test
    public void pullingDownRefreshesTheList() {
        DeviceScanActivity scan = Host.scan();
        // The tap connects first, so the refresh has a GATT connection to close.
        Host.tapRow(scan, device);
        BluetoothGatt gatt = DeviceScanActivity.bleService.bluetoothGatt;
        // This pull goes 650 px down and only 10 px sideways. It must close and drop the
        // connection, empty the list and leave the screen's own callback scanning.
        drag(scan.getListView(), 50, 100, 60, 750);
        assertEquals("Refreshing", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(DeviceScanActivity.bleService.bluetoothGatt);
        assertEquals(0, scan.listAdapter.getCount());
        assertTrue(scans().contains(scan.scanCallback));
        // With Bluetooth off there is no scanner to start, nor to stop when the screen closes.
        ShadowBluetoothAdapter adapter = shadowOf(scan.bluetoothAdapter);
        adapter.setBleScanAlwaysAvailable(false);
        adapter.setEnabled(false);
        drag(scan.getListView(), 50, 100, 60, 750);
    }

    @Test
    public void onlyALongDownwardDragRefreshes() {
        DeviceScanActivity scan = Host.scan();
        device.advertise();
        Host.idle();
        ListView list = scan.getListView();
        // None of these three drags may refresh: a 600 px pull, where the 650 px pull in the test
        // above does refresh; an upward drag; and a drag 650 px down but 700 px sideways.
        drag(list, 50, 100, 50, 700);
        drag(list, 50, 750, 50, 100);
        drag(list, 0, 100, 700, 750);
        assertEquals(1, scan.listAdapter.getCount());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void missingPermissionIsRequestedAndDenialCloses() {
        // With BLE present but no permissions granted, opening the screen must request them with
        // code 2 and start no scan until they are answered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        DeviceScanActivity scan = Host.open(Robolectric.buildActivity(DeviceScanActivity.class));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        assertTrue(scans().isEmpty());
        // An empty result leaves the screen open. A result with any denial, even next to a grant,
        // closes it with a toast.
        scan.onRequestPermissionsResult(2, request.requestedPermissions, new int[0]);
        assertFalse(scan.isFinishing());
        scan.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Insufficient permissions", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void missingBleOrAdapterClosesWithItsMessage() {
        // Permissions are granted before each build, so only the missing feature or adapter can
        // close the screen. Only create() is run.
        Host.grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).create().get();
        assertEquals("Bluetooth LE is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());

        Host.grantPermissions();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        scan = Robolectric.buildActivity(DeviceScanActivity.class).create().get();
        assertEquals("Bluetooth is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void tappingARowConnectsAndOpensTheLiveScreen() {
        DeviceScanActivity scan = Host.scan();
        Host.tapRow(scan, device);
        // Tapping a row stops the scan and sets up bleService.bluetoothGatt at once, before any
        // connection is reported.
        assertTrue(scans().isEmpty());
        assertEquals("Connecting", ShadowToast.getTextOfLatestToast());
        BluetoothGatt gatt = DeviceScanActivity.bleService.bluetoothGatt;
        assertNotNull(gatt);
        // ShadowEqualizerGatt posts the connection report to the main looper, so the connection,
        // the service discovery and the enabling of notifications all wait for this idle.
        Host.idle();

        assertTrue(((ShadowBluetoothGatt) shadowOf(gatt)).isConnected());
        android.bluetooth.BluetoothGattService service = gatt.getServices().get(0);
        assertSame(service.getCharacteristic(EqualizerDevice.uuid(4)), DeviceScanActivity.sampleCharacteristic);
        assertSame(service.getCharacteristic(EqualizerDevice.uuid(5)), DeviceScanActivity.infoCharacteristic);
        assertSame(service.getCharacteristic(EqualizerDevice.uuid(6)), DeviceScanActivity.commandCharacteristic);
        assertSame(service.getCharacteristic(EqualizerDevice.uuid(7)), DeviceScanActivity.nameCharacteristic);
        assertSame(service.getCharacteristic(EqualizerDevice.uuid(8)), DeviceScanActivity.statusCharacteristic);
        assertSame(service.getCharacteristic(EqualizerDevice.uuid(9)), DeviceScanActivity.adcCharacteristic);
        assertSame(service.getCharacteristic(EqualizerDevice.uuid(0xa)), DeviceScanActivity.factorCharacteristic);
        // notifying is set only when ENABLE_NOTIFICATION_VALUE is written to a descriptor, so this
        // shows that the app turned notifications on.
        assertTrue(device.notifying);
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(device.address, intent.getStringExtra("mac_addr"));
        // batt_num passes on the device's default cell count of 4.
        assertEquals(4, intent.getIntExtra("batt_num", 0));
        assertEquals("Equalizer", intent.getStringExtra("device_name"));
    }

    @Test
    public void leavingStopsTheScanAndDisconnects() {
        DeviceScanActivity scan = Host.scan();
        Host.connect(scan, device);
        BluetoothGatt gatt = DeviceScanActivity.bleService.bluetoothGatt;
        // This advertisement reaches the screen while it is connected, just before the screen is
        // closed.
        device.advertise();
        Host.closeAll();
        assertTrue(scans().isEmpty());
        assertFalse(((ShadowBluetoothGatt) shadowOf(gatt)).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(DeviceScanActivity.bleService.bluetoothGatt);
    }
}
