// Stands in for the BLE door lock (the peripheral that SaltoActivity opens), played through
// Robolectric's Bluetooth shadows. Written from what the app's lock SDK sends and expects.
package lockstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A lock in range of the phone. Creating it switches it on: from then on it advertises its service
 * every 100 ms (TX power -12 dBm, received at -55 dBm) to every running LE scan of the default
 * adapter, accepts a GATT connection, offers its service with the two characteristics, answers the
 * protocol-version read with version 0100, takes the key image, indicates "03" + a 16-byte random,
 * and answers the signed random with "0502" (granted) when it equals AES-128-CBC (zero IV) of the
 * random under the authentication key it was given, else with "0503" (rejected).
 * Time passes through the main looper (e.g. shadowOf(getMainLooper()).idleFor(...)).
 */
public class StandInLock {

	public static final String ADDRESS = "00:11:22:33:44:55";
	static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
	static final UUID FROM_LOCK = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
	static final UUID TO_LOCK = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Major 01, minor 0x0001 little-endian: the app reads version "0100"
	private static final byte[] VERSION = { 0x01, 0x00, 0x01 };
	private static final int TX_POWER = -12;
	private static final int RSSI = -55;
	// Flags; complete list of 128-bit service UUIDs (least significant byte first); TX power level
	private static final byte[] ADVERTISEMENT = {
			0x02, 0x01, 0x06,
			0x11, 0x07, 0x17, (byte) 0xCA, 0x29, 0x0D, (byte) 0x9D, (byte) 0x92, 0x72, 0x4C,
			(byte) 0x82, (byte) 0xBC, (byte) 0xE3, (byte) 0xE2, 0x01, 0x00, (byte) 0xE6, (byte) 0xB6,
			0x02, 0x0A, (byte) TX_POWER };

	private final byte[] authenticationKey;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private final BluetoothGattService service =
			new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic fromLock = new BluetoothGattCharacteristic(FROM_LOCK,
			BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
			BluetoothGattCharacteristic.PERMISSION_READ);
	private final BluetoothGattCharacteristic toLock = new BluetoothGattCharacteristic(TO_LOCK,
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
			BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
	// The random sent for the current key, null while waiting for a key image
	private byte[] random;

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
			if (scanner != null) {
				ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT),
						RSSI, SystemClock.elapsedRealtimeNanos());
				for (ScanCallback callback : new ArrayList<ScanCallback>(shadowOf(scanner).getScanCallbacks())) {
					callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
			}
			handler.postDelayed(this, 100);
		}
	};

	/**
	 * @param authenticationKey the 16-byte AES key of the access keys this lock grants
	 */
	public StandInLock(byte[] authenticationKey) {
		this.authenticationKey = authenticationKey.clone();
		fromLock.addDescriptor(clientConfig);
		service.addCharacteristic(fromLock);
		service.addCharacteristic(toLock);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		handler.post(advertise);
	}

	/**
	 * A new connection: every session starts with the version to read, indications off and no
	 * key; the link comes up a moment later.
	 */
	private void accept(final BluetoothGatt gatt) {
		final BluetoothGattCallback central = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new Listener(central));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(fromLock);
		fromLock.setValue(VERSION);
		clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		random = null;
		handler.post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
	}

	private void received(final BluetoothGatt gatt, final BluetoothGattCallback central, byte[] value) {
		final byte[] answer;
		if (random == null) {
			// The key image; its content is the server's business, the lock challenges it
			random = new byte[16];
			new SecureRandom().nextBytes(random);
			answer = new byte[17];
			answer[0] = 0x03;
			System.arraycopy(random, 0, answer, 1, 16);
		} else {
			byte[] expected = new byte[17];
			expected[0] = 0x04;
			System.arraycopy(sign(random), 0, expected, 1, 16);
			answer = new byte[] { 0x05, (byte) (Arrays.equals(expected, value) ? 0x02 : 0x03) };
			random = null;
		}
		if (Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
			handler.post(() -> {
				fromLock.setValue(answer);
				central.onCharacteristicChanged(gatt, fromLock, answer);
			});
		}
	}

	private byte[] sign(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(authenticationKey, "AES"),
					new IvParameterSpec(new byte[16]));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sits between the shadow GATT and the app's callback to see what the app writes to the lock.
	 */
	private class Listener extends BluetoothGattCallback {
		private final BluetoothGattCallback central;

		Listener(BluetoothGattCallback central) {
			this.central = central;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			central.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			central.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				byte[] value, int status) {
			central.onCharacteristicRead(gatt, characteristic, value, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			central.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
				int status) {
			byte[] value = characteristic.getValue().clone();
			central.onCharacteristicWrite(gatt, characteristic, status);
			if (characteristic == toLock) {
				received(gatt, central, value);
			}
		}
	}
}
