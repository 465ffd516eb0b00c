/*
 * Turns player broadcast actions into calls to the static AudioPlayerHelper controls, so playback
 * can be driven without a helper instance.
 */
package cz.solvivel.mystay.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PlayerBroadcastReceiver", "onReceive()");
        if (intent != null) {
            String action = intent.getAction();
            Log.i("PlayerBroadcastReceiver", "action: " + action);
            // A switch on a null String throws NullPointerException, so a missing action is mapped
            // to the empty string; it then falls to the default branch.
            if (action == null) {
                action = "";
            }

            switch (action) {
                case "cz.solvivel.mystay.player.PAUSE":
                    AudioPlayerHelper.pauseAudio();
                    break;

                case "cz.solvivel.mystay.player.STOP":
                    AudioPlayerHelper.stopAudio();
                    break;

                case "cz.solvivel.mystay.player.PLAY":
                    AudioPlayerHelper.playAudio();
                    break;

                // Any action that is not recognised, including a missing one, stops playback.
                default:
                    AudioPlayerHelper.stopAudio();
                    break;
            }
        }
    }

}
