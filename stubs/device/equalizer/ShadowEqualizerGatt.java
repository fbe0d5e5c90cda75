/*
 * Stand-in for the equalizer's side of a GATT connection: a Robolectric shadow of BluetoothGatt
 * that carries each read, write and RSSI request to the EqualizerDevice in range and answers as
 * the device would. Like a phone, it reports the connection after connectGatt has returned and
 * history notifications after the request's write has returned.
 */
package equalizer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

@Implements(BluetoothGatt.class)
public class ShadowEqualizerGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private EqualizerDevice device;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        device = EqualizerDevice.inRange;
        addDiscoverableService(device.service());
        new Handler(Looper.getMainLooper()).post(() -> notifyConnection(device.address));
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value is in place before this returns, whereas on Android readCharacteristic only
        // queues a request and the value arrives later with onCharacteristicRead.
        characteristic.setValue(device.read(characteristic.getUuid()));
        return super.readCharacteristic(characteristic);
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!super.writeCharacteristic(characteristic)) {
            return false;
        }
        for (byte[] notification : device.write(characteristic.getUuid(), characteristic.getValue())) {
            if (device.notifying) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    characteristic.setValue(notification);
                    getGattCallback().onCharacteristicChanged(gatt, characteristic, notification);
                });
            }
        }
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        device.notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return super.writeDescriptor(descriptor);
    }

    @Implementation
    protected boolean readRemoteRssi() {
        setRssi(device.rssi);
        return super.readRemoteRssi();
    }
}
