/*
 * Runs one lock-opening exchange over an already connected BLE link as a state machine driven by
 * GATT broadcasts. Starting the process registers a broadcast receiver and fires enableIndication.
 * Each state's entry handler performs one GATT operation, and the receiver turns the lock's
 * replies into the next event. A written descriptor leads to writing the key image, a "03" reply
 * carrying a random leads to writing that random encrypted, and a "05" reply carrying a result
 * leads to PROCESS_OK. The flow and its context are static, so every instance of this class shares
 * one state machine and one context.
 */
package com.oblevex.justinmobile.sdk.ble;

import static au.com.ds.ef.FlowBuilder.on;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.Optional;
import com.google.common.primitives.Ints;
import com.oblevex.commons.encryption.SaltoEncryptor;
import com.oblevex.commons.encryption.SaltoEncryptor.CipherMode;
import com.oblevex.commons.util.ByteUtils;
import com.oblevex.commons.util.HexUtils;
import com.oblevex.commons.util.LogUtils;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;
import com.oblevex.justinmobile.sdk.fsm.FlowContexSubVersion;
import com.oblevex.justinmobile.sdk.fsm.SaltoAccessFlow.Events;
import com.oblevex.justinmobile.sdk.fsm.SaltoAccessFlow.States;
import com.oblevex.justinmobile.sdk.fsm.UiThreadExecutor;
import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.call.ContextHandler;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

import java.util.List;
import java.util.UUID;

/**
 * This class abstracts all the lock connection process.
 * 
 *
 */
class MasterDeviceManager0100 extends MasterDeviceManagerVersionBase{

	private static final String TAG = LogUtils.makeLogTag(MasterDeviceManager0100.class);
	
	/**
	 * Receives the single result of each run: onSuccess with a mapped result code, or onFailure
	 * with an error code and whether the caller may retry.
	 */
	private IMasterDeviceManagerStartProcessCallback mProcessCallback;
	
	/**
	 * Key for the current run; it is replaced on each start and set to null once the run reaches
	 * PROCESS_OK or a disconnect event ends it.
	 */
	private SaltoAccessKey mSaltoAccessKey;
	// Utils objects
	private SaltoProcessStatus mSaltoProcessStatus;
	protected IBluetoothLeService mBluetoothLeService;
	protected Context mCallerContext;
	/**
	 * Built once in the constructor and reused by every start to register the receiver again.
	 */
	private IntentFilter mIntentFilter;
	// The flow context
	private static EasyFlow<FlowContexSubVersion> flowVersion;
	/**
	 * Shared context of the static flow; each constructor call replaces it, and the receiver and
	 * the PROCESS_OK handler read this field.
	 */
	private static FlowContexSubVersion mFlowContextVersion;
	/**
	 * Default constructor
	 */
	public MasterDeviceManager0100(final Context context, 
			final IBluetoothLeService bluetoothLeService,
			final IMasterDeviceManagerStartProcessCallback callback,
			final SaltoProcessStatus saltoProcessStatus,
			final SaltoAccessKey saltoAccessKey){
		mCallerContext = context;
		mBluetoothLeService = bluetoothLeService;
		mProcessCallback = callback;
		mSaltoProcessStatus = saltoProcessStatus;
		mSaltoAccessKey = saltoAccessKey;
		// Unregistering first keeps the receiver from being registered twice; if it is not
		// registered the call just returns false.
		unregisterGattReceiver();
		mIntentFilter = MasterDeviceFactory.makeGattUpdateIntentFilter();
		mCallerContext.registerReceiver(mGattUpdateReceiver, mIntentFilter);
        // initFlow builds the static flow only the first time; fillBindFlow then attaches this
        // instance's entry and event handlers to it.
        initFlow();
        fillBindFlow();
		// A fresh context replaces any earlier one; startMasterDeviceVersionProcess resets and
		// starts it.
		mFlowContextVersion = new FlowContexSubVersion();
	}
	
	@Override
	public String[] getManagerSupportedVersions() {
		return new String[] { "0100" };
	}
	
	@Override
	public void startMasterDeviceVersionProcess(SaltoAccessKey saltoAccessKey) {
		mSaltoAccessKey = saltoAccessKey;
		// On every start process retry is set in true. 
		// In case of something goes wrong after this method is called
		// retry will be used by some resources.
		shouldRetry = true;
		// PROCESS_OK and both failure paths unregister the receiver, so each start registers it
		// again, unregistering first in case the previous run left it registered.
		unregisterGattReceiver();
		mCallerContext.registerReceiver(mGattUpdateReceiver, mIntentFilter);
		// Resets the shared context and forces IDLE, because a run can end in any state and the
		// chain only begins from IDLE.
		mFlowContextVersion.cleanup();
		mFlowContextVersion.setState(States.IDLE);
		flowVersion.start(true, mFlowContextVersion);
		// Moves from IDLE to ENABLE_INDICATION; every later step is driven by broadcasts handled
		// in the receiver.
		mFlowContextVersion.safeTrigger(Events.enableIndication);
	}
	
	/**
	 * Initializes the flow handler.
	 */
	protected void initFlow(){
		// check if flow has been already initialized
		if (flowVersion != null) { return; }

		// The chain is IDLE, ENABLE_INDICATION, WRITE_IDD_AND_AT, WRITE_SIGNED_RANDOM, PROCESS_OK
		// and back to IDLE. The disconnect event returns to IDLE from each of the four states
		// after IDLE, while unexpectedResponse does so only from WRITE_SIGNED_RANDOM. Handlers run
		// through the UiThreadExecutor.
		flowVersion = FlowBuilder.from(States.IDLE)
				
				// From IDLE state
				.transit(
						
						// Transition 1: ENABLE INDICATION
						on(Events.enableIndication)
								.to(States.ENABLE_INDICATION)

								// Transition 2: WRITE IDD AND AT
								.transit(
										on(Events.writeIddAndAt)
												.to(States.WRITE_IDD_AND_AT)
												
												// Transition 3: WRITE SIGNED RANDOM
												.transit(
														on(Events.writeIddAndAtAck)
																.to(States.WRITE_SIGNED_RANDOM)
																
																// Transition 4: PROCESS OK
																.transit(
																		on(Events.writeRandomSignedAck)
																				.to(States.PROCESS_OK)
																				
																				// Transition 5: IDLE AFTER EXECUTING COMMAND
																				.transit(
																					on(Events.disconnect).to(States.IDLE)		
																				),
																	on(Events.unexpectedResponse).to(States.IDLE),
																	on(Events.disconnect).to(States.IDLE)),
														on(Events.disconnect).to(States.IDLE)),
										on(Events.disconnect).to(States.IDLE))
										
						)
				.executor(new UiThreadExecutor());

	}

	/**
	 * Binds the handler run on entering each state and the handler for every disconnect event;
	 * these handlers use this instance's service, key and callback.
	 */
	public void fillBindFlow() {

		flowVersion.whenEnter(States.ENABLE_INDICATION,
				new ContextHandler<FlowContexSubVersion>() {
					@Override
					@TargetApi(18)
					public void call(FlowContexSubVersion context) throws Exception {
						LogUtils.LOGD(TAG, String.format(
								"CALLBACK RANDOM NONCE READ: %s",
								context.receivedRandom));
						// Exactly one GATT service is expected; a null list, an empty list or
						// several services all end the run through a disconnect event.
						Optional<List<BluetoothGattService>> services = Optional
								.fromNullable(mBluetoothLeService
										.getSupportedGattServices());
						if (services.isPresent() && services.get().size() == 1) {
							BluetoothGattService service = services.get().get(0);
							BluetoothGattCharacteristic characteristic = service
									.getCharacteristic(UUID
											.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
							// On success the flow waits here until the receiver sees
							// ACTION_GATT_WROTE_DESCRIPTOR and fires writeIddAndAt.
							if (!mBluetoothLeService.setCharacteristicNotification(
									characteristic, true)) {
								context.safeTrigger(Events.disconnect);
							} else {
								LogUtils.LOGD(TAG, "NOTIFICATION SUCCESSFULLY ENABLED");
							}
						} else {
							context.safeTrigger(Events.disconnect);
						}
					}

				}).whenEnter(States.WRITE_IDD_AND_AT,
				new ContextHandler<FlowContexSubVersion>() {
					@Override
					@TargetApi(18)
					public void call(FlowContexSubVersion context) throws Exception {
						Optional<List<BluetoothGattService>> services = Optional
								.fromNullable(mBluetoothLeService
										.getSupportedGattServices());
						if (services.isPresent() && services.get().size() == 1) {
							BluetoothGattService service = services.get().get(0);
							BluetoothGattCharacteristic characteristic = service
									.getCharacteristic(UUID
											.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
							// Sends the key image; the lock's reply arrives as
							// ACTION_DATA_AVAILABLE and is checked in the receiver while the state
							// is WRITE_IDD_AND_AT.
							characteristic.setValue(mSaltoAccessKey.getImage());
							if (!mBluetoothLeService.writeCharacteristic(characteristic)) {
								context.safeTrigger(Events.disconnect);
							}
							// Also logged after a failed write, since the disconnect branch does
							// not return.
							LogUtils.LOGD(TAG, "WROTE IDD AND AT: " + context.getState().name());
						}else{
							context.safeTrigger(Events.disconnect);
						}
					}

				}).whenEnter(States.READ_RANDOM_NONCE,
				new ContextHandler<FlowContexSubVersion>() {

					@Override
					public void call(FlowContexSubVersion context) throws Exception {
						context.trigger(Events.writeRandomSigned);
					}
				})

				
				.whenEnter(States.WRITE_SIGNED_RANDOM,
						new ContextHandler<FlowContexSubVersion>() {
		
							@Override
							@TargetApi(18)
							public void call(FlowContexSubVersion context) throws Exception {
								LogUtils.LOGD(TAG, "NOTIFICATION WROTE CALLBACK RECEIVED");
								Optional<List<BluetoothGattService>> services = Optional
										.fromNullable(mBluetoothLeService
												.getSupportedGattServices());
								if (services.isPresent() && services.get().size() == 1) {
									BluetoothGattService service = services.get().get(0);
									BluetoothGattCharacteristic characteristic = service
											.getCharacteristic(UUID
													.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
									// Encrypts the random saved by the receiver, which is the 32
									// hex characters after the "03" prefix. It uses AES-128 in CBC
									// mode, keyed by the key's authentication value, with the seed
									// returned by getSEED_NULL_F_16.
									byte[] encryptedRandom = SaltoEncryptor
											.encryptAES128(HexUtils.hexToByteArray(context.receivedRandom),
															mSaltoAccessKey.getAuthentication(),
															SaltoEncryptor.getSEED_NULL_F_16(),CipherMode.CBC);
									// The single byte parsed from "04" precedes the ciphertext on
									// the same characteristic that received the key image.
									characteristic.setValue(ByteUtils.concat((HexUtils.hexToByte("04")),
											encryptedRandom));
									if (!mBluetoothLeService.writeCharacteristic(characteristic)) {
										context.safeTrigger(Events.disconnect);
									}							
									LogUtils.LOGD(TAG, "ENCRYPTED RANDOM WROTE");
								}
							}
		
						}).whenEnter(States.PROCESS_OK,
				new ContextHandler<FlowContexSubVersion>() {

					@Override
					public void call(FlowContexSubVersion context) throws Exception {
						LogUtils.LOGD(TAG, "ENTER PROCESS_OK");
						// Maps the lock's authentication result codes to the reported results
						if(context.authResult == 1)
						{
							// A result of 1 is reported as failure 414 with retry off. The
							// branches below report 0 as 0, 2 as 1 and 3 as 2, and pass any other
							// value through, so a reply "0507" ends in onSuccess(7).
							mProcessCallback.onFailure(new SaltoException(414), false);
						}
						else
						{
							if(context.authResult == 0)
							{
								mProcessCallback.onSuccess(0);
							}
							else
							{
								if(context.authResult == 2)
								{
									mProcessCallback.onSuccess(1);
								}
								else
								{
									if(context.authResult == 3)
									{
										mProcessCallback.onSuccess(2);
									}
									else
									{
										mProcessCallback.onSuccess(context.authResult);
									}
								}
							}
						}
						// Ends the run without a disconnect event: the receiver is removed, the
						// shared status stops running and the state is set straight to IDLE, so a
						// later link drop reports nothing.
						unregisterGattReceiver();
						mSaltoProcessStatus.setRunning(false);
						mFlowContextVersion.setState(States.IDLE);
						mSaltoAccessKey = null;
					}

				}).whenEvent(Events.disconnect,
				new ContextHandler<FlowContexSubVersion>() {
					@Override
					public void call(FlowContexSubVersion flowContexSubVersion) throws Exception
					{
						mSaltoAccessKey = null;
						// Only a failed step triggers this event; like a dropped link it ends the run.
						unregisterGattReceiver();
						// Failure code 400 carries the retry flag, which is false once
						// ACTION_DATA_WRITE_FINISHED has been seen since the last start.
						mProcessCallback.onFailure(new SaltoException(400), getShouldRetry());
					}

				});
	}

	/**
	 * Broadcast receiver with the transitions to the next state
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The current state is checked before acting on data, because the same
			// ACTION_DATA_AVAILABLE broadcast carries both of the lock's replies.
			final String action = intent.getAction();
			if ("com.oblevex.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
				mSaltoProcessStatus.setConnected(true);
			} else if ("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mSaltoProcessStatus.setConnected(false);
				// A drop while idle is not reported, since after PROCESS_OK or before a start
				// there is no run to end. Otherwise the run ends with code 406 and the current
				// retry flag.
				if (mFlowContextVersion.getState() != States.IDLE) {
					LogUtils.LOGD(TAG, "ACTION_GATT_DISCONNECTED received");
					mFlowContextVersion.setState(States.IDLE);
					unregisterGattReceiver();
					mProcessCallback.onFailure(new SaltoException(406), getShouldRetry());
				}
			} else if ("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR"
					.equals(action)) {
				LogUtils.LOGD(TAG, "ACTION_GATT_WROTE_DESCRIPTOR received");
				mFlowContextVersion.safeTrigger(Events.writeIddAndAt);
			} else if ("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE"
					.equals(action)) {
				String data = intent
						.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
				LogUtils.LOGD(TAG, "ACTION_DATA_AVAILABLE: " + data);
				if (mFlowContextVersion.getState() == States.WRITE_IDD_AND_AT) {
					// The first reply must be exactly 34 characters and start with "03"; the
					// remaining 32 hex characters are stored as the random for
					// WRITE_SIGNED_RANDOM, and any other reply fires unexpectedResponse.
					if (data.length() == 34 &&
							data.substring(0,2).compareTo("03") == 0) {
						mFlowContextVersion.receivedRandom = data.substring(2);
						mFlowContextVersion.safeTrigger(Events.writeIddAndAtAck);
					} else {
						mFlowContextVersion.safeTrigger(Events.unexpectedResponse);
					}
				} else if (mFlowContextVersion.getState() == States.WRITE_SIGNED_RANDOM) {
					// The random is cleared as soon as any data arrives in this state, even data
					// that is then ignored.
					mFlowContextVersion.receivedRandom = null;
					// A valid second reply starts with "05" and has at least 4 characters;
					// characters 2 and 3 are parsed as a decimal number, so "0502" gives 2, which
					// is later reported as onSuccess(1). Non-numeric characters make tryParse
					// return null, and then nothing is fired.
					if (data.length() >= 4 &&
							data.substring(0,2).compareTo("05")==0)
					{
						Optional<Integer> optional = Optional
								.fromNullable(Ints.tryParse(data.substring(2, 4)));
								if (optional.isPresent()) {
									mFlowContextVersion.authResult = optional.get();
									mFlowContextVersion.safeTrigger(Events.writeRandomSignedAck);
								}
					}
				}
			} else if ("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED"
					.equals(action)) {
				// From here on, failures in this run report that no retry is wanted; the next
				// start sets the flag back to true.
				shouldRetry = false;
				LogUtils.LOGD(TAG, "ACTION_DATA_WRITE_FINISHED");
			}
		}
	};
	/**
	 * Unregisters the BroadcastReceiver for some intents.
	 * IF the receiver is not registered no exception nor side effects are applied.
	 */
	public boolean unregisterGattReceiver(){
		// Returns true when the receiver was removed and false when unregisterReceiver threw, as
		// Android does for a receiver that is not registered, so callers may call it at any point.
		boolean result = false;
		try{
			mCallerContext.unregisterReceiver(mGattUpdateReceiver);
			result = true;
		}
		catch(Exception e){
			result = false;
		}
		return result;
	}
}
