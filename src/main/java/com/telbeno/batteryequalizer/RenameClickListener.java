/*
 * Applies a name entered in a dialog: on confirm it trims the dialog's text field, writes the
 * result's bytes to DeviceScanActivity's name characteristic, then shows it in StartActivity's
 * static name view.
 */
package com.telbeno.batteryequalizer;

import android.content.DialogInterface;
import android.widget.TextView;

/**
 * 修改二级设备名称
 */
public final class RenameClickListener implements DialogInterface.OnClickListener {
	public final TextView nameView;

	public RenameClickListener(final TextView newNameValue) {
		nameView = newNameValue;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int id) {
		// Acts only while the currently shown name is non-empty; getBytes() uses the platform
		// default charset.
		if (StartActivity.deviceNameView.getText().length() > 0) {
			final String newName = nameView.getText().toString().trim();
			DeviceScanActivity.writeCharacteristic(DeviceScanActivity.nameCharacteristic, newName.getBytes());
			StartActivity.deviceNameView.setText(newName);
		}
	}
}
