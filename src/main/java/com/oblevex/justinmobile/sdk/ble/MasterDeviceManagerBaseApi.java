/*
 * Opens a lock by binding the BLE service, scanning for a lock and handing it to a device manager,
 * retrying failures that allow it. The constructor checks both Bluetooth permissions and starts
 * the service binding, whose service reference arrives later in onServiceConnected.
 * startLockOpening blocks overlapping runs with a static flag, then goes from scan to connect to
 * start process. A failure flagged as retryable reuses the lock found earlier and tries again
 * until the retry count runs out. Success and final failure both clear the running flag before
 * calling back.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;
import com.oblevex.justinmobile.sdk.util.activitylifecyclecallbackscompat.ActivityLifecycleCallbacksAdapter;
import com.oblevex.justinmobile.sdk.util.activitylifecyclecallbackscompat.ApplicationHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class manages and faces the lock connection process and the connection.
 *
 *
 */
abstract class MasterDeviceManagerBaseApi {

	private static final String TAG = LogUtils
			.makeLogTag(MasterDeviceManagerBaseApi.class);
	// Result callback
	private IMasterDeviceManagerResultCallback startProcessCallback;
	// Scan handler object
	private SaltoDeviceScanner mSaltoDeviceScanner;
	/**
	 * Static, so one lock opening runs at a time across all instances; set in startLockOpening and
	 * cleared in finishExecutionTasks.
	 */
	private static AtomicBoolean mRunning = new AtomicBoolean();
	// Execution objects
	private BluetoothDevice foundSaltoLock;
	private IBluetoothLeService mIBluetoothLeService;
	/**
	 * Created on the first connect and reused for later runs and retries of this instance.
	 */
	private IMasterDeviceManager masterDeviceManager;
	/**
	 * Remaining attempts, reset to 3 by each startLockOpening and decremented on each retryable
	 * failure; static like the running flag.
	 */
	private static int retryCount;
	// The caller Context
	private Context mContext;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is cast to the local binder class, so the service has to run in the same
			// process.
			mIBluetoothLeService = ((BluetoothLeServiceBase.LocalBinder) service)
					.getService();
			// A failed initialize is only logged; the reference stays set.
			if (!mIBluetoothLeService.initialize()) {
				LogUtils.LOGE(TAG, "Unable to initialize Bluetooth");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mIBluetoothLeService = null;
		}
	};

	/**
	 * Default constructor
	 *
	 * @throws SaltoException
	 *             When the app does not have sufficient permissions to use BLE
	 *             resources.
	 */
	public MasterDeviceManagerBaseApi(final Context context)
			throws SaltoException {
		mContext = context;
		if (mIBluetoothLeService != null) {
			Application application = ((BluetoothLeService) mIBluetoothLeService)
					.getApplication();
			if (application != null) {
				ApplicationHelper.registerActivityLifecycleCallbacks(
						application,
						new ActivityLifecycleCallbacksAdapter() {
							@Override
							public void onActivityResumed(Activity activity) {
								if (mSaltoDeviceScanner != null) {
									mSaltoDeviceScanner.onResume();
								}
							}

							@Override
							public void onActivityPaused(Activity activity) {
								if (mSaltoDeviceScanner != null) {
									mSaltoDeviceScanner.onPause();
								}
							}

							@Override
							public void onActivityDestroyed(Activity activity) {
								mContext.unbindService(mServiceConnection);
								mIBluetoothLeService = null;
							}
						});
			}
		}
		int result = mContext
				.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH);
		int resultAdmin = mContext
				.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
		// Both BLUETOOTH and BLUETOOTH_ADMIN must be granted; otherwise code 404 is thrown before
		// the service is bound.
		if (result != PackageManager.PERMISSION_GRANTED
				|| resultAdmin != PackageManager.PERMISSION_GRANTED) {
			throw new SaltoException(404);
		}
		Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
		
		// Binding is asynchronous; the service field stays null until onServiceConnected runs.
		mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void startLockOpening(final SaltoAccessKey saltoAccessKey,
			final IMasterDeviceManagerResultCallback callback) {
		// getAndSet checks and claims the flag in one atomic step, so of two concurrent calls one
		// proceeds and the other gets code 401, leaving the flag set for the running one.
		if (mRunning.getAndSet(true)) {
			if (callback != null) {
				callback.onFailure(new SaltoException(401));
			}
			return;
		}
		synchronized (this) {
			startProcessCallback = callback;
			// Clearing the found lock makes the first attempt scan; retries keep it and skip
			// scanning.
			foundSaltoLock = null;
			retryCount = 3;
			try {
				executeScanning(saltoAccessKey);
			} catch (SaltoException ex) {
				// Both failure paths go through callOnFailure so the running flag is released.
				callOnFailure(ex);
			} catch (Exception e) {
				callOnFailure(new SaltoException(400));
			}
		}
	}

	public void startLockOpening(final SaltoAccessKey saltoAccessKey,
			final IMasterDeviceManagerResultAndDiscoverCallback callback) {
		// The discover callback is a subtype, and the scan result later checks for it with
		// instanceof to call onPeripheralFound.
		startLockOpening(saltoAccessKey, (IMasterDeviceManagerResultCallback) callback);
	}

	private void executeScanning(final SaltoAccessKey saltoAccessKey)
			throws SaltoException {
		if (foundSaltoLock != null) {
			LogUtils.LOGD(TAG, "Previous lock found, retrying with it");
			executeConnectPeripheral(mContext, saltoAccessKey);
		} else {
			mSaltoDeviceScanner = new SaltoDeviceScanner(mContext);
			// Scans with an interval of 5000; a null lock in the result ends the run with code
			// 408.
			mSaltoDeviceScanner
					.scanForSaltoLocksByInterval(5000,
							new SaltoDeviceScanner.MasterDeviceManagerDiscoverPeripheralsCallback() {
								@Override
								public void success(BluetoothDevice saltoLock) {
									if (saltoLock != null) {
										LogUtils.LOGD(TAG,
												String.format(
														"Success called with peripheral: %s - Address: %s",
														saltoLock.getName(),
														saltoLock.getAddress()));
										// Stored so that retries connect to the same lock without
										// scanning again.
										foundSaltoLock = saltoLock;
										if (startProcessCallback instanceof IMasterDeviceManagerResultAndDiscoverCallback) {
											((IMasterDeviceManagerResultAndDiscoverCallback) startProcessCallback).onPeripheralFound();
										}
										executeConnectPeripheral(mContext,
												saltoAccessKey);
									} else {
										callOnFailure(new SaltoException(408));
									}
								}
							});
		}
	}

	private void executeConnectPeripheral(Context context,
			final SaltoAccessKey saltoAccessKey) {
		LogUtils.LOGD(TAG,
				"Connecting BLE Service with address:"
						+ foundSaltoLock.getAddress());
		// Built once with the service reference held at that moment; later runs and retries reuse
		// it.
		if (masterDeviceManager == null) {
			masterDeviceManager = new MasterDeviceManager(context,
					mIBluetoothLeService);
		}
		masterDeviceManager.startProcess(foundSaltoLock, saltoAccessKey,
				3,
				new IMasterDeviceManagerStartProcessCallback() {
					@Override
					public void onSuccess(final int authResult) {
						LogUtils.LOGD(TAG, "Success startLockOpening with numberOfRetries: "
								+ (3 - retryCount));
						callOnSuccess(authResult);
					}

					@Override
					public void onFailure(final SaltoException ex,
							boolean mustRetry) {
						LogUtils.LOGD(TAG,
								"Error startLockOpening onFailure numberOfRetries: "
										+ (3 - retryCount));
						if (!mustRetry) {
							callOnFailure(ex);
						} else {
							// Starting at 3, the first retryable failure leaves 2 and retries, the
							// second leaves 1 and retries, and the third leaves 0 and reports that
							// failure, so at most three attempts are made.
							retryCount--;
							// With a lock already found, the retry in executeScanning connects
							// directly and this scanner is not replaced.
							mSaltoDeviceScanner = null;
							if (retryCount > 0) {
								try {
									executeScanning(saltoAccessKey);
								} catch (SaltoException e) {
									callOnFailure(e);
								}
							} else {
								callOnFailure(ex);
							}
						}
					}
				});
	}

	private void callOnSuccess(int authResult) {
		// The flag is released before the caller is notified, so the callback can start a new
		// opening right away.
		finishExecutionTasks();
		startProcessCallback.onSuccess(authResult);
	}

	private void callOnFailure(SaltoException e) {
		finishExecutionTasks();
		startProcessCallback.onFailure(e);
	}

	private void finishExecutionTasks() {
		mRunning.set(false);
	}
}
