/*
 * The GATT operations that the key exchange needs from the Bluetooth service, independent of the
 * Android service class behind them. In BluetoothLeService, connect fails until initialize has
 * succeeded, and close drops the connection for good.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * GATT access to one lock. Results arrive as the broadcasts that
 * MasterDeviceFactory.makeGattUpdateIntentFilter names.
 */
interface IBluetoothLeService {
	boolean initialize();

	boolean connect(String address);

	void disconnect();

	void close();

	List<BluetoothGattService> getSupportedGattServices();

	boolean readCharacteristic(BluetoothGattCharacteristic characteristic);

	boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);

	boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);
}
