/*
 * Lollipop-and-newer scanner using BluetoothLeScanner in low-latency mode with no filters, so the
 * ScanCallback sees every advertisement and does its own matching. Each single or batched result
 * is first checked against the lock service UUID list. Its raw bytes then go to
 * handleScanRecordOfDevice, which parses them again and applies the path-loss logic. Start and
 * stop share the scanCallback instance, so the stop call matches the running scan.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class SaltoDeviceScannerLollipop extends SaltoDeviceScannerBase {

  private ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);
      processScanResult(result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      for (ScanResult result : results) {
        processScanResult(result);
      }
    }

    private void processScanResult(final ScanResult result) {
      int rssi = result.getRssi();
      final BluetoothDevice device = result.getDevice();
      ScanRecord scanRecordClass = result.getScanRecord();
      // Results with no scan record or raw bytes are dropped, because the base class parses the
      // raw bytes.
      if (scanRecordClass == null || scanRecordClass.getBytes() == null) {
        return;
      }
      List<ParcelUuid> serviceUuids = scanRecordClass.getServiceUuids();
      if (serviceUuids != null) {
        boolean foundLocksService = false;
        // Stops at the first matching UUID; a null UUID list means no service was advertised, and
        // the result is skipped.
        for (int i = 0; i < serviceUuids.size() && !foundLocksService; i++) {
          if (serviceUuids.get(i).equals(ParcelUuid.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17"))) {
            foundLocksService = true;
          }
        }
        if (foundLocksService) {
          byte[] scanRecord = scanRecordClass.getBytes();
          // The base class checks the raw record again against Config.SALTO_GATT_SERVICE_RAW, so a
          // device is listed only if it passes both checks.
          SaltoDeviceScannerLollipop.this.handleScanRecordOfDevice(rssi, device, scanRecord);
        }
      }
    }

    @Override
    public void onScanFailed(int errorCode) {
      super.onScanFailed(errorCode);
    }
  };

  public SaltoDeviceScannerLollipop(Context context) throws SaltoException {
    super(context);
    mHandler = new Handler(this.mContext.getMainLooper());
    TAG = LogUtils.makeLogTag(SaltoDeviceScannerLollipop.class);
  }

  @Override
  public void scanSaltoLocksByIntervalForApiLevel() {
    BluetoothLeScanner scanner;
    scanner = mBluetoothAdapter.getBluetoothLeScanner();

    // Low-latency mode scans most aggressively; the empty filter list leaves all filtering to the
    // callback.
    ScanSettings scanSettings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build();
    scanner.startScan(new ArrayList<ScanFilter>(), scanSettings, scanCallback);
  }

  @Override
  public void stopLeScan() {
    // We just stop it, no matter who calls
    BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
    // getBluetoothLeScanner returns null when Bluetooth is off, and the check keeps stopping from
    // failing in that case.
    if (scanner != null) {
      scanner.stopScan(scanCallback);
    }
  }
}
