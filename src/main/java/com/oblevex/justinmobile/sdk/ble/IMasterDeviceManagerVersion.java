package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

/**
 * The key exchange of one or more lock protocol versions.
 */
interface IMasterDeviceManagerVersion {
	String[] getManagerSupportedVersions();

	void startMasterDeviceVersionProcess(SaltoAccessKey saltoAccessKey);
}
