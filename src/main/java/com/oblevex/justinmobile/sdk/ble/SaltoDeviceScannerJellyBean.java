/*
 * Pre-Lollipop scanner built on BluetoothAdapter.startLeScan, which passes every advertisement
 * unfiltered to handleScanRecordOfDevice. The same LeScanCallback instance goes to both start and
 * stop, which is how stopLeScan identifies the scan to end.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class SaltoDeviceScannerJellyBean extends SaltoDeviceScannerBase {
  private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      handleScanRecordOfDevice(rssi, device, scanRecord);
    }
  };

  public SaltoDeviceScannerJellyBean(Context context) throws SaltoException {
    super(context);
    // Supplies the main-looper handler that the base class needs for its polls.
    mHandler = new Handler(context.getMainLooper());
    // TAG is static, so this changes the log tag for every scanner instance.
    TAG = LogUtils.makeLogTag(SaltoDeviceScannerJellyBean.class);
  }

  @Override
  public void scanSaltoLocksByIntervalForApiLevel() {
    mBluetoothAdapter.startLeScan(mLeScanCallback);

  }

  @Override
  public void stopLeScan() {
    mBluetoothAdapter.stopLeScan(mLeScanCallback);
  }
}
