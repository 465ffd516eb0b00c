/*
 * Bound service that streams audio from a URL through one MediaPlayer and mirrors its state in the
 * notification bar. Clients bind, set the URL and title, then call play, pause, stop or
 * releasePlayer. play prepares asynchronously, and onPrepared starts playback.
 * updateNotificationBar shows a playing notification (id 1) with Pause and Stop actions, or a
 * paused one (id 2) with Play and Stop actions, or cancels both. While playing, mUpdateRunnable
 * reposts itself on the main-thread Handler every 2 seconds to refresh the progress bar, gated by
 * mProcessNotify.
 */
package cz.solvivel.mystay.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.audio.PlayerBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	private MediaPlayer player;
	private final IBinder musicBind = new MusicBinder();
	/**
	 * True only after pause() has paused a playing track; it makes play() resume instead of
	 * reloading the URL, and it selects the paused notification.
	 */
	private boolean mPaused;
	private String mTitle;
	private String mUrl;
	/**
	 * The paused notification uses id 2, so both ids are cancelled whenever the playback state
	 * changes.
	 */
	private final int mNotifyId = 1;
	private NotificationManager mNotifyManager;
	/**
	 * Builders are created once and reused, so action buttons are added only when a builder is
	 * created; addAction on a reused builder would append duplicates.
	 */
	private NotificationCompat.Builder mBuilder;
	private NotificationCompat.Builder mBuilderPaused;
	private Intent mPauseIntent;
	private Intent mPlayIntent;
	private Intent mStopIntent;
	private PendingIntent mPiPause;
	private PendingIntent mPiPlay;
	private PendingIntent mPiStop;
	/**
	 * Set only while the playing notification is active; the refresh runnable stops rescheduling
	 * itself once this is false.
	 */
	private AtomicBoolean mProcessNotify;
	private Handler mHandler;
	
	public class MusicBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return musicBind;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Log.i("MusicService", "onRebind");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MusicService", "onCreate");
		player = new MediaPlayer();
		initMusicPlayer();
		mPaused = false;
		mHandler = new Handler(); 
		mProcessNotify = new AtomicBoolean(false);
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bar reflects the player's state at this point; a released or idle player cancels
		// both notifications.
		updateNotificationBar();
		Log.i("MusicService", "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MusicService", "onStartCommand: " + startId);
		// START_STICKY asks the system to recreate the service after it is killed, delivering a
		// null intent.
		return START_STICKY;
	}

	public void initMusicPlayer() {
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}
	
	public void setTitle(String pageTitle) {
		mTitle = pageTitle;
	}
	
	public void setUrl(String audioUrl) {
		mUrl = audioUrl;
	}
	
	public void updateNotificationBar() {
		updateNotificationBar(false);
	}
	
	public void updateNotificationBar(boolean forceChange) {
		
		boolean addButtons = false;
		boolean addPausedButtons = false;
		final int notifyPausedId = 2;
		
		if(player != null) {
			// forceChange cancels both notifications first, so the one posted below appears fresh.
			if(forceChange) {
				mNotifyManager.cancel(mNotifyId); 
				mNotifyManager.cancel(notifyPausedId); 
			}
			if(player.isPlaying()) {
				
				// On first use the builder is created, old notifications are cleared, and the
				// action buttons are flagged to be added once.
				if(mBuilder == null) {
					mBuilder = new NotificationCompat.Builder(this);
					mNotifyManager.cancel(mNotifyId); 	
					mNotifyManager.cancel(notifyPausedId); 
					addButtons = true;
				}
				if(TextUtils.isEmpty(mTitle)) {
					// The placeholder is stored in mTitle, so it stays until setTitle is called.
					mTitle = "Play...";
				}
				if(mPauseIntent == null) {
				    mPauseIntent = new Intent(this, PlayerBroadcastReceiver.class);
				    mPauseIntent.setAction("cz.solvivel.mystay.player.PAUSE");
				    // Pause and stop both use request code 0, but their actions differ, so they
				    // resolve to separate PendingIntents.
				    mPiPause = PendingIntent.getBroadcast(this, 0, mPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				if(mStopIntent == null) {
				    mStopIntent = new Intent(this, PlayerBroadcastReceiver.class);
				    mStopIntent.setAction("cz.solvivel.mystay.player.STOP");
				    mPiStop = PendingIntent.getBroadcast(this, 0, mStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				
				// The fallback of 0 out of 100 shows an empty bar if the player cannot report its
				// position or duration in its current state.
				int position = 0;
				int fullTime = 100;
				try {
					position = player.getCurrentPosition();
					fullTime = player.getDuration();
				} catch(Exception e) {
					e.printStackTrace();
				}
							
				String appName = getResources().getString(R.string.app_name);
				mBuilder.setContentTitle(appName)
		        .setContentText(mTitle)
				.setProgress(fullTime, position, false)
		        .setPriority(Notification.PRIORITY_MAX)
		        .setSmallIcon(R.drawable.ic_launcher);
				if(addButtons) {
					mBuilder.addAction(R.drawable.ic_stat_but_play, "Pause", mPiPause).addAction(R.drawable.ic_stat_but_close, "Stop", mPiStop);
				}
				
				// Issues the notification
				mNotifyManager.notify(mNotifyId, mBuilder.build());
				mProcessNotify.set(true);
				// Any pending refresh is dropped before one new refresh is scheduled 2 seconds
				// out, so repeated calls don't stack runnables.
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(mUpdateRunnable, 2000);
				
			} else if(mPaused) {
				
				if(mBuilderPaused == null) {
					mBuilderPaused = new NotificationCompat.Builder(this);
					mNotifyManager.cancel(mNotifyId); 	
					mNotifyManager.cancel(notifyPausedId); 
					addPausedButtons = true;
				}
				if(TextUtils.isEmpty(mTitle)) {
					mTitle = "Play...";
				}
				
				if(mPlayIntent == null) {
				    mPlayIntent = new Intent(this, PlayerBroadcastReceiver.class);
				    mPlayIntent.setAction("cz.solvivel.mystay.player.PLAY");
				    mPiPlay = PendingIntent.getBroadcast(this, 0, mPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				if(mStopIntent == null) {
				    mStopIntent = new Intent(this, PlayerBroadcastReceiver.class);
				    mStopIntent.setAction("cz.solvivel.mystay.player.STOP");
				    mPiStop = PendingIntent.getBroadcast(this, 0, mStopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				
				int position = 0;
				int fullTime = 100;
				try {
					position = player.getCurrentPosition();
					fullTime = player.getDuration();
				} catch(Exception e) {
					e.printStackTrace();
				}
											
				String appName = getResources().getString(R.string.app_name);
				mBuilderPaused.setContentTitle(appName)
		        .setContentText(mTitle)
				.setProgress(fullTime, position, false)
		        .setPriority(Notification.PRIORITY_MAX)
		        .setSmallIcon(R.drawable.ic_launcher);
				if(addPausedButtons) {
					mBuilderPaused.addAction(R.drawable.ic_stat_but_play, "Play", mPiPlay).addAction(R.drawable.ic_stat_but_close, "Stop", mPiStop);
				}
				
				mNotifyManager.notify(notifyPausedId, mBuilderPaused.build());
				// The paused state stops the periodic refresh, so the progress stays at the pause
				// position.
				mProcessNotify.set(false);
				mHandler.removeCallbacksAndMessages(null);
				
			} else {
				// Neither playing nor paused (stopped, completed or not yet prepared): both
				// notifications are removed and refreshing stops.
				mNotifyManager.cancel(mNotifyId); 
				mNotifyManager.cancel(notifyPausedId); 
				mProcessNotify.set(false);
				mHandler.removeCallbacksAndMessages(null);
			}
		} else {
			mNotifyManager.cancel(mNotifyId); 
			mNotifyManager.cancel(notifyPausedId); 
			mProcessNotify.set(false);
			mHandler.removeCallbacksAndMessages(null);
		}
		
	}

	public void play() {
		if(TextUtils.isEmpty(mUrl))
			return;
		// A released player is replaced by a new one.
		if (player == null) {
			player = new MediaPlayer();
			initMusicPlayer();
		}
		
		if (player != null) {
			// A playing track is stopped and reset, and the paused flag is cleared, so the URL
			// below is loaded from the start.
			if(player.isPlaying()) {
				player.stop();
				player.reset();
				mPaused = false;
			}
			// Resuming applies only after pause(); the player keeps its position and the bar is
			// rebuilt.
			if(mPaused) {
				mPaused = false;
				player.start();
				updateNotificationBar(true);
			} else {
				// reset returns the player to idle so setDataSource is allowed; prepareAsync
				// returns at once and playback begins in onPrepared. Errors such as a bad URL are
				// only logged.
				player.reset();
				try {
					player.setDataSource(mUrl);
					player.prepareAsync();
				} catch (Exception e) {
					Log.e("MusicService", "play", e);
				}				
			}

		}
	}
	
	public void stop() {
		if (player == null)
			return;
		// A stopped player must be prepared again, so the paused flag is cleared to send play()
		// down the reload path.
		mPaused = false;
		if(player.isPlaying()) {
			player.stop();
		}
		updateNotificationBar(true);
	}
	
	public void pause() {
		if (player == null)
			return;
		// Pausing a player that isn't playing changes nothing but still refreshes the bar.
		if(player.isPlaying()) {
			player.pause();
			mPaused = true;
		}
		updateNotificationBar(true);
	}
	
	public void releasePlayer() {
		if(player != null) {
			if(player.isPlaying()) {
				player.stop();
			}
			mPaused = false;
			// The bar is updated before release, while the player is still set but neither playing
			// nor paused, which cancels both notifications; the player is then nulled so play()
			// creates a new one.
			updateNotificationBar(true);
			player.release();
			player = null;
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Start playback
		if(player != null) {
			player.start();
			Log.i("MusicService", "player start");
			updateNotificationBar();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After a track ends, the player is neither playing nor paused, so this cancels the
		// notifications.
		updateNotificationBar();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes the MediaPlayer also call onCompletion after an error, which
		// clears the notifications.
		return false;
	}

	// Periodically refreshes the progress in the playing notification
	public Runnable mUpdateRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Reschedules itself only while the flag is set and the player is still playing;
			// otherwise the chain ends until updateNotificationBar starts it again.
			if(mProcessNotify.get()) {
				try {
					if(player != null) {
						if(player.isPlaying()) {
							int position = player.getCurrentPosition();
							int fullTime = player.getDuration();
							mBuilder.setProgress(fullTime, position, false);
							mNotifyManager.notify(mNotifyId, mBuilder.build());
							mHandler.postDelayed(mUpdateRunnable, 2000);
						}
					}
				} catch(Exception e) {
					Log.e("MusicService", "mUpdateRunnable: ", e);
				}
			}
		}
	};
	

}
