package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

/**
 * Outcome of a lock opening: 1 access granted, 2 access rejected, other values as the lock sent
 * them.
 */
public interface IMasterDeviceManagerResultCallback {
	void onSuccess(int authResult);

	void onFailure(SaltoException exception);
}
