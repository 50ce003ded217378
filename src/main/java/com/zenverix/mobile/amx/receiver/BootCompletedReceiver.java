/*
 * Starts the location, messenger and device status services whenever it receives a broadcast,
 * without checking the intent's action or extras.
 */
package com.zenverix.mobile.amx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.amx.services.DeviceStatusService;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.services.MessengerService;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationService.start();
		MessengerService.start();
		DeviceStatusService.start();
	}
}
