/*
 * Shows a splash screen, prepares data and language, then opens the main activity and closes
 * itself. A subclass passes its main activity class to create() while being created and calls
 * resume() while resuming. create() may import bundled default data and applies the stored
 * language before the layout is inflated. resume() posts a timeout and asks for an update. The
 * timeout runnable or an update broadcast for the current language then calls hideSplash(), and
 * the handler and runnable are static, so every splash instance shares them.
 */
package cz.solvivel.mystay;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.db.ImportExport;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.ContextUtils;
import cz.solvivel.mystay.utils.GCMAux;
import cz.solvivel.mystay.utils.OnDialogResponse;

import java.util.Locale;

public abstract class MyStaySplashActivity extends MyStayFragmentActivity implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "MyStaySplashActivity";

	/**
	 * Maximalni doba zobrazeni splash obrazovky.
	 */
	protected static final int MAX_SPLASH_DURATION = 4000;

	/**
	 * Handler, ktery po uplynuti timeoutu skryje splash obrazovku.
	 */
	protected static Handler handler;
	/**
	 * The pending timeout task; resume() replaces it, and onReceiveBroadcast() removes it so
	 * hideSplash() is not reached a second time by the timeout.
	 */
	protected static Runnable runnable;

	/**
	 * Set by create() when importing default data fails; resume() then asks for
	 * RELOAD_CURRENT_LANG instead of UPDATE_CURRENT_LANG.
	 */
	protected boolean triggerReload;
	protected ProgressBar mProgressBar;

	/**
	 * Pri stisknuti tlacita back-button se tato promenna nastavi na hodnotu true a omezi se nasledny beh aplikace.
	 */
	protected boolean mIsBackButtonPressed;

	/**
	 * Activity that hideSplash() opens; stored by create() so both the timeout and the broadcast
	 * path can reach it.
	 */
	private Class<? extends MyStayMainOldActivity> mainActivityClass;


	/**
	 * Empty: the listener interface is met, but media completion does not end the splash.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onReceiveBroadcast(Intent intent) {
		super.onReceiveBroadcast(intent);

		Log.d(TAG, "onReceiveBroadcast(): " + intent.getAction());

		UpdateService2.RequestType rt = (UpdateService2.RequestType) intent.
			getSerializableExtra("cz.solvivel.mystay.request_type");

		// Only a finished update or reload of the current language ends the splash early; other
		// request types leave the timeout running.
		if (rt == UpdateService2.RequestType.UPDATE_CURRENT_LANG ||
			rt == UpdateService2.RequestType.RELOAD_CURRENT_LANG) {

			if (handler != null && runnable != null)
				handler.removeCallbacks(runnable);

			Log.d(TAG, "hiding splash after onReceiveBroadcast");
			hideSplash(mainActivityClass);
		}
	}

	/**
	 * Does not call super, so back does not close the splash at once; it only stops hideSplash()
	 * from starting the main activity, and the splash still finishes when the timeout or update
	 * ends it.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		mIsBackButtonPressed = true;
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
	}


	protected void create(Class<? extends MyStayMainOldActivity> mainActivityClass) {

		Log.d(TAG, "create()");

		this.mainActivityClass = mainActivityClass;

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		String lng = DataSource.getLng();

		// Default data is imported only when the database holds no pages and DataSource allows it;
		// the import result only decides triggerReload.
		if (DatabaseManager.getHelper().loadPageCount() <= 0 && DataSource.shouldImportDefaultData()) {

			String hotelId = DataSource.getHotel();
			ImportExport importExport = new ImportExport(getApplicationContext());
			boolean res = importExport.importDatabase(getResources(), hotelId, DatabaseManager.getDatabase().getPath());
			if (!res)
				triggerReload = true;
		}

		// The locale is applied before setContentView() so the inflated layout takes its strings
		// in the stored language; a null language keeps the current locale.
		if (lng != null) {
			Configuration config = getBaseContext().getResources().getConfiguration();
			Locale locale = new Locale(lng);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		int layoutID = getTemplateLayoutId(this, "activity_splash", R.layout.activity_splash);
		setContentView(layoutID);

		// resume() posts to this handler, so create() must run before resume(). A re-created splash keeps
		// the handler, so its resume() removes the timeout an earlier instance posted.
		if (handler == null)
			handler = new Handler();
		mProgressBar = (ProgressBar) findViewById(R.id.splash_progress);
	}

	protected void resume() {

		Log.d(TAG, "resume()");

		// If writing SHOW_NEXT fails, an error dialog is shown and the method returns before any
		// timeout or update is posted, so the splash stays until the dialog's response calls
		// finish().
		try {
			DatabaseManager.getHelper().setConfigValueI("SHOW_NEXT", 1);
		} catch (Exception e) {
			Log.e(TAG, "resume", e);
			ContextUtils.showMsgDialogResponse(MyStaySplashActivity.this, e.getMessage(),
				getResources().getString(R.string.error_title), 100, new OnDialogResponse() {
					@Override public boolean OnResponse(int id, int dialog) {
						finish();
						return false;
					}
				});
			return;
		}

		if (mProgressBar != null)
			mProgressBar.setIndeterminate(true);

		// A timeout posted by an earlier resume() is removed so at most one is pending; resuming
		// twice still gives one hideSplash() 4000 ms after the last resume.
		if (handler != null && runnable != null) {
			Log.d(TAG, "removing handler callbacks");
			handler.removeCallbacks(runnable);
		}

		runnable = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "hiding splash after timeout");
				hideSplash(mainActivityClass);
			}
		};

		handler.postDelayed(runnable, MAX_SPLASH_DURATION);

		long version = GCMAux.getAppVersion(this);
		performVersionCheck(version);

		UpdateService2.RequestType rt = triggerReload ?
				UpdateService2.RequestType.RELOAD_CURRENT_LANG : UpdateService2.RequestType.UPDATE_CURRENT_LANG;

		scheduleUpdate(rt);
	}

	/**
	 * Starts the given activity with a slide animation unless back was pressed, then finishes the
	 * splash in both cases.
	 */
	protected void hideSplash(Class<? extends MyStayMainOldActivity> mainActivityClass) {

		Log.d(TAG, "hiding splash");

		if (!mIsBackButtonPressed) {
			Intent intent = new Intent(this, mainActivityClass);
			Log.d(TAG, "hideSplash(): starting main activity");
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}

		finish();
	}
}
