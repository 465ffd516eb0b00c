/*
 * Drives the GATT conversation with one lock for the key exchange and turns every callback of the
 * Android Bluetooth stack into a broadcast intent, so listeners never touch the stack directly. A
 * caller first runs initialize, then connect; a successful connection starts service discovery by
 * itself, and the found service is then reached through getSupportedGattServices. Reads, writes
 * and the indication switch only start an operation: their outcome comes back later as one of the
 * ACTION_ broadcasts. The adapter, the last device address and the GATT client are shared by all
 * methods, and close resets the client so the next connect builds a new one.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.oblevex.commons.util.ByteUtils;
import com.oblevex.commons.util.LogUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Talks GATT with one lock and reports every step as a broadcast. Values received from the lock
 * are sent as contiguous upper-case hex in EXTRA_DATA.
 */
public class BluetoothLeService extends BluetoothLeServiceBase {

	/**
	 * "sdk_" plus "BluetoothLeService" is 22 characters, within the 23-character limit, so the tag
	 * is not cut.
	 */
	private static final String TAG = LogUtils.makeLogTag(BluetoothLeService.class);

	/**
	 * These action strings are the ones MasterDeviceFactory.makeGattUpdateIntentFilter listens
	 * for, so a renamed action must change in both places.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE";
	public final static String ACTION_GATT_WROTE_DESCRIPTOR = "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR";
	public final static String ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED";
	public final static String EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA";

	/**
	 * The same UUID as Config.SALTO_GATT_SERVICE_RAW, which holds its bytes in reverse order.
	 */
	private static final UUID SALTO_SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
	// Client Characteristic Configuration descriptor, which switches indications on
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Stays null until initialize succeeds, and connect refuses to work while it is null.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Remembered so that a second connect to the same address can reuse the existing GATT client.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Set by connect and cleared by close; every method that talks to the lock checks it for null
	 * first.
	 */
	private BluetoothGatt mBluetoothGatt;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The status argument is not checked, so only the new state decides which broadcast
			// goes out; connecting and disconnecting states broadcast nothing.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				LogUtils.LOGD(TAG, "Connected to GATT server");
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Discovery is started here and its result arrives in onServicesDiscovered; the
				// returned boolean is only logged.
				LogUtils.LOGD(TAG, "Starting service discovery: " + gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				LogUtils.LOGD(TAG, "Disconnected from GATT server");
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				// A failed discovery only logs, so listeners get no broadcast for it.
				LogUtils.LOGW(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A failed read broadcasts nothing.
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Indications from the lock have no status and are always broadcast, with the same
			// action as a finished read.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Unlike reads, this broadcast carries no data, only the fact that the write
				// ended.
				broadcastUpdate(ACTION_DATA_WRITE_FINISHED);
			} else {
				LogUtils.LOGW(TAG, "onCharacteristicWrite received: " + status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_WROTE_DESCRIPTOR);
			} else {
				LogUtils.LOGW(TAG, "onDescriptorWrite received: " + status);
			}
		}
	};

	/**
	 * Used for events that carry no value.
	 */
	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		// The value is turned into hex, for example the bytes 0x05, 0x01 become "0501"; a null
		// value leaves EXTRA_DATA out.
		final byte[] data = characteristic.getValue();
		if (data != null) {
			intent.putExtra(EXTRA_DATA, ByteUtils.byteArrayToHex(data));
		}
		sendBroadcast(intent);
	}

	@Override
	public boolean initialize() {
		// Must succeed before connect, since connect needs the adapter obtained here.
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			LogUtils.LOGE(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogUtils.LOGE(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	@Override
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			LogUtils.LOGW(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// The device connected last time is connected again on the same GATT client.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			LogUtils.LOGD(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			// Returns the result of the reconnect request; the connection itself is reported later
			// through ACTION_GATT_CONNECTED.
			return mBluetoothGatt.connect();
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect false asks for a direct connection now instead of waiting in the background
		// for the device.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		LogUtils.LOGD(TAG, "Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		// True only means the attempt was started; the outcome arrives as ACTION_GATT_CONNECTED or
		// ACTION_GATT_DISCONNECTED.
		return true;
	}

	@Override
	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps the GATT client, so a later connect to the same address can reuse it; close
			// releases it.
			mBluetoothGatt.disconnect();
		}
	}

	@Override
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// After this, read, write and indication calls return false until connect creates a
			// new client.
			mBluetoothGatt = null;
		}
	}

	/**
	 * Only the lock's service: the generic services every device offers are left out.
	 */
	@Override
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			// Null means no GATT client exists; an empty list means the client exists but the
			// lock's service was not found.
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(SALTO_SERVICE);
		if (service == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(service);
	}

	@Override
	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// False when there is no client, no characteristic, or the stack refuses the read; the
		// value arrives as ACTION_DATA_AVAILABLE.
		return mBluetoothGatt != null && characteristic != null
				&& mBluetoothGatt.readCharacteristic(characteristic);
	}

	@Override
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// The result arrives as ACTION_DATA_WRITE_FINISHED, or only as a warning log when the
		// write fails.
		return mBluetoothGatt != null && characteristic != null
				&& mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Switches indications on or off locally and on the lock (through its configuration
	 * descriptor); the lock's confirmation arrives as ACTION_GATT_WROTE_DESCRIPTOR.
	 */
	@Override
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		// The local switch comes first; when it fails the descriptor is never written.
		if (mBluetoothGatt == null || characteristic == null
				|| !mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
			return false;
		}
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor == null) {
			return false;
		}
		// Enabling asks for indications, not notifications, which is why onCharacteristicChanged
		// carries the lock's replies.
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		// True only means the descriptor write started.
		return mBluetoothGatt.writeDescriptor(descriptor);
	}
}
