package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

/**
 * Opens locks: startLockOpening scans for the nearest lock and presents the key to it.
 */
public class MasterDeviceManagerApi extends MasterDeviceManagerBaseApi {

	public MasterDeviceManagerApi(final Context context) throws SaltoException {
		super(context);
	}
}
