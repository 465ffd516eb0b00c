/*
 * Holds the retry flag that subclasses report along with each failure.
 */
package com.oblevex.justinmobile.sdk.ble;

public abstract class MasterDeviceManagerVersionBase implements IMasterDeviceManagerVersion{

	protected boolean shouldRetry = true;
		
	public boolean getShouldRetry(){
		return shouldRetry; 
	}
}
