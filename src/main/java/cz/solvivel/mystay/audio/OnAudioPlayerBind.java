/*
 * Callback run once the music service connects, after any queued URL starts playing.
 */
package cz.solvivel.mystay.audio;

import cz.solvivel.mystay.service.MusicService;

public interface OnAudioPlayerBind {

    void onAfterBind(MusicService srv);

}
