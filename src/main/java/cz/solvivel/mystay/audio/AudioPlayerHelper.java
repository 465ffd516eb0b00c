/*
 * Binds to and starts MusicService, then forwards playback requests to it. startAudioPlayer stores
 * a URL, title and listener; when the connection arrives, the callback saves the service in static
 * fields, plays the stored URL if there is one, and then tells the listener. The service and its
 * bound flag are static, so every helper instance and the static controls share the last connected
 * service. Each control does nothing until a connection has arrived.
 */
package cz.solvivel.mystay.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import cz.solvivel.mystay.service.MusicService;

public class AudioPlayerHelper {

    private Context mContext;
    private String mUrl;
    private String mTitle;
    /**
     * Shared by all instances and by the static controls. It is set on connect and cleared on
     * disconnect.
     */
    private static boolean mMusicBound = false;
    private Intent mPlayIntent;
    private static MusicService mMusicSrv;
    private OnAudioPlayerBind mListener;
    private boolean mCloseServiceAfterUnbind;
    /**
     * Per instance, and records whether bindService succeeded. It is OR-ed, so a later failed bind
     * cannot clear an earlier success; unbindService relies on it to avoid unbinding a connection
     * that was never bound.
     */
    private boolean mBound;

    public AudioPlayerHelper(Context ctx) {
        this.mContext = ctx;
        this.mCloseServiceAfterUnbind = false;
    }

    public void startAudioPlayer() {
        startAudioPlayer(null, null, null);
    }

    public void startAudioPlayer(String url) {
        startAudioPlayer(url, null, null);
    }

    /**
     * The intent is built once and reused. Binding delivers the service object, while startService
     * keeps the service running on its own after unbinding. With a null context the values are
     * stored but nothing is bound.
     */
    public void startAudioPlayer(String url, String title, OnAudioPlayerBind listener) {
        if (mPlayIntent == null) {
            mPlayIntent = new Intent(mContext, MusicService.class);
        }
        mUrl = url;
        mTitle = title;
        mListener = listener;
        if (mContext != null) {
            mBound |= mContext.bindService(mPlayIntent, musicConnection, Context.BIND_AUTO_CREATE);
            mContext.startService(mPlayIntent);
        }
    }

    public void unbindService() {
        mCloseServiceAfterUnbind = false;
        // Clearing mBound before unbinding makes a second call return without unbinding again.
        if (mContext != null && mBound) {
            mBound = false;
            mContext.unbindService(musicConnection);
        }
    }

    public void playAudioFromUrl(String url, String title) {
        // The URL is stored even when not connected, so a later onServiceConnected plays it. An
        // empty title keeps the service's current title.
        mUrl = url;
        if (mMusicSrv != null && mMusicBound) {
            if (!TextUtils.isEmpty(title)) {
                mMusicSrv.setTitle(title);
            }
            mMusicSrv.setUrl(url);
            mMusicSrv.play();
        }
    }

    /**
     * This and the other static controls act on whichever service last connected through any
     * helper.
     */
    public static void playAudio() {
        if (mMusicSrv != null && mMusicBound) {
            mMusicSrv.play();
        }
    }

    public static void pauseAudio() {
        if (mMusicSrv != null && mMusicBound) {
            mMusicSrv.pause();
        }
    }

    public static void stopAudio() {
        if (mMusicSrv != null && mMusicBound) {
            mMusicSrv.stop();
        }
    }

    public static void releasePlayer() {
        if (mMusicSrv != null && mMusicBound) {
            mMusicSrv.releasePlayer();
        }
    }

    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder was returned by MusicService.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            if (binder != null) {
                mMusicSrv = binder.getService();
                mMusicBound = true;

                // Playback starts before the listener runs, so the listener sees a service that is
                // already playing the queued URL.
                if (!TextUtils.isEmpty(mUrl)) {
                    playAudioFromUrl(mUrl, mTitle);
                }

                if (mListener != null) {
                    mListener.onAfterBind(mMusicSrv);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mCloseServiceAfterUnbind) {
                mCloseServiceAfterUnbind = false;
                if (mPlayIntent == null) {
                    mPlayIntent = new Intent(mContext, MusicService.class);
                }
                mContext.stopService(mPlayIntent);
            }
            mMusicBound = false;
        }
    };

}
