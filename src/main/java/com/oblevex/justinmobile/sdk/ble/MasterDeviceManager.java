/*
 * Runs the first stage of a BLE key exchange with a lock: it connects to a device, reads the
 * lock's protocol version through a small state machine, then hands the rest of the run to a
 * version-specific manager obtained from MasterDeviceFactory. startProcess builds and binds the
 * flow, arms two timeouts and registers a receiver whose GATT broadcasts drive the flow's events.
 * Outcomes from timeouts, disconnects and the version manager all pass through
 * mProcessCallbackVersion, which forwards one only while the run is flagged running and then
 * cancels pending timeouts. The flow and its context are static, so every instance shares them.
 */
package com.oblevex.justinmobile.sdk.ble;

import static com.oblevex.commons.util.LogUtils.LOGD;
import static com.oblevex.commons.util.LogUtils.LOGW;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.google.common.base.Optional;
import com.oblevex.commons.util.ByteUtils;
import com.oblevex.commons.util.HexUtils;
import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;
import com.oblevex.justinmobile.sdk.fsm.FlowContextGetVersion;
import com.oblevex.justinmobile.sdk.fsm.SaltoAccessFlow;
import com.oblevex.justinmobile.sdk.fsm.UiThreadExecutor;
import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Abstraction to wrap the key exchange differences between different ble
 * readerLock versions.
 *
 */
class MasterDeviceManager extends MasterDeviceBase {

	static final private String TAG = LogUtils.makeLogTag(MasterDeviceManager.class);
	/**
	 * Kept across runs and reused when its supported versions include the version read from the
	 * next lock; otherwise it is replaced in HANDLE_PROTOCOL_VERSION.
	 */
	private MasterDeviceManagerVersionBase masterManagerVersion;
	/**
	 * Milliseconds allowed for the whole run before it fails with code 410.
	 */
	final private int GLOBAL_PROCESS_TIMEOUT = 5000;
	/**
	 * Milliseconds allowed to see the GATT connected broadcast before the run fails with code 400.
	 */
	final private int CONNECTION_TIMEOUT = 1000;

	protected SaltoProcessStatus mSaltoProcessStatus = new SaltoProcessStatus();
	protected IMasterDeviceManagerStartProcessCallback mProcessCallback;
	/**
	 * Guards the caller's callback: the first outcome while running clears the running flag, so a
	 * later timeout or duplicate report is dropped, and removeCallbacksAndMessages(null) cancels
	 * both timeouts posted by startProcess.
	 */
	final private IMasterDeviceManagerStartProcessCallback mProcessCallbackVersion = new IMasterDeviceManagerStartProcessCallback() {
		@Override
		public void onSuccess(int result) {
			if (mSaltoProcessStatus.isRunning()) {
				mSaltoProcessStatus.setRunning(false);
				handlerMainProcess.removeCallbacksAndMessages(null);
				mProcessCallback.onSuccess(result);
			}
		}

		@Override
		public void onFailure(SaltoException saltoException, boolean
				mustRetry) {
			if (mSaltoProcessStatus.isRunning()) {
				mSaltoProcessStatus.setRunning(false);
				handlerMainProcess.removeCallbacksAndMessages(null);
				mProcessCallback.onFailure(saltoException,
						mustRetry);
			}
		}
	};

	protected Context mCallerContext;
	protected BluetoothDevice mCurrentDevice;
	protected SaltoAccessKey mSaltoAccessKey;
	protected IBluetoothLeService mIBluetoothLeService;
	protected Handler handlerMainProcess;
	/**
	 * Static, so built once by initFlow and shared by all instances; the constructor replaces
	 * mFlowContext, so a newer instance takes over the context an older one was using.
	 */
	private static EasyFlow<FlowContextGetVersion> flow;
	private static FlowContextGetVersion mFlowContext;
	protected Runnable runnableProcessTimeout;

	public MasterDeviceManager(Context secureCallerContext,
							   IBluetoothLeService bluetoothLeService) {
		this.mCallerContext = secureCallerContext;
		this.mIBluetoothLeService = bluetoothLeService;
		mFlowContext = new FlowContextGetVersion();
	}

	@Override
	public void startProcess(BluetoothDevice currentDevice, SaltoAccessKey
			saltoKey, int maxUserId, IMasterDeviceManagerStartProcessCallback processCallback) {
		// The running flag is set before any timeout is posted so the wrapper and timeout checks
		// see the run as live.
		mCurrentDevice = currentDevice;
		mSaltoAccessKey = saltoKey;
		mProcessCallback = processCallback;
		initFlow();
		bindFlow();
		LOGD(TAG, "Starting flow version ");
		mSaltoProcessStatus.setRunning(true);
		mSaltoProcessStatus.setConnected(false);
		// The context is reset to IDLE before start so the flow begins from the state initFlow
		// declares as its origin.
		mFlowContext.cleanup();
		mFlowContext.setState(SaltoAccessFlow.States.IDLE);
		flow.start(true, mFlowContext);

		// We fire a timeout if nothing happens in 5 seconds
		handlerMainProcess = new Handler(mCallerContext.getMainLooper());
		runnableProcessTimeout = new Runnable() {
			@Override
			public void run() {
				LOGD(TAG, "FIRED timeout de " + GLOBAL_PROCESS_TIMEOUT);
				if (mSaltoProcessStatus.isRunning()) {
					// Global timeout ends the run without disconnecting and with mustRetry false.
					finishExecution(new SaltoException(410), false, false);
				}
			}
		};
		handlerMainProcess.postDelayed(runnableProcessTimeout,
				GLOBAL_PROCESS_TIMEOUT);

		// We fire a timeout if we don't connect after 1 seconds
		handlerMainProcess.postDelayed(new Runnable() {
			@Override
			public void run() {
				LOGD(TAG, "FIRED timeout de " + CONNECTION_TIMEOUT);
				// Set true only by the GATT connected broadcast; if it has not arrived by now the
				// run fails with code 400, disconnects and asks for a retry.
				if (mSaltoProcessStatus.isConnected() == false) {
					LOGD(TAG, "Not connected yet after " + CONNECTION_TIMEOUT + " ms");
					finishExecution(new SaltoException(400),
							true);
				}
			}
		}, CONNECTION_TIMEOUT);

		// We try to connect
		if (mIBluetoothLeService == null || currentDevice == null || currentDevice
				.getAddress() == null || !mIBluetoothLeService.connect(currentDevice.getAddress())) {
			// If bluetooth call fail we trigger a disconnection in flow to restore states,
			// and if that is not possible we call finishExecution ourselves.
			boolean flowAlreadyFinished = mFlowContext.safeTrigger(SaltoAccessFlow.Events
					.disconnect);
			if (!flowAlreadyFinished) {
				finishExecution(new SaltoException(400), true);
			}
			// The run has ended, so its receiver is not registered again below.
			return;
		}

		// We register the gatt updated receiver
		unregisterSecureReceiver();
		// The flag-taking overload exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out of the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mCallerContext.registerReceiver(mGattUpdateReceiver,
					MasterDeviceFactory.makeGattUpdateIntentFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mCallerContext.registerReceiver(mGattUpdateReceiver,
					MasterDeviceFactory.makeGattUpdateIntentFilter());
		}
	}

	/**
	 * Builds the only path: IDLE on connectedWithServices to CONNECTED_WITH_SERVICES, on
	 * readProtocolInfo to READ_PROTOCOL_INFO, on receivedProtocolInfo to HANDLE_PROTOCOL_VERSION;
	 * each of those three states returns to IDLE on disconnect.
	 */
	protected void initFlow() {
		if (flow == null) {
			flow = FlowBuilder.from(SaltoAccessFlow.States.IDLE)
					.transit(
							FlowBuilder.on(SaltoAccessFlow.Events.connectedWithServices)
									.to(SaltoAccessFlow.States.CONNECTED_WITH_SERVICES)
									.transit(FlowBuilder.on(SaltoAccessFlow.Events.readProtocolInfo)
													.to(SaltoAccessFlow.States.READ_PROTOCOL_INFO)
													.transit(FlowBuilder.on(SaltoAccessFlow.Events
																	.receivedProtocolInfo)
																	.to(SaltoAccessFlow.States.HANDLE_PROTOCOL_VERSION)
																	.transit(FlowBuilder.on(SaltoAccessFlow.Events.disconnect)
																			.to(SaltoAccessFlow
																					.States.IDLE)
																	),
															FlowBuilder.on(SaltoAccessFlow.Events.disconnect)
																	.to
																			(SaltoAccessFlow
																					.States.IDLE)
													)
													,
											FlowBuilder.on(SaltoAccessFlow.Events.disconnect).to(
													SaltoAccessFlow.States.IDLE)
									))
					.executor(new UiThreadExecutor());
		}
	}

	/**
	 * Called on every startProcess, attaching handlers to the shared static flow.
	 */
	protected void bindFlow() {

		flow.whenEnter(SaltoAccessFlow.States.IDLE, new ContextHandler<FlowContextGetVersion>() {
			@Override
			public void call(FlowContextGetVersion context) throws Exception {
				context.timer = new StopWatch();
			}
		}).whenEvent(SaltoAccessFlow.Events.disconnect, new ContextHandler<StatefulContext>() {
			@Override
			public void call(StatefulContext context) throws Exception {

				// Retry rule: codes 412 and 409 always retry, 406 retries only if a version
				// manager exists and allows it, anything else does not; e.g. a 406 with no manager
				// yet gives mustRetry false.
				if (mFlowContext.exception != null) {
					int codeOfException = mFlowContext.exception.getErrorCode();
					boolean shouldRetry = codeOfException == 412
							|| codeOfException == 409 ||
							(
									codeOfException == 406 &&
											masterManagerVersion != null && masterManagerVersion
											.getShouldRetry()
							);
					finishExecution(mFlowContext.exception, true, shouldRetry);
				} else {
					// A disconnect with no exception recorded, such as a failed characteristic
					// read, reports code 400 and asks for a retry.
					finishExecution(new SaltoException(400), true);
				}
			}
		}).whenLeave(SaltoAccessFlow.States.CONNECTING, new ContextHandler<FlowContextGetVersion>() {
			@Override
			public void call(FlowContextGetVersion context) throws Exception {
			}
		}).whenEnter(SaltoAccessFlow.States.CONNECTED_WITH_SERVICES, new ContextHandler<FlowContextGetVersion>() {
			@Override
			public void call(FlowContextGetVersion context) throws Exception {
				// Moves straight on to reading the protocol information once services are known.
				context.trigger(SaltoAccessFlow.Events.readProtocolInfo);
				LOGD(TAG, "CONNECTED AND GOT SERVICES");
			}
		}).whenEnter(SaltoAccessFlow.States.READ_PROTOCOL_INFO, new ContextHandler<FlowContextGetVersion>() {

			@Override
			public void call(FlowContextGetVersion context) throws Exception {

				Optional<List<BluetoothGattService>> optionalListServices = Optional
						.fromNullable(mIBluetoothLeService.getSupportedGattServices());

				// Exactly one supported GATT service is required; none, a null list or several
				// fail with code 409.
				if (!optionalListServices.isPresent()
						|| optionalListServices.get().size() != 1) {
					context.exception = new SaltoException(409);
					context.safeTrigger(SaltoAccessFlow.Events.disconnect);
				} else {

					BluetoothGattService gattService = optionalListServices.get().get(0);
					BluetoothGattCharacteristic characteristic =
							gattService.getCharacteristic(UUID.fromString(
									"B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
					// The value arrives later as a data-available broadcast, parsed by the
					// receiver while in READ_PROTOCOL_INFO.
					if (!mIBluetoothLeService.readCharacteristic(characteristic)) {
						context.safeTrigger(SaltoAccessFlow.Events.disconnect);
					} else {
						LOGD(TAG, "VERSION INFO SUCCESSFULLY READ");
					}
				}
			}
		}).whenEnter(SaltoAccessFlow.States.HANDLE_PROTOCOL_VERSION, new ContextHandler<FlowContextGetVersion>() {
			@Override
			public void call(FlowContextGetVersion context) throws Exception {

				boolean shouldFinish = false;
				SaltoException saltoException = null;

				// A blank version or one the factory does not support ends the run with code 412.
				if (StringUtils.isBlank(mFlowContext.lockProtocolVersion) ||
						!MasterDeviceFactory.supportsVersion(mFlowContext.lockProtocolVersion)) {
					shouldFinish = true;
					saltoException = new SaltoException(412);
				}

				// From here this manager stops handling GATT broadcasts; further results come back
				// through mProcessCallbackVersion given to the version manager.
				unregisterSecureReceiver();
				if (!shouldFinish) {
					// A cached manager is reused only if its supported version list contains the
					// version just read.
					if (masterManagerVersion == null || !Arrays.asList
							(masterManagerVersion.getManagerSupportedVersions()).contains
							(mFlowContext.lockProtocolVersion)) {
						masterManagerVersion = MasterDeviceFactory.getMasterDeviceByVersion
								(mFlowContext.lockProtocolVersion, mCallerContext,
										mIBluetoothLeService, mProcessCallbackVersion,
										mSaltoProcessStatus, mSaltoAccessKey);
					}

					if (masterManagerVersion == null) {
						// No manager for this version: the disconnect handler then reports code
						// 400 with retry, unless an exception was already recorded.
						context.safeTrigger(SaltoAccessFlow.Events.disconnect);
						return;
					}
					masterManagerVersion.startMasterDeviceVersionProcess(mSaltoAccessKey);
				} else {
					LOGW(TAG, saltoException.getMessage());
					context.exception = new SaltoException(412);
					context.safeTrigger(SaltoAccessFlow.Events.disconnect);
				}
			}
		});
	}

	/**
	 * Disconnects then closes the service connection; any exception is ignored so finishExecution
	 * still reaches the failure callback.
	 */
	protected void tryDisconnectGattIfConnected() {
		try {
			if (mIBluetoothLeService != null) {
				mIBluetoothLeService.disconnect();
				mIBluetoothLeService.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Two-argument form always asks for a retry.
	 */
	private void finishExecution(SaltoException saltoException, boolean shouldDisconnect) {
		this.finishExecution(saltoException, shouldDisconnect, true);
	}

	private void finishExecution(SaltoException saltoException, boolean shouldDisconnect, boolean
			mustRetry) {

		mSaltoAccessKey = null;
		unregisterSecureReceiver();

		if (mFlowContext != null) {
			// State is set directly rather than by an event, so a later disconnect broadcast sees
			// IDLE and does not trigger the flow again.
			mFlowContext.setState(SaltoAccessFlow.States.IDLE);
		}

		if (shouldDisconnect) {
			tryDisconnectGattIfConnected();
		}
		// Goes through the wrapper, so nothing is reported if the run already finished, and the
		// pending timeouts are cancelled.
		mProcessCallbackVersion.onFailure(saltoException, mustRetry);
	}

	/**
	 * Returns false when unregisterReceiver throws, which includes the receiver not being
	 * registered.
	 */
	private boolean unregisterSecureReceiver() {

		boolean ret = true;

		try {
			mCallerContext.unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
			ret = false;
		}

		return ret;

	}

	// This is the receiver that will handle our process automagically
	final private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			switch (action) {
				case "com.oblevex.bluetooth.ACTION_GATT_CONNECTED":
					// Satisfies the connection timeout check posted in startProcess.
					mSaltoProcessStatus.setConnected(true);
					break;
				case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED":
					mSaltoProcessStatus.setConnected(false);

					// A drop mid-flow is recorded as code 406, whose retry depends on the version
					// manager; in IDLE it is ignored.
					if (mFlowContext.getState() != SaltoAccessFlow.States.IDLE) {
						LOGD(TAG, "ACTION_GATT_DISCONNECTED received");
						mFlowContext.exception = new SaltoException(406);
						mFlowContext.safeTrigger(SaltoAccessFlow.Events.disconnect);
					}
					break;
				case "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":

					// Services are acted on only during a live, connected run; otherwise the
					// broadcast is logged and dropped.
					if (mSaltoProcessStatus.isRunning() &&
							mSaltoProcessStatus.isConnected()) {
						LOGD(TAG, "Triggering connectedWithServices when: " + mFlowContext.getState
								().name());
						mFlowContext.safeTrigger(SaltoAccessFlow.Events.connectedWithServices);
					} else {
						LOGW(TAG, "Triggered connectedWithServices when running: " +
								mSaltoProcessStatus.isRunning() + " and connected: " + mSaltoProcessStatus.isConnected());
					}
					break;
				case "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE":

					String rawDataFromLock = intent
							.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");

					LOGD(TAG, "Received data: " + rawDataFromLock);

					// Data is parsed only while waiting for the protocol information read.
					if (mFlowContext.getState() == SaltoAccessFlow.States.READ_PROTOCOL_INFO) {

						// Expects six hex characters: two for the major version and four for the
						// rest.
						if (rawDataFromLock.length() != 6) {
							mFlowContext.safeTrigger(SaltoAccessFlow.Events.unexpectedResponse);
						} else {

							String majorVersion = rawDataFromLock.substring(0, 2);
							String minorVersion = rawDataFromLock.substring(2);

							// Only major version "01" is handled; the rest is read little-endian
							if (majorVersion.compareTo("01") == 0) {
								// The four remaining hex characters are byte-reversed, e.g.
								// "013412" gives major "01", bytes 34 12 reversed to 12 34,
								// version "1234"; other majors leave the flow waiting until a
								// timeout.
								byte[] versionRaw = HexUtils.hexToByteArray(minorVersion);
								ArrayUtils.reverse(versionRaw);
								mFlowContext.lockProtocolVersion = ByteUtils.byteArrayToHex(versionRaw);
								mFlowContext.safeTrigger(SaltoAccessFlow.Events.receivedProtocolInfo);
							}
						}
					}

					break;
			}
		}
	};


}
