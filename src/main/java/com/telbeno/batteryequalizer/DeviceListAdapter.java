/*
 * Backs a ListView with the BeaconInfo entries seen so far, one row per address. Callers feed
 * parsed results into addOrUpdate, which keys entries by address and keeps row order stable. The
 * BaseAdapter methods expose that list by position. getView reuses row views through a ViewHolder
 * tag and fills in a model logo, name, address, cell voltages, and either iBeacon or plain signal
 * details.
 */
package com.telbeno.batteryequalizer;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbeno.batteryequalizer.BeaconParser.BeaconInfo;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * 设备列表
 *
 */
public final class DeviceListAdapter extends BaseAdapter {
    /**
     * The backing list that every adapter method indexes by position. addOrUpdate changes it
     * without notifying observers.
     */
    public final ArrayList<BeaconInfo> devices;
    public final LayoutInflater inflater;

    public DeviceListAdapter(Activity activity) {
        super();
        devices = new ArrayList<BeaconInfo>();
        inflater = activity.getLayoutInflater();
    }

    /**
     * Null input is ignored. An entry with an equal address is replaced at its own index, so row
     * positions stay stable, and a new address goes to the end.
     */
    public void addOrUpdate(BeaconInfo device) {
        if (device == null) {
            return;
        }

        int found = -1;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).address.equals(device.address)) {
                found = i;
                break;
            }
        }
        // 替换设备信息，如果不存在则添加
        if (found >= 0) {
            // Inserting at found + 1 and then removing found leaves the new object at index found.
            // With [a, b] and a match at 0, the list becomes [a, a', b] and then [a', b].
            devices.add(found + 1, device);
            devices.remove(found);
        } else {
            devices.add(device);
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an entry's id follows its index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (convertView == null) {
            // The child views are looked up once here and cached in the tag, so recycled rows skip
            // findViewById.
            convertView = inflater.inflate(R.layout.listitem_device, null);
            viewHolder = new ViewHolder();
            viewHolder.addressView = convertView.findViewById(R.id.device_address);
            viewHolder.nameView = convertView.findViewById(R.id.device_name);
            viewHolder.majorMinorView = convertView.findViewById(R.id.device_major_minor);
            viewHolder.txPowerRssiView = convertView.findViewById(R.id.device_txPower_rssi);
            viewHolder.logoView = convertView.findViewById(R.id.device_logo);
            viewHolder.voltAView = convertView.findViewById(R.id.list_A_volt);
            viewHolder.voltBView = convertView.findViewById(R.id.list_B_volt);
            viewHolder.voltCView = convertView.findViewById(R.id.list_C_volt);
            viewHolder.voltDView = convertView.findViewById(R.id.list_D_volt);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row carries the holder that was set when it was first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BeaconInfo device = devices.get(position);
        final int modelCode1 = device.modelCode1;
        final int modelCode2 = device.modelCode2;
        final int modelCode3 = device.modelCode3;
        final int modelCode4 = device.modelCode4;

        // Full four-code matches are checked before the checks on modelCode1 alone. Any other
        // value gets the unknown-device image.
        if (modelCode1 == 72 && modelCode2 == 65 && modelCode3 == 49 && modelCode4 == 49) {
            //拾位数为 H A 1 1
            viewHolder.logoView.setImageResource(R.drawable.ha11);
        } else if (modelCode1 == 72 && modelCode2 == 65 && modelCode3 == 49 && modelCode4 == 50) {
            //拾位数为 H A 1 2
            viewHolder.logoView.setImageResource(R.drawable.ha12);
        } else if (modelCode1 == 0x01) {
            //拾位数为 01
            viewHolder.logoView.setImageResource(R.drawable.ha11);
        } else if (modelCode1 == 0x02) {
            //拾位数为 02
            viewHolder.logoView.setImageResource(R.drawable.ha12);
        } else {
            viewHolder.logoView.setImageResource(R.drawable.unknown_device);
        }

        String devName = device.name;
        // A null or empty name falls back to the unknown-device string. The iBeacon tag is
        // appended after either one.
        if (devName != null && devName.length() > 0)
            viewHolder.nameView.setText(devName);
        else
            viewHolder.nameView.setText(R.string.unknown_device);
        if (device.iBeacon)
            viewHolder.nameView.append(" [iBeacon]");

        viewHolder.addressView.setText(device.address);

        // Raw values are hundredths: 1234 becomes 12.34. The pattern prints two decimals and at
        // least one integer digit, so 5 shows as 0.05.
        double voltA = device.voltA / 100.0;
        double voltB = device.voltB / 100.0;
        double voltC = device.voltC / 100.0;
        double voltD = device.voltD / 100.0;

        NumberFormat df = new DecimalFormat("#0.00");

        viewHolder.voltAView.setText(df.format(voltA));
        viewHolder.voltBView.setText(df.format(voltB));

        // Rows are recycled, so the second cell row is toggled on every bind. A count of 4 shows
        // it with C and D, 2 hides it, and any other count leaves it as the recycled view had it.
        if (device.cellCount == 4) {
            convertView.findViewById(R.id.batt_list_row1).setVisibility(View.VISIBLE);

            viewHolder.voltCView.setText(df.format(voltC));
            viewHolder.voltDView.setText(df.format(voltD));
        } else if (device.cellCount == 2) {
            convertView.findViewById(R.id.batt_list_row1).setVisibility(View.GONE);
        }

        // Non-iBeacon rows clear the major/minor text, so a recycled row does not keep old values.
        if (device.iBeacon) {
            viewHolder.majorMinorView.setText("major:" + device.major + ",minor:" + device.minor);
            viewHolder.txPowerRssiView.setText("txPower:" + device.txPower + ", rssi:" + device.rssi);
        } else {
            viewHolder.majorMinorView.setText("");
            viewHolder.txPowerRssiView.setText("rssi:" + device.rssi);
        }

        // Even positions get a faint red tint and odd ones a faint green, with alpha 25 of 255.
        if (position % 2 == 0)
            convertView.setBackgroundColor(Color.argb(25, 0xFF, 0, 0)); // Red

        else
            convertView.setBackgroundColor(Color.argb(25, 0, 0xFF, 0)); // Green

        return convertView;
    }

    /**
     * Caches a row's child views and is stored as the row's tag.
     */
    public final class ViewHolder {
        public TextView nameView;
        public TextView addressView;
        public TextView majorMinorView;
        public TextView txPowerRssiView;
        public ImageView logoView;
        public TextView voltAView;
        public TextView voltBView;
        public TextView voltCView;
        public TextView voltDView;
    }

}
