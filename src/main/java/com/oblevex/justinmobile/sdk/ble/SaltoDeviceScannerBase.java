/*
 * Holds the scan logic shared by both platform scanners. Subclasses start and stop the radio scan
 * and feed each advertisement into handleScanRecordOfDevice, which keeps matching locks in a list
 * sorted by path loss. A polling runnable on mHandler checks that list every 500 ms. It ends the
 * scan and reports the first device, or null, to the callback once a lock is near enough, once the
 * grace period passes with any lock seen, or once the requested interval runs out. Subclasses must
 * assign mHandler in their constructor, before any scan starts.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.oblevex.commons.model.tuple.Tuple;
import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinmobile.sdk.Config;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

abstract class SaltoDeviceScannerBase {
  protected static String TAG = LogUtils.makeLogTag(SaltoDeviceScannerLollipop.class);

  /**
   * Poll period in ms; it is a float, so the tick counts below come from fractional division.
   */
  protected float LoopCheckInterval = 500;
  protected final float timerMaxForConnectIfFound = 3000; //ms
  protected int timerCount;
  /**
   * Set on each scan to scanInterval / LoopCheckInterval: 5000 ms gives 10 ticks, while 1200 ms
   * gives 2.4, so that scan stops on the third tick.
   */
  protected float timerMaxCount;
  /**
   * Grace period in ticks: 3000 / 500 = 6 polls.
   */
  protected float timerMaxForConnectIfFoundCount = timerMaxForConnectIfFound / LoopCheckInterval;
  /**
   * Path loss (tx power minus RSSI) at or below which a lock ends the scan on the spot.
   */
  protected float threshold = 50;


  protected SaltoDeviceScanner.MasterDeviceManagerDiscoverPeripheralsCallback discoverPeripheralsCallback;
  /**
   * TX power level assumed when the advertisement carries none
   */
  private final int TX_DEFAULT_POWER_LEVEL = -8;
  protected Context mContext;
  protected BluetoothAdapter mBluetoothAdapter;
  protected boolean mScanning;
  protected Handler mHandler;
  protected Runnable scanRunnable = new Runnable() {
    @Override
    public void run() {
      LogUtils.LOGD(TAG, "CALLED RUNNABLE: " + timerCount);
      // On each tick a near lock ends the scan at once. Otherwise, from the sixth tick on, any
      // listed lock is taken; otherwise the scan ends empty at timerMaxCount or polls again.
      boolean foundPeripheralBelowPathLoss = false;
      for (int i = 0; i < mLeDeviceListAdapter.getCount(); i++) {
        int pathLoss = mLeDeviceListAdapter.getDevicePathLoss(i);
        if (pathLoss <= threshold) {
          foundPeripheralBelowPathLoss = true;
          LogUtils.LOGD(TAG, "FOUND OVER THRESHOLD: " + pathLoss + " Address: " + mLeDeviceListAdapter.getDevice(i).getAddress());
        } else {
          LogUtils.LOGD(TAG, "FOUND UNDER THRESHOLD: " + pathLoss + " Address: " + mLeDeviceListAdapter.getDevice(i).getAddress());
        }
      }
      if (foundPeripheralBelowPathLoss) {
        finishScanningAndCallSuccess();
      } else {
        timerCount++;
        // With a 10 s interval and only far locks seen, this fires on the sixth tick, about 3 s
        // in.
        if (timerCount >= timerMaxForConnectIfFoundCount && mLeDeviceListAdapter.getCount() > 0) {
          LogUtils.LOGD(TAG, "FOUND peripherals OVER pathloss and connecting to the highest after 2s");
          finishScanningAndCallSuccess();
        } else {
          if (timerCount >= timerMaxCount) {
            LogUtils.LOGD(TAG, "NO peripherals FOUND BELOW pathloss");
            // This is reached with devices listed only when timerMaxCount is below the 6-tick
            // grace period; clearing drops those far locks, so the callback gets null.
            mLeDeviceListAdapter.clear();
            finishScanningAndCallSuccess();
          } else {
            mHandler.postDelayed(this, (int) LoopCheckInterval);
          }
        }
      }
    }

    // Stops the radio scan and any queued poll before reporting. Index 0 holds the lowest path
    // loss because the list is kept sorted in ascending order.
    private void finishScanningAndCallSuccess() {
      mScanning = false;
      LogUtils.LOGD(TAG, "Finished Scanning");
      stopLeScan();
      mHandler.removeCallbacks(this);

      if (discoverPeripheralsCallback != null) {
        if (mLeDeviceListAdapter != null && mLeDeviceListAdapter.getCount() > 0) {
          discoverPeripheralsCallback.success(mLeDeviceListAdapter.getDevice(0));
        } else {
          discoverPeripheralsCallback.success(null);
        }
      }
    }
  };
  protected LeDeviceListAdapter mLeDeviceListAdapter;

  public SaltoDeviceScannerBase(Context context) throws SaltoException {
    mContext = context;
    BluetoothManager bluetoothManager =
        (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    mBluetoothAdapter = bluetoothManager.getAdapter();
    // A missing adapter and a disabled one raise SaltoException with different codes, so no
    // scanner exists without a usable adapter.
    if (mBluetoothAdapter == null) {
      throw new SaltoException(403);
    } else if (!mBluetoothAdapter.isEnabled()) {
      throw new SaltoException(405);
    }
    if (mLeDeviceListAdapter == null) {
      mLeDeviceListAdapter = new LeDeviceListAdapter();
    } else {
      mLeDeviceListAdapter.clear();
    }
  }

  public void scanForSaltoLocksByInterval(int scanInterval, SaltoDeviceScanner.MasterDeviceManagerDiscoverPeripheralsCallback callback) {
    // Discards the results of any earlier scan and restarts the tick count before the first poll
    // is queued.
    discoverPeripheralsCallback = callback;
    if (mLeDeviceListAdapter != null) {
      mLeDeviceListAdapter.clear();
    }

    timerCount = 0;
    timerMaxCount = scanInterval / LoopCheckInterval;
    //Scanning
    mHandler.postDelayed(scanRunnable, (long) LoopCheckInterval);
    mScanning = true;

    scanSaltoLocksByIntervalForApiLevel();
  }

  /**
   * Queued polls are not removed here, so a pending scan keeps polling an empty list and reports
   * null to the callback once timerMaxCount is reached.
   */
  public void onPause() {
    mScanning = false;
    stopLeScan();
    mLeDeviceListAdapter.clear();
  }

  public void onResume() {
    // Replaces the list instead of clearing it; a scan still polling then reads the new, empty
    // list.
    mLeDeviceListAdapter = new LeDeviceListAdapter();
  }

  /**
   * Only accepts input while scanning and for negative RSSI. Parses the raw advertisement and
   * marks it a lock when a type 7 record (complete 128-bit service UUIDs) equals
   * Config.SALTO_GATT_SERVICE_RAW; a type 10 record (TX power) replaces the default level.
   */
  protected void handleScanRecordOfDevice(int rssi, final BluetoothDevice device, byte[] scanRecord) {
    if (mScanning && rssi < 0) {
      LogUtils.LOGD(TAG, String.format("New LE Device: %s @ %d", //$NON-NLS-1$
          device.getName(), rssi));
      List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);
      if (records.size() == 0) {
        LogUtils.LOGD(TAG, "Scan Record Empty");
      } else {
        LogUtils.LOGD(TAG, "Scan Record: " + TextUtils.join(",", records));
      }
      int txPowerLevel = TX_DEFAULT_POWER_LEVEL;
      boolean found = false;
      for (AdRecord record : records) {
        if (record.getType() == 7 && Arrays.equals(Config.SALTO_GATT_SERVICE_RAW, AdRecord.getServiceUUID128(record))) {
          found = true;
        } else if (record.getType() == 10) {
          txPowerLevel = AdRecord.getTransmitPower(record);
        }
      }
      LogUtils.LOGD(TAG, "Found: " + found);
      if (found && mScanning) {
        // With tx -8, rssi -55 gives 47, which is within threshold 50; rssi -60 gives 52, which
        // only counts after the grace period.
        final int pathLoss = txPowerLevel - rssi;
        // List changes are posted to the main looper, where the poll runnable also runs. mScanning
        // is checked again because the scan may have ended before the post runs.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            if (mScanning) {
              mLeDeviceListAdapter.addDevice(pathLoss, device);
              // Sorted by ascending path loss after each add, so index 0 is the nearest lock when
              // finishScanningAndCallSuccess reports.
              mLeDeviceListAdapter.sort(new Comparator<Tuple<Integer, BluetoothDevice>>() {
                @Override
                public int compare(Tuple<Integer, BluetoothDevice> lhs, Tuple<Integer, BluetoothDevice> rhs) {
                  return lhs.x.compareTo(rhs.x);
                }
              });
              mLeDeviceListAdapter.notifyDataSetChanged();
              LogUtils.LOGD(TAG, "Added device: " + device.getName());
            }
          }
        });
      }
    }
  }

  /**
   * Starts the platform scan; it is called after the first poll is queued and mScanning is set.
   */
  public abstract void scanSaltoLocksByIntervalForApiLevel();

  /**
   * Called both by onPause and when the poll finishes, including when no scan is running.
   */
  public abstract void stopLeScan();
}
