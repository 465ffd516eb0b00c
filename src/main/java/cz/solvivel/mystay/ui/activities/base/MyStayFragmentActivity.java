/*
 * Base class for the app's screens, sharing setup and helpers across subclasses. onCreate restores
 * the slide-animation flags, from saved state or else from the intent, and applies the stored
 * language to the resources; finish uses those flags to pick the exit animation. Between onResume
 * and onPause a receiver forwards the update service's broadcasts to onReceiveBroadcast, which
 * subclasses override. The remaining methods do template-aware resource lookups, null-tolerant
 * view work and animated activity launches. They also schedule repeating updates and run a version
 * check, whose flags saveVersionFlags stores in the config database for openUpdateAlert to read
 * later.
 */
package cz.solvivel.mystay.ui.activities.base;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.service.MyStayAlarmReceiver;
import cz.solvivel.mystay.service.UpdateResultInterface;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.update.UpdateThread;
import cz.solvivel.mystay.update.model.VersionCheckResponse;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.io.Serializable;
import java.util.Locale;

public abstract class MyStayFragmentActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = MyStayFragmentActivity.class.getName();

	public static final String ARG_CONTENT = "content";
	public static final String ARG_MENU_PAGE = "menu_page";
	public static final String ARG_CHILD_PAGE = "child_page";
	public static final String ARG_CLIENT_ZONE = "client_zone";
	
	public static final String FINISH_ACTIVITY = "FINISH";
	
	public static final String SLIDE_LEFT = "slideLeft";
	public static final String SLIDE_NO_EFFECT = "noEffect";
	
	/**
	 * Exit-animation flags read by finish; both are written to the saved state so a recreated
	 * activity animates the same way.
	 */
	private boolean mSlideLeft;
	private boolean mNoEffect;
	
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w(TAG, "onCreate(): " + this.getClass().getSimpleName());
		super.onCreate(savedInstanceState);
		
		mSlideLeft = false;
		mNoEffect = false;
		// Saved state wins over the intent, but only when it holds SLIDE_LEFT; a key missing from
		// either source leaves the false default.
		if (savedInstanceState != null && savedInstanceState.containsKey(SLIDE_LEFT)) {
			// obnoveni stavu z Bundle
			mSlideLeft = savedInstanceState.getBoolean(SLIDE_LEFT);
			mNoEffect = savedInstanceState.getBoolean(SLIDE_NO_EFFECT);
		} else {
			// nebo obnoveni z intentu
			Intent in = getIntent();
			if (in != null && in.getExtras() != null) {
				if (in.getExtras().containsKey(SLIDE_LEFT)) {
					mSlideLeft = in.getExtras().getBoolean(SLIDE_LEFT);
				}
				if (in.getExtras().containsKey(SLIDE_NO_EFFECT)) {
					mNoEffect = in.getExtras().getBoolean(SLIDE_NO_EFFECT);
				}
			}
		}

		Resources res = getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    Configuration conf = res.getConfiguration();
	    // When a language is stored, the shared resource configuration is switched to that locale
	    // before the subclass inflates its layout; with none, the system locale stays.
	    String lng = DataSource.getLng();
	    if (lng != null) {	    
	    	conf.locale = new Locale(lng);
	    	res.updateConfiguration(conf, dm);
	    }		

	}

    /**
     * Asks UpdateService2 to load one item by id, with the skip_css extra set; results come back
     * as broadcasts to updateResultReceiver while an activity is resumed.
     */
    public void startLoadById(int pageId, UpdateService2.RequestType requestType) {
		
        Log.w(TAG, "*** Start load *** " + pageId);
		
		Intent intent = new Intent(this, UpdateService2.class);
		intent.putExtra("cz.solvivel.mystay.request_type", requestType);
		intent.putExtra("cz.solvivel.mystay.item_id", pageId);
		intent.putExtra("cz.solvivel.mystay.skip_css", true);
		startService(intent);
	
    }	
	
	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		// The receiver is registered on every resume and removed in onPause, so service broadcasts
		// reach onReceiveBroadcast only while this activity is in the foreground.
		Log.w(TAG, "onResume(): " + this.getClass().getSimpleName());
		super.onResume();
		
	    // Register to receive messages.
	    registerReceiver(updateResultReceiver, new IntentFilter("cz.solvivel.mystay.service.receiver"));		
		
		// Tints the background of the left top-bar icon with the theme icon colour, when the
		// layout has that icon.
		ImageView iv = (ImageView) findViewById(R.id.iconLeft);
		if (iv != null) {
			int color1 = getResources().getColor(R.color.mystay_topbar_icon);
	    	iv.getBackground().setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
	    	iv.invalidate();
		}

		
		
	}
	
	/**
	 * Flags are written only when a newer version exists, so a check that finds none leaves
	 * earlier stored flags as they were.
	 */
	protected void saveVersionFlags(VersionCheckResponse versionCheckResponse) {
		
		boolean updateAvailable = versionCheckResponse.isNewVersionAvailable();
		
		if (updateAvailable) {
			
			boolean isMandatory = versionCheckResponse.isNewVersionMandatory();

			DatabaseHelper dbHelper = DatabaseManager.getHelper();
			dbHelper.setConfigValueI("update_available", 1, null);
			dbHelper.setConfigValueI("update_mandatory", isMandatory ? 1 : 0, null);

		}
		
		
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		Log.w(TAG, "onPause(): " + this.getClass().getSimpleName());
		super.onPause();
		
    	// Unregistering a receiver that is not registered throws IllegalArgumentException; it is
    	// logged and ignored.
    	try {  
    		unregisterReceiver(updateResultReceiver);  
    	} catch (IllegalArgumentException e) {  
    		// pokud timto doslo k erroru, tak receiver byl uz v tento okamzik unregistrovan
    		Log.e(TAG, "Error unregistering receiver", e);
    	}
	
	}

	/** {@inheritDoc} */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// nastaveni hodnot
		outState.putBoolean(SLIDE_LEFT, mSlideLeft);
		outState.putBoolean(SLIDE_NO_EFFECT, mNoEffect);
		
		
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
    public void finish() {
        // The exit animation is set after super.finish. No-effect wins over slide-left, and the
        // default slides this screen out to the right.
        super.finish();
        
        // nastaveni animaci pro vraceni se zpatky
        if (mNoEffect) {
        	overridePendingTransition(0, 0);
        } else if (mSlideLeft) {
        	overridePendingTransition(R.anim.slide_none, R.anim.slide_right_2nd);
        } else {
        	overridePendingTransition(R.anim.slide_right, R.anim.slide_right_2nd);
        }
    }	
	
	
	/**
	 * Pro odchytnuti zpravy od update service
	 */
	protected BroadcastReceiver updateResultReceiver = new BroadcastReceiver() {
		// Forwards every broadcast to onReceiveBroadcast so subclasses handle service results
		// without their own receiver.
		@Override
		public void onReceive(Context context, Intent intent) {

			onReceiveBroadcast(intent);
		}
	};
	
	/**
	 * Returns null here, which makes each setBg method do nothing; a subclass returns its
	 * background view to enable them.
	 */
	public ImageView getBgImageView() {
		return null;
	}

	public void setBgDrawable(int id) {
		ImageView mBG = getBgImageView();
		if (mBG != null) {
			mBG.setImageResource(id);
		}
	}

	public void setBg() {
		ImageView mBG = getBgImageView();
		if (mBG != null) {
			mBG.setImageResource(R.drawable.bg1);
		}
	}

	/**
	 * A null url leaves the current background; otherwise the image is loaded into the view
	 * through WebUtils.
	 */
	public void setBg(String url) {
		if (url != null) {
			ImageView mBG = getBgImageView();
			if (mBG != null) {
				WebUtils.getInstance().loadImg(mBG, null, url, null);
			}
		}
	}

	protected void setButtonText(int viewId, String text) {

		View button = findViewById(viewId);
		
		if (button != null && button instanceof Button) {
			final Button b = (Button)button;
			b.setText(text);
		
		}
	
	}
	
	/*
	 *  Vyber layoutu na zaklade nastaveneho templatu
	 */
	public static int getTemplateLayoutId(Context context, String baseName, int defaultLayout) {
	
		// Builds the name from the base name and the current template, e.g. "activity_web_fs" with
		// template "dark" gives "activity_web_fs_dark". getIdentifier returns 0 when no such
		// layout exists, and then, or with a null context, the default layout is used.
		String template = DataSource.getTemplate();
		String layoutName = baseName + "_" + template;
		int layoutID = -1;
		if (context != null) {
			layoutID = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
			if (layoutID <= 0) {
				Log.w(TAG, "Layout with name " + layoutName + " not found");
				layoutID = defaultLayout;
			}
		} else {
			layoutID = defaultLayout;
		}

		return layoutID;
	}

	/*
	 *  Vyber drawable na zaklade nastaveneho templatu
	 */	
	public static int getTemplateDrawableId(Context context, String baseName, int defaultDrawable) {
		
		String template = DataSource.getTemplate();
		String drawableName = baseName + "_" + template;
		// Same lookup as for layouts, but in the drawable type; context must be non-null here.
		int drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
		if ( drawableId <=0 ) {
			Log.w(TAG, "Drawable with name " + drawableName + " not found");
			drawableId = defaultDrawable;
		}
		

		return drawableId;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(final View v) {
		// Clicked button
		Log.d(TAG, "onClick");
	}	
	
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
		// Focus is captured before the event is dispatched, so the keyboard logic runs only when
		// an EditText was focused at the moment of the touch.
		View v = getCurrentFocus();  
        boolean ret = false;  
        
        if (ev != null) {
        	ret = super.dispatchTouchEvent(ev);  
        
	    		if (v instanceof EditText) {
	
	    		View w = getCurrentFocus();  
	    		int scrcoords[] = new int[2];
	    		if (w != null) {
		    		w.getLocationOnScreen(scrcoords);  
		    		// Turns screen coordinates into the focused view's parent coordinates: with
		    		// the view at screen x 100 and left 20, a raw x of 50 gives 50 + 20 - 100 =
		    		// -30, left of the view.
		    		float x = ev.getRawX() + w.getLeft() - scrcoords[0];  
		    		float y = ev.getRawY() + w.getTop() - scrcoords[1];  

	    			// Only a finger lifted outside the focused view's bounds hides the soft
	    			// keyboard; touches inside keep it open.
	    			if (ev.getAction() == MotionEvent.ACTION_UP  
	                && (x < w.getLeft() || x >= w.getRight()  
	                || y < w.getTop() || y > w.getBottom()) ) {   

	    				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	    				View v2 = getWindow().getCurrentFocus();
	    				if (v2 != null) {
	    					imm.hideSoftInputFromWindow(v2.getWindowToken(), 0);
	    				}
	    			}
	    		}
	        }
        }
        	
        return ret;
	}	
	

	public void startActivity(Class<?> clazz, Bundle b) {
		
		Intent i = new Intent(this, clazz);
		
		if (b != null)
			i.putExtras(b);

		// Request code 3000 lets the started screen's result reach onActivityResult, which is how
		// FINISH_ACTIVITY results travel back. The slide-left animation must follow the start call
		// to take effect.
		startActivityForResult(i, 3000);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_left_2nd);
		
	}

	public void startActivity(Class<?> clazz) {
		Intent i = new Intent(this, clazz);
		startActivityForResult(i, 3000);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_left_2nd);
	}

	/**
	 * Same launch with a caller-chosen request code; a null bundle starts the activity without
	 * extras.
	 */
	public void startActivityForResult(Class<?> clazz, int code, Bundle b) {
		Intent i = new Intent(this, clazz);
		if (b != null)
			i.putExtras(b);

		startActivityForResult(i, code);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_left_2nd);
	}
	
	public void startActivityForResult(Class<?> clazz, int code) {
		Intent i = new Intent(this, clazz);

		startActivityForResult(i, code);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_left_2nd);
	}

	
	
	/**
	 * Applies FontUtils to the window's root view; call it after setContentView so the inflated
	 * views exist.
	 */
	public void styleFont() {
		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		if (root != null) {
			FontUtils.changeFont(this, root, 0);
		}
			
	}

	// set view visibility by id
	public void setVisibility(int id, boolean isVisible) {
		View v = findViewById(id);
		if (v != null) {
			if (isVisible) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	// set view visibility directly
	public void setVisibility(View v, boolean isVisible) {
		if (v != null) {
			if (isVisible) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Values other than VISIBLE, INVISIBLE and GONE are ignored and leave the view unchanged; the
	 * boolean overloads can only show a view or remove it fully.
	 */
	public void setVisibility(View v, int visibility) {
		if (v != null) {
			if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE)
			v.setVisibility(visibility);
		}
	}
	
    // set view visibility by id
    public void setVisibility(int id, int visibility) {
            View v = findViewById(id);
            if (v != null) {
            	if (visibility == View.VISIBLE || visibility == View.INVISIBLE || visibility == View.GONE) {
            		v.setVisibility(visibility);
            	}
            }
    }


	// get textview by id
	public TextView getTextView(int id) {
		return (TextView)findViewById(id);
	}
	
	// get edittext by id
	public EditText getEditText(int id) {
		return (EditText)findViewById(id);
	}
	
	// -----------------------------------------------------------------
	
	// set text to textview
	public void setTextView(int id, String text) {
		TextView tv = getTextView(id);
		if (tv != null) {
			if (text != null) {
				// Removes the two-character sequence backslash-n, not real line breaks: a text of
				// a, backslash, n, b becomes "ab". A null text leaves the view untouched.
				if (text.contains("\\n")) {
					text = text.replace("\\n", "");
				}
				tv.setText(text);
			}
		}
	}

	// set text to textview
	public void setTextView(int id, int textId) {
		TextView tv = getTextView(id);
		// The string resource is resolved before the null check, so an unknown textId throws even
		// when the view is missing.
		String text = getResources().getString(textId);
		if (tv != null) {
			if (text.contains("\\n")) {
				text = text.replace("\\n", "");
			}		
			tv.setText(text);
		}
	}

	
	public void setTag(int id, Object tag) {
		View tv = findViewById(id);
		if (tv != null) {
			tv.setTag(tag);
		}
	}
	
	
	public Object getTag(int id) {
		View tv = findViewById(id);
		return (tv != null) ? tv.getTag() : null;
	}

	/**
	 * Returns the found view, or null when the id is absent; with a null listener the view is left
	 * as it is but still returned.
	 */
	public View setOnClick(int id, View.OnClickListener listener) {
		View tmp = findViewById(id);
		if (tmp != null && listener != null) {
			setOnClick(tmp, listener);
		}
		return tmp;
	}

	/**
	 * Marks the view clickable as well as attaching the listener, so views that are not clickable
	 * by default react to taps.
	 */
	public View setOnClick(View view, View.OnClickListener listener) {
		if (view != null && listener != null) {
			view.setClickable(true);
			view.setOnClickListener(listener);
		}
		return view;
	}

	
	protected boolean setColorFilter(int imgViewId, int colorId) {

		boolean ret = false;
		
		ImageView imageView = (ImageView) findViewById(imgViewId);
		final int color = getResources().getColor(colorId);
		
		// Returns false, leaving the drawable untinted, when the view is missing or the colour
		// resolves to 0 (fully transparent).
		if (imageView != null && color != 0) {
		
			imageView.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			imageView.invalidate();		
			
			ret = true;
		}
		
		return ret;
	}


	public void scheduleUpdate(UpdateService2.RequestType requestType) {


		// The first run comes 5 seconds from now, or 0.5 seconds for RELOAD_CURRENT_LANG. The
		// repeat interval is stored in seconds, so 3600 becomes 3,600,000 ms.
		long plannedUpdateDelay = 5 * 1000; //5s
		if (requestType != null && requestType == UpdateService2.RequestType.RELOAD_CURRENT_LANG) {
			plannedUpdateDelay = 500; //0.5s			
		}

		Intent intentForAlarm = new Intent(this, MyStayAlarmReceiver.class);
		intentForAlarm.putExtra("cz.solvivel.mystay.request_type", requestType);

		// FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0, so a
		// new call replaces the alarm set by a previous one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentForAlarm, PendingIntent.FLAG_CANCEL_CURRENT);

		//update interval v sekundach
		int updateInterval = DataSource.getUpdateInterval();

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device for the broadcast to MyStayAlarmReceiver; inexact repeating
		// lets the system shift each delivery.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + plannedUpdateDelay, updateInterval * 1000, pendingIntent);

	}
	
	public void performVersionCheck(long versionCode) {

		try {

			Log.i(TAG, "Version check");

			// When offline, nothing is started and only a log line is written.
			if (OSUtils.isOnline(this)) {
			
		        // Construct our Intent specifying the Service
		        Intent intent = new Intent(this, UpdateService2.class);
		        intent.putExtra("cz.solvivel.mystay.request_type", UpdateService2.RequestType.VERSION_CHECK);   
		        intent.putExtra("version_code", versionCode);

		        // The intent is passed straight to an UpdateThread instead of being started as a
		        // service. Its callback stores the version flags only when the response is a
		        // VersionCheckResponse.
		        UpdateThread t = new UpdateThread(new UpdateResultInterface() {
		
					@Override
					public void sendResultBroadcast(boolean success, UpdateService2.RequestType requestType, Serializable response) {

						Log.i(TAG, "version check response received");

						if (response instanceof VersionCheckResponse ) {
							VersionCheckResponse r = (VersionCheckResponse) response;
							saveVersionFlags(r);
						}
						
					}
					
				}, getApplicationContext(), intent);

		        t.start();
		        
			} else {
				Log.i(TAG, "device is offline");
			}
		
		} catch ( Exception e) {
			e.printStackTrace();
		}

		
	}	
	
	public void onReceiveBroadcast(Intent intent) {
		Log.d(TAG, "onReceiveBroadcast(): " + intent.getAction());
	}

	protected void openUpdateAlert() {
		final DatabaseHelper dbHelper = DatabaseManager.getHelper();

		// -1 is the default for an unset key, so a missing flag counts as no update.
		int updateAvailable = dbHelper.getConfigValueI("update_available", -1, null);
		if (updateAvailable == 1) {
		
			int isMandatory = dbHelper.getConfigValueI("update_mandatory", -1, null);
		
			// The mandatory flag picks both the message and the negative button caption: exit for
			// a mandatory update, cancel otherwise.
			String alertMsg = (isMandatory == 1) ? getResources().getString(R.string.new_version_mandatory) : getResources().getString(R.string.new_version_optional);
			String alertTitle = getResources().getString(R.string.new_version_title);
			String negativeButtonCaption = (isMandatory == 1) ? getResources().getString(R.string.new_version_exit) : getResources().getString(R.string.new_version_cancel);
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(alertTitle);
			final boolean mandatoryFlag = (isMandatory == 1);
			// setCancelable(false) means the dialog closes only through its two buttons.
			alertDialogBuilder.setMessage(alertMsg).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.new_version_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object

							// Tries the store app first and falls back to the store web page when
							// no activity handles that scheme; the finally block clears both flags
							// either way.
							try {
				  		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
							} catch (ActivityNotFoundException e) {
								Log.e(TAG, "Activity not found", e);
						    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
							} finally {
								dbHelper.setConfigValueI("update_available", 0, null);
								dbHelper.setConfigValueI("update_mandatory", 0, null);
							}
							
							// Close dialog
							dialog.cancel();
							
							// The whole process then ends, leaving the user in the store.
							System.exit(0);


						}
					}).setNegativeButton(negativeButtonCaption, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							// Declining a mandatory update goes to the home screen and ends the
							// process without clearing the flags, so the alert returns the next
							// time openUpdateAlert runs. Declining an optional update clears the
							// flags and only closes the dialog.
							if (mandatoryFlag) {
								
								Intent homeIntent = new Intent(Intent.ACTION_MAIN);
								homeIntent.addCategory(Intent.CATEGORY_HOME);
								homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(homeIntent);
								
								System.exit(0);

							} else {
								
								dbHelper.setConfigValueI("update_available", 0, null);
								dbHelper.setConfigValueI("update_mandatory", 0, null);
					
								dialog.cancel();

							}
						}
					});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
	
		}
		
	}



}
