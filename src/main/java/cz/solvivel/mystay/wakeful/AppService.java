/*
 * Wakeful intent service named "AppService"; its work step only reads the application context.
 */
package cz.solvivel.mystay.wakeful;

import android.content.Intent;

public class AppService extends WakefulIntentService {

	public AppService() {
		super("AppService");
	}

	@Override
	protected void doWakefulWork(Intent intent) {
		this.getApplicationContext();

	}

}
