/*
 * Picks a platform-specific BLE lock scanner for each scan request and forwards lifecycle calls to
 * it. A new scanner is built on every scan, so onResume and onPause reach only the latest one and
 * do nothing before the first scan.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.oblevex.commons.util.UIUtils;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

class SaltoDeviceScanner {
  private SaltoDeviceScannerBase scanner;
  private Context mContext;

  public SaltoDeviceScanner(Context context) {
    mContext = context;
  }

  public void onResume() {
    if (scanner != null) {
      scanner.onResume();
    }
  }

  public void onPause() {
    if (scanner != null) {
      scanner.onPause();
    }
  }

  public void scanForSaltoLocksByInterval(int scanInterval, MasterDeviceManagerDiscoverPeripheralsCallback callback) throws SaltoException {
    // If the chosen constructor throws SaltoException because Bluetooth is absent or disabled, the
    // assignment never happens and the previous scanner stays in place.
    if (UIUtils.hasLollipop()) {
      scanner = new SaltoDeviceScannerLollipop(mContext);
    } else {
      scanner = new SaltoDeviceScannerJellyBean(mContext);
    }
    scanner.scanForSaltoLocksByInterval(scanInterval, callback);
  }

  public interface MasterDeviceManagerDiscoverPeripheralsCallback {
    void success(BluetoothDevice device);
  }
}
