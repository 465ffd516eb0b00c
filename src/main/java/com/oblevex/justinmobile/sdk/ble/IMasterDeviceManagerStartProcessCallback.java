/*
 * Result of startProcess: the lock's answer code, or a failure with a retry flag.
 */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

interface IMasterDeviceManagerStartProcessCallback {
	void onSuccess(int authResult);

	void onFailure(SaltoException exception, boolean mustRetry);
}
