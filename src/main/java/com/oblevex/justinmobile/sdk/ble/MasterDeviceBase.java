/*
 * Common base of lock opening managers; it adds nothing to IMasterDeviceManager.
 */
package com.oblevex.justinmobile.sdk.ble;

abstract class MasterDeviceBase implements IMasterDeviceManager {
}
