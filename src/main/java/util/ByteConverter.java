/*
 * Lookup tables from GATT service types and flag bits to printable names, filled once in the
 * static initialiser, plus helpers that turn raw characteristic bytes into numbers and text.
 * describeFlags walks one of the tables against a flag word, and toInt and toHexString read byte
 * arrays as received. The maps are public and mutable, so anything put into them later also shows
 * up in describeFlags.
 */
package util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.Map;

/**
 * Byte and GATT flag conversions shared by the parser, the service and the screens.
 */
public final class ByteConverter {
    /**
     * GATT service type -> name.
     */
    public static final HashMap<Integer, String> serviceTypes = new HashMap<>();
    /**
     * GATT flag bit -> name, for characteristic permissions and properties and descriptor
     * permissions.
     */
    public static final HashMap<Integer, String> charPermissions = new HashMap<>();
    /**
     * Keys are single property bits, so one properties word can match several names at once.
     */
    public static final HashMap<Integer, String> charProperties = new HashMap<>();
    /**
     * Same bit-per-key layout as charPermissions, keyed by the descriptor's own constants.
     */
    public static final HashMap<Integer, String> descPermissions = new HashMap<>();

    static {
        // Service types are whole values, not bits; passing this map to describeFlags would test
        // them as bit masks.
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_PRIMARY, "PRIMARY");
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_SECONDARY, "SECONDARY");

        // Each permission constant is a distinct bit, which is what lets describeFlags AND a whole
        // permissions word against each key.
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ, "READ");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "WRITE");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");

        charProperties.put(BluetoothGattCharacteristic.PROPERTY_BROADCAST, "BROADCAST");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_READ, "READ");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "WRITE_NO_RESPONSE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_WRITE, "WRITE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_NOTIFY, "NOTIFY");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_INDICATE, "INDICATE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "EXTENDED_PROPS");

        descPermissions.put(BluetoothGattDescriptor.PERMISSION_READ, "READ");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE, "WRITE");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");
    }

    /**
     * The names of the bits set in flags, separated by spaces.
     */
    public static String describeFlags(HashMap<Integer, String> names, int flags) {
        // Names come out in HashMap iteration order, not bit order, so callers shouldn't rely on
        // their sequence.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, String> name : names.entrySet()) {
            // A key of 0 would never match; flags of 0 give an empty string. Example: 0x12 against
            // charProperties matches READ (0x02) and NOTIFY (0x10), giving those two names.
            if ((flags & name.getKey()) != 0) {
                builder.append(name.getValue()).append(' ');
            }
        }
        // trim drops the trailing space left by the last append.
        return builder.toString().trim();
    }

    /**
     * Four bytes, high byte first, as an int; 0x00 0x00 0x01 0x2C gives 300.
     */
    public static int toInt(byte[] bytes) {
        // Masking each byte with 0xFF stops sign extension before shifting; only the first four
        // bytes are read, so a shorter array throws ArrayIndexOutOfBoundsException, and 0xFF 0xFF
        // 0xFF 0xFF gives -1.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    /**
     * The bytes as two hex digits each, e.g. "48 58".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte with %X prints it unsigned in two digits, so -1 becomes FF; an
            // empty array yields an empty string.
            builder.append(String.format("%02X ", b));
        }
        return builder.toString().trim();
    }
}
