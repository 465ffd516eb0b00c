package cz.solvivel.mystay.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose subclasses do their work in doWakefulWork, with the CPU kept awake by a
 * partial wake lock until the work returns.
 */
public abstract class WakefulIntentService extends IntentService {

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
		lock.acquire();
		try {
			doWakefulWork(intent);
		} finally {
			lock.release();
		}
	}

}
