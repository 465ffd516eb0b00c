/*
 * Starts one lock opening for a found device with a parsed key, reporting through the callback.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.bluetooth.BluetoothDevice;

import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

interface IMasterDeviceManager {
	void startProcess(BluetoothDevice device, SaltoAccessKey saltoAccessKey, int maxUserId,
			IMasterDeviceManagerStartProcessCallback callback);
}
