package com.oblevex.justinmobile.sdk.fsm;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs the flow's handlers on the main thread, where the GATT broadcasts arrive too.
 */
public class UiThreadExecutor implements Executor {

	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void execute(Runnable command) {
		handler.post(command);
	}
}
