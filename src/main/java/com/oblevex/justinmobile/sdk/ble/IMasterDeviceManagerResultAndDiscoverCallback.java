package com.oblevex.justinmobile.sdk.ble;

/**
 * Also told when the scan has found the lock.
 */
public interface IMasterDeviceManagerResultAndDiscoverCallback extends IMasterDeviceManagerResultCallback {
	void onPeripheralFound();
}
