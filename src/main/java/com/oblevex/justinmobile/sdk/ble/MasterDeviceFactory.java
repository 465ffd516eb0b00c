/*
 * Chooses the key exchange that fits the protocol version the lock reported, and builds the intent
 * filter for the broadcasts of BluetoothLeService. Only version "0100" is known, so
 * supportsVersion and getMasterDeviceByVersion give matching answers for every version string.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;
import android.content.IntentFilter;

import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

/**
 * Picks the key exchange for the lock's protocol version.
 */
class MasterDeviceFactory {

	/**
	 * Lists all six actions that BluetoothLeService broadcasts.
	 */
	static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_WROTE_DESCRIPTOR);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE_FINISHED);
		return intentFilter;
	}

	static boolean supportsVersion(String version) {
		// Exact and case-sensitive: "0100" gives true, while "0101" or null gives false.
		return "0100".equals(version);
	}

	static MasterDeviceManagerVersionBase getMasterDeviceByVersion(String version,
			Context context, IBluetoothLeService bluetoothLeService,
			IMasterDeviceManagerStartProcessCallback callback,
			SaltoProcessStatus saltoProcessStatus, SaltoAccessKey saltoAccessKey) {
		if ("0100".equals(version)) {
			return new MasterDeviceManager0100(context, bluetoothLeService, callback,
					saltoProcessStatus, saltoAccessKey);
		}
		// Any version other than "0100" gives null, the same versions for which supportsVersion is
		// false.
		return null;
	}
}
