package com.oblevex.justinmobile.sdk.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A local bound service; clients get the service itself through the binder.
 */
abstract class BluetoothLeServiceBase extends Service implements IBluetoothLeService {

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		IBluetoothLeService getService() {
			return BluetoothLeServiceBase.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The connection is released once no client is bound.
		close();
		return super.onUnbind(intent);
	}
}
