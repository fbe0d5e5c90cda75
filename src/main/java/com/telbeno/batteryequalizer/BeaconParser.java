/*
 * Turns one Bluetooth LE scan record into a BeaconInfo, or null when nothing fits. parse first
 * slides a four-byte window over start offsets 2 to 5, looking for an iBeacon marker (0x02, 0x15)
 * or one of two other fixed byte signatures. Those other signatures return at once with default
 * values. An iBeacon match is read for major, minor and tx power. Otherwise, if a device is given
 * and the record is long enough, fixed offsets are read as model codes, a cell count and four cell
 * voltages.
 */
package com.telbeno.batteryequalizer;

import android.bluetooth.BluetoothDevice;

import util.ByteConverter;

/**
 * 广播数据包，目前实现解析iBeacon
 */
public final class BeaconParser {

    /**
     * Holds the fields that parse fills. Which ones are set depends on the branch taken, and the
     * rest keep Java defaults of 0, null or false.
     */
    public static final class BeaconInfo {
        public int major;// 主ID，大端
        public int minor;// 次ID，大端
        public int txPower;// 发射功率
        public int rssi;// 信号值
        public String address;// 设备地址
        public String name;// 设备名
        public boolean iBeacon;// 是否是iBeacon，否为false
        public int modelCode1;
        public int modelCode2;
        public int modelCode3;
        public int modelCode4;
        /**
         * Read straight from a signed byte. The list adapter shows the C and D voltage row when
         * this is 4 and hides it when it is 2.
         */
        public int cellCount;
        /**
         * Raw cell voltage that ByteConverter.toInt builds from two scan-record bytes. The adapter
         * divides it by 100 for display, so 370 shows as 3.70.
         */
        public int voltA;
        public int voltB;
        public int voltC;
        public int voltD;
    }

    /**
     * 对广播数据包进行过滤和处理，目前简单实现iBeacon
     */
    public static BeaconInfo parse(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Get only major, minor and proximityId. You might want to add UUID as needed.
        if (scanRecord == null) {
            // A null record yields no result at all, not even a default entry.
            return null;
        }
        int startByte = 2;
        boolean patternFound = false;
        // The bound keeps startByte + 3 inside the array, so records shorter than 6 bytes never
        // enter the loop. Offsets above 5 are never searched.
        while (startByte <= 5 && startByte + 3 < scanRecord.length) {
            // The iBeacon test looks two and three bytes past startByte, so with startByte 2 the
            // marker must sit at indices 4 and 5.
            if ((scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    (scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                patternFound = true;
                break;
            } else if ((scanRecord[startByte] & 0xff) == 0x2d &&
                    (scanRecord[startByte + 1] & 0xff) == 0x24 &&
                    (scanRecord[startByte + 2] & 0xff) == 0xbf &&
                    (scanRecord[startByte + 3] & 0xff) == 0x16) {
                // 其他信标格式，只返回默认信息
                BeaconInfo beaconInfo = new BeaconInfo();
                beaconInfo.major = 0;
                beaconInfo.minor = 0;
                // Tx power -55 is a fixed value here, not read from the record. rssi, address and
                // name stay unset in this branch.
                beaconInfo.txPower = -55;
                beaconInfo.iBeacon = false;
                return beaconInfo;
            } else if ((scanRecord[startByte] & 0xff) == 0xad &&
                    (scanRecord[startByte + 1] & 0xff) == 0x77 &&
                    (scanRecord[startByte + 2] & 0xff) == 0x00 &&
                    (scanRecord[startByte + 3] & 0xff) == 0xc6) {
                // 其他信标格式，只返回默认信息
                BeaconInfo beaconInfo = new BeaconInfo();
                beaconInfo.major = 0;
                beaconInfo.minor = 0;
                beaconInfo.txPower = -55;
                beaconInfo.iBeacon = false;
                return beaconInfo;
            }
            startByte++;
        }


        // The UUID, major, minor and tx power reach up to startByte + 24, so this bound guards
        // every read below. For example, startByte 5 needs at least 30 bytes.
        if (patternFound && startByte + 24 < scanRecord.length) {
            BeaconInfo beaconInfo = new BeaconInfo();
            // Major and minor are two unsigned bytes each, high byte first: bytes 0x01, 0x02 give
            // 258.
            beaconInfo.major = ((scanRecord[startByte + 20] & 0xff) * 0x100) + (scanRecord[startByte + 21] & 0xff);
            beaconInfo.minor = ((scanRecord[startByte + 22] & 0xff) * 0x100) + (scanRecord[startByte + 23] & 0xff);
            // Tx power keeps the byte's sign, so 0xC5 becomes -59.
            beaconInfo.txPower = scanRecord[startByte + 24];
            beaconInfo.rssi = rssi;

            // The 16 bytes after the marker are written as 32 lowercase hex digits, each padded to
            // two, then split into groups of 8-4-4-4-12.
            byte[] uuidBytes = new byte[16];
            System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
            StringBuilder uuidBuilder = new StringBuilder("");
            for (int i = 0; i < 16; i++) {
                String hex = Integer.toHexString(uuidBytes[i] & 0xFF);
                if (hex.length() < 2) {
                    uuidBuilder.append(0);
                }
                uuidBuilder.append(hex);
            }
            String uuidBytesStr = uuidBuilder.toString();
            uuidBytesStr = uuidBytesStr.substring(0, 8) + "-" +
                    uuidBytesStr.substring(8, 12) + "-" +
                    uuidBytesStr.substring(12, 16) + "-" +
                    uuidBytesStr.substring(16, 20) + "-" +
                    uuidBytesStr.substring(20, 32);

            // Address and name are filled only when a device is given; otherwise they stay null.
            if (device != null) {
                beaconInfo.address = device.getAddress();
                beaconInfo.name = device.getName();
            }
            beaconInfo.iBeacon = true;
            return beaconInfo;
        }

        // Fallback for records with no matched marker. It needs a device and at least 23 bytes,
        // because the highest index read is 22.
        if (device != null && scanRecord.length > 22) {
            BeaconInfo beaconInfo = new BeaconInfo();
            beaconInfo.major = 0;
            beaconInfo.minor = 0;
            beaconInfo.txPower = 0;
            beaconInfo.rssi = rssi;
            beaconInfo.address = device.getAddress();
            beaconInfo.name = device.getName();
            beaconInfo.iBeacon = false;
            // Model codes are raw signed bytes at fixed indices 6 to 9, whatever offset the marker
            // search stopped at.
            beaconInfo.modelCode1 = scanRecord[6];
            beaconInfo.modelCode2 = scanRecord[7];
            beaconInfo.modelCode3 = scanRecord[8];
            beaconInfo.modelCode4 = scanRecord[9];
            int statusFlag = scanRecord[10];
            beaconInfo.cellCount = scanRecord[11];
            // One four-byte buffer is reused for each voltage. The upper two bytes are cleared and
            // the lower two take the record pair, so nothing from the previous voltage carries
            // into the next.
            byte[] volt = new byte[]{0x00, 0x00, 0x00, 0x00};
            volt[3] = scanRecord[16];
            volt[2] = scanRecord[15];
            volt[1] = 0;
            volt[0] = 0;
            beaconInfo.voltA = ByteConverter.toInt(volt);

            volt[3] = scanRecord[18];
            volt[2] = scanRecord[17];
            volt[1] = 0;
            volt[0] = 0;
            beaconInfo.voltB = ByteConverter.toInt(volt);

            volt[3] = scanRecord[20];
            volt[2] = scanRecord[19];
            volt[1] = 0;
            volt[0] = 0;
            beaconInfo.voltC = ByteConverter.toInt(volt);

            volt[3] = scanRecord[22];
            volt[2] = scanRecord[21];
            volt[1] = 0;
            volt[0] = 0;
            beaconInfo.voltD = ByteConverter.toInt(volt);

            return beaconInfo;
        }
        // Null when no marker matched and the fallback conditions fail.
        return null;
    }
}
