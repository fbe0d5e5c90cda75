/*
 * Dialog button listener whose onClick body is empty, so pressing that button runs no code of its
 * own.
 */
package com.telbeno.batteryequalizer;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
	}
}
