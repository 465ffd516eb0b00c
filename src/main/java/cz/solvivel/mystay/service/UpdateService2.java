/*
 * Queued intent service that starts an UpdateThread for each request, unless an update is already
 * running or the device is offline. In those cases it broadcasts a not-updated result straight
 * away. The thread receives this service as its UpdateResultInterface and reports back through
 * sendResultBroadcast. That method sends the outcome on the cz.solvivel.mystay.service.receiver
 * action and stops the service.
 */
package cz.solvivel.mystay.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import cz.solvivel.mystay.update.UpdateThread;
import cz.solvivel.mystay.utils.OSUtils;

import java.io.Serializable;

public class UpdateService2 extends IntentService implements UpdateResultInterface {

    /**
     * Shared across instances. It is set before the update thread starts and cleared only when
     * that thread reports through sendResultBroadcast, so the thread must always report or later
     * requests keep being skipped. The report of a skipped request leaves it as it is.
     */
    public static boolean actionInProgress = false;

    public UpdateService2() {
        super("UpdateService2");
    }

    public enum RequestType {
        UPDATE_CURRENT_LANG,
        RELOAD_CURRENT_LANG,
        UPDATE_ALL_LANG,
        RELOAD_ALL_LANG,
        VERSION_CHECK,
        UPDATE_SINGLE_PAGE
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService handles intents one at a time on a single worker thread, so two queued
        // requests cannot both pass this check here.
        if(!actionInProgress && OSUtils.isOnline(getApplicationContext())) {

            actionInProgress = true;

            Log.d("UpdateService2", "starting update");
            // The update runs on its own thread, so onHandleIntent returns at once and the result
            // arrives later from that thread.
            Thread t = new UpdateThread(this, getApplicationContext(), intent);
            t.start();

        } else {
            RequestType requestType = (RequestType) intent.getSerializableExtra("cz.solvivel.mystay.request_type");

            Log.d("UpdateService2", "skipping update");
            // The skipped request sends its own type back, so listeners can tell which request was
            // declined.
            sendResultBroadcast(false, requestType);
        }

    }

    public void sendResultBroadcast(boolean updated, RequestType requestType) {
        sendResultBroadcast(updated, requestType, null);
    }

    @Override
    public void sendResultBroadcast(boolean updated, RequestType requestType, Serializable resultObject) {
        Log.i("UpdateService2", "sending update result broadcast: updated: " + updated + ", requestType: " + requestType);
        Intent broadcast = new Intent("cz.solvivel.mystay.service.receiver");
        broadcast.putExtra("cz.solvivel.mystay.result", true);
        broadcast.putExtra("cz.solvivel.mystay.updated", updated);
        broadcast.putExtra("cz.solvivel.mystay.request_type", requestType);

        if (resultObject != null) {
            broadcast.putExtra("cz.solvivel.mystay.param.app", resultObject);
        }

        if (Thread.currentThread() instanceof UpdateThread) {
            actionInProgress = false;
        }

        sendBroadcast(broadcast);
        // stopSelf without a start id stops the service however many start requests are still
        // pending.
        stopSelf();
    }
}
