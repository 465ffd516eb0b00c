/*
 * Abstract base for the home screen: its concrete subclass supplies getGcmIntent and calls the
 * init methods. onCreate registers for push messages, takes a notification id from the launch
 * intent and fills the shared list of six front-button ids. A subclass must run initMetadata,
 * which sets dbHelper, before initViews, initMainButtons, initFlipper or onResume, because all of
 * these read configuration through dbHelper. Clicks on the fixed buttons, the six page buttons and
 * the ticker views all come to onClick, which picks a target screen from stored configuration and
 * the view's tag. Update-service broadcasts hide the progress bar and, after a successful update,
 * restart this activity so it is rebuilt from the new data.
 */
package cz.solvivel.mystay;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.j256.ormlite.dao.Dao;

import cz.solvivel.mystay.audio.AudioPlayerHelper;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.interfaces.HotelResourcesInterface;
import cz.solvivel.mystay.interfaces.WebImageCallback;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataUrl;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.PushNotification;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.DetailHtmlActivity;
import cz.solvivel.mystay.ui.activities.HelpActivity;
import cz.solvivel.mystay.ui.activities.ListActivity;
import cz.solvivel.mystay.ui.activities.SettingsActivity;
import cz.solvivel.mystay.ui.activities.SingleActivity;
import cz.solvivel.mystay.ui.activities.SlideshowActivity;
import cz.solvivel.mystay.ui.activities.SubPageActivity;
import cz.solvivel.mystay.ui.activities.WebFullscreenActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.activities.dev.DeveloperOptionsActivity;
import cz.solvivel.mystay.ui.activities.map.MapDetailActivityEx;
import cz.solvivel.mystay.ui.fragments.FragmentAppInfo;
import cz.solvivel.mystay.ui.fragments.base.MyStayFragment;
import cz.solvivel.mystay.utils.BitmapUtils;
import cz.solvivel.mystay.utils.GCMAux;
import cz.solvivel.mystay.utils.MyStayUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class MyStayMainOldActivity extends MyStayFragmentActivity {
	
	private static final String TAG = "MyStayMainOldActivity";
	
	/**
	 * Holds the most recently created instance. Each onCreate overwrites it, and getInstance
	 * returns it.
	 */
	private static MyStayMainOldActivity activity;

	/**
	 * Static, so all instances share it. Its order is the order in which initMainButtons fills
	 * buttons with main pages, and that position also picks the default icon in getDefaultIcon.
	 */
	protected static List<Integer> front_button = new ArrayList<Integer>();
	
	public boolean mInitialized;
	protected ViewFlipper mFlipper;	
	protected AudioPlayerHelper mAudio;

	/**
	 * A value of -1 or 0 means there is nothing to show. A positive value comes from the launch
	 * intent or the stored "notification" config, and openNotifyScreen acts only when the value is
	 * above zero.
	 */
	protected int notificationId = -1;

	public boolean runApp = false;

	// tickers
	private static final int FLIPVIEW_ID = 88889;

	protected int bookNowId;

	protected DatabaseHelper dbHelper;


	/**
	 * Intent extra key that carries the id of the push notification to open.
	 */
	public static final String NOTIFICATION_ID = "front_page_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so getInstance already returns this activity while the
		// superclass is still creating it.
		activity = this;
		super.onCreate(savedInstanceState);
		GCMAux.sendRegistration(this);

		// Runs before onResume, so an id from the intent takes priority over the stored config
		// value.
		extractBundle();

		// the list is static, so it must not grow again when the activity is recreated
		if (!front_button.contains(R.id.include_btn1)) {
			front_button.addAll(Arrays.asList(R.id.include_btn1, R.id.include_btn2, R.id.include_btn3,
					R.id.include_btn4, R.id.include_btn5, R.id.include_btn6));
		}
		if(DataSource.isShowUpdateAlert()){
			openUpdateAlert();
		}
		
	}		

	@Override
	protected void onResume() {
		super.onResume();

        // Falls back to the persisted id only when the intent gave none. This needs dbHelper to be
        // set by now.
        if (notificationId <= 0) {
            notificationId = dbHelper.getConfigValueI("notification", -1);
        }

		// The progress bar follows the static flag on UpdateService2, so it stays visible while an
		// update started earlier is still running.
		setVisibility(R.id.updateProgressBar, UpdateService2.actionInProgress);
		// mAudio stays null until initViews runs, so the player starts only after the views exist.
		if (mAudio != null) {
			mAudio.startAudioPlayer();
		}
		AppEventsLogger.activateApp(this);
        MyStayTracker.trackScreen(this, "Home");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Destroy audio player
		try {
            // Releases the shared player first and then unbinds. Any exception is logged so that
            // destruction can still finish.
            if (mAudio != null) {
                AudioPlayerHelper.releasePlayer();
                mAudio.unbindService();
            }
        } catch (Exception e) {
			Log.e(TAG, "Destroy audio player", e);
		}
	}

	public static MyStayMainOldActivity getInstance() {
		return activity;
	}
	
	/**
	 * If the package lookup fails, a toast shows the message and the activity finishes, and
	 * dbHelper is left unset.
	 */
	protected void initMetadata(HotelResourcesInterface hotelResources) {		
		try {
			DataSource.initMetadata(this, hotelResources);
			dbHelper  = DatabaseManager.getHelper();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
		
	}

	protected void extractBundle() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if ((bundle != null) && bundle.containsKey(NOTIFICATION_ID)) {
			notificationId = bundle.getInt(NOTIFICATION_ID, -1);
		}
	}
	
	protected void initViews() {
		// Asks for the template layout named "activity_main", passing the old main layout as the
		// fallback id.
		int layoutID = getTemplateLayoutId(this, "activity_main", R.layout.activity_main_old);
		
		setContentView(layoutID);		
		setOnClick(R.id.btn_hotel, this);
		setOnClick(R.id.btn_info, this);
		setOnClick(R.id.btn_setup, this);
		setOnClick(R.id.btn_book_now, this);
		setOnClick(R.id.btn_client_zone, this);
		// The client-zone button gets the click listener but starts hidden.
		setVisibility(R.id.btn_client_zone, false);
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		
	    // Set in/out flipping animations
	    mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	    mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
	    
	    // The book-now label is the title of the page whose id is stored under "web_page" for the
	    // current language. It goes into a child TextView when the button is a RelativeLayout, or
	    // onto the Button directly.
	    View mBookNow = findViewById(R.id.btn_book_now);
	    if (mBookNow != null) {
			bookNowId  = dbHelper.getConfigValueI("web_page", -1, DataSource.getLng());
			MenuPage mp = dbHelper.loadPageById(bookNowId);		
	    	if (mp != null) {
				String bookNowText = mp.getTitle();		
				if (!TextUtils.isEmpty(bookNowText)) {
					if (mBookNow instanceof RelativeLayout) {
						setTextView(R.id.book_now_text, bookNowText);	    		
					} else if (mBookNow instanceof Button) {
						((Button)mBookNow).setText(bookNowText);	
					}
				}
	    	} 
	    }
		
		runApp = true;
		// additional startup
		mInitialized = false;

		// Start audio player
		mAudio = new AudioPlayerHelper(this);

		styleFont(); 
	}
	
	/**
	 * The slideshow shows at most once for each time SHOW_NEXT is set. For example, with
	 * SHOW_NEXT=1, SHOW_SLIDESHOW unset (default 1) and slideshow_page=5, the flag is reset to 0
	 * and SlideshowActivity opens. A second call then reads 0 and does nothing.
	 */
	public void openSlideshow() {
		// is first launch ?
		int showNext = dbHelper.getConfigValueI("SHOW_NEXT", 0);
		if (showNext != 0) {
			// reset, other launches suppress slideshow
			dbHelper.setConfigValueI("SHOW_NEXT", 0);		
			// show slideshow
			int showSlide = dbHelper.getConfigValueI("SHOW_SLIDESHOW", 1);
			int slideId = dbHelper.getConfigValueI("slideshow_page", -1);
			if (showSlide == 1 && slideId != -1) {
				Intent intent = new Intent(this, SlideshowActivity.class);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.debug, menu);
	    return true;	    
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.debug_menu) {
        	startActivity(DeveloperOptionsActivity.class);
        	return true;
        } 
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onClick(View v) {
		// This default intent is used only when no branch below returns: a front button, a
		// book-now click that falls back to the view tag, or a book-now click where nothing else
		// matched.
		Intent intent = new Intent(this, SingleActivity.class);
		int viewId = v.getId();

		if (viewId == R.id.btn_book_now) {
			
			// The book-now page id is looked up in this order: language-specific "web_page", then
			// "booknow_page", then the page id stored in the button's tag.
			bookNowId  = dbHelper.getConfigValueI("web_page", -1, DataSource.getLng());
			
			if (bookNowId == -1)  bookNowId  = dbHelper.getConfigValueI("booknow_page", -1);

			if (bookNowId == -1) {
				Integer parPage = (Integer)v.getTag();
				if (parPage != null) {
					intent.putExtra("page", parPage);
					startActivity(intent);
					return;
				}
			}
			// load Content list from booknow_page
			List<Content> list = dbHelper.loadContentListByParent(bookNowId);
			
			if (list != null && list.size() > 0) {
				// test type url
				Content cont = list.get(0);
				// Only the first content item decides the route. If it is a URL item, its first
				// extra data is read as an ExtraDataUrl and opened full screen.
				if (cont != null && cont.getContentType() == Content.ContentType.Url) {

					List<ExtraData> edList = cont.getExtraData();
					if (edList != null && edList.size() > 0) {
														MyStayTracker.trackScreen(this,cont.getTitle());
                        ExtraDataUrl edUrl = (ExtraDataUrl)edList.get(0);
						
						Intent intentUrl = new Intent(this, WebFullscreenActivity.class);
						intentUrl.putExtra("url", edUrl.url);
						intentUrl.putExtra("client_zone", false);
						startActivityForResult(intentUrl, 3000);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						return;
					}
				} else if (cont != null) {	
					
					// For other content, the page's fragment carries the activity class name in
					// its "class_type" argument, and that class is loaded by reflection. Once the
					// page exists, the method returns whether or not the launch worked.
					MenuPage mp = dbHelper.loadPageById(bookNowId);
					if (mp != null) {
						try {
							MyStayFragment fragment = MyStayUtils.selectFragment(mp);
							if (fragment != null) {
								Class<? extends MyStayFragmentActivity> cls;
								try {
                                    String className = fragment.getArguments().getString("class_type");
									if (className != null) {
								cls = (Class<? extends MyStayFragmentActivity>) Class.forName(className);
								Intent bookNowIntent = new Intent(this, cls);
															MyStayTracker.trackScreen(this,mp.getTitle());
                                bookNowIntent.putExtra("menu_page", mp);							
								startActivityForResult(bookNowIntent, 3000);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
									}
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
							}
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						return;
					}
				}
			}
		} else if (viewId == R.id.btn_hotel) {
			String hotelName = getResources().getString(R.string.hotel);
			// Opens the hotel's map detail using the hotel name string resource.
			MapDetailActivityEx.GotoHotel(hotelName, null, true, this);
			return;
		} else if (viewId == R.id.btn_setup) {
							MyStayTracker.trackScreen(this, "Setup");
			startActivityForResult(new Intent(this, SettingsActivity.class), 500);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			return;
		} else if (viewId == R.id.btn_info) {			
			// An info page that has children opens as a sub-page list. Otherwise an about screen
			// is built from the app-info HTML for that page, even when the page lookup returned
			// null.
			int infoId = dbHelper.getConfigValueI("appinfo_page", -1);
			MenuPage mp = dbHelper.loadPageById(infoId);
			if (mp != null && mp.hasChild()) {
							MyStayTracker.trackScreen(this, mp.getTitle());
                Intent infoIntent = new Intent(this, SubPageActivity.class);
				infoIntent.putExtra("menu_page", mp);
				startActivityForResult(infoIntent, 3000);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else {
				// direct content
							MyStayTracker.trackScreen(this, "About");
            Intent aboutIntent = new Intent(this, DetailHtmlActivity.class);
				aboutIntent.putExtra("title", getResources().getString(R.string.about));
				aboutIntent.putExtra("content", FragmentAppInfo.getAppInfo(this,mp));
				aboutIntent.putExtra("config", DataSource.isEnableSettings());
				startActivityForResult(aboutIntent, 3000);
			}
			return;
			
		} else if (front_button.contains(viewId)) {
			// The tag must be the Integer page link that initButton set. It is unboxed here, so a
			// button without a tag cannot be handled.
			intent.putExtra("page", ((Integer) v.getTag()).intValue());
		} else if (viewId == FLIPVIEW_ID) {
			// Launch ticker listing
			Intent tickerIntent = new Intent(this, ListActivity.class);
            int tickerId = dbHelper.getConfigValueI("ticker_page", -1);
            MenuPage tickerParent = dbHelper.loadPageById(tickerId);
			if (tickerParent != null) {
				// The page's own title is cleared before the page is passed on, and the title
				// travels separately in the "title" extra.
				String title = tickerParent.title;
				tickerParent.title = "";
				tickerIntent.putExtra("menu_page", tickerParent);
				tickerIntent.putExtra("title", title);
							MyStayTracker.trackScreen(this, title);
			}
			startActivity(tickerIntent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			
			return;
		}
		
		startActivity(intent);
	}

	/**
	 * After an attempt, the id is set to 0 and the stored value to -1, so the notification opens
	 * once. If the query throws, the exception skips both resets and a later call tries again.
	 */
	public void openNotifyScreen() {
		if (notificationId > 0) {
			try {
                Dao<PushNotification, Integer> notificationDao = dbHelper.getNotificationDao();
                if (notificationDao != null) {
                    PushNotification pushNotification = notificationDao.queryForId(notificationId);
                    if (pushNotification != null) {
                        Intent intent = new Intent(this, HelpActivity.class);
                        intent.putExtra("page_content", pushNotification.getFormattedMessage());
                        startActivityForResult(intent, 1000);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
				notificationId = 0;
                dbHelper.setConfigValueI("notification", -1);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}	
	
	public TextView createFlipView(String text) {
		LinearLayout.LayoutParams param;
		
		// The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX and not scaled
		// a second time.
		float font_sz = getResources().getDimension(R.dimen.ticker_sz);

		TextView tv0 = new TextView(this);
		tv0.setText(text);
		tv0.setId(FLIPVIEW_ID);
		tv0.setTextColor(Color.BLACK);
		tv0.setGravity(Gravity.CENTER);
	    tv0.setBackgroundColor(Color.TRANSPARENT);

	    tv0.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_sz);
		tv0.setTypeface(Typeface.DEFAULT_BOLD);
		// Made clickable so that the listener set in initFlipper gets taps on the ticker text.
		tv0.setClickable(true);

		param =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		tv0.setLayoutParams(param);
		BitmapUtils.setFontB(tv0, getAssets());
		
		return tv0;
	}
	
	@Override
	 public void onBackPressed() {
		// The task moves to the background and the home activity is not finished, so it stays
		// alive for the next return.
		moveTaskToBack(true);
	}

	/**
	 * Tints the setup and info icons with the button text color, and multiplies the arrow icon by
	 * black. Any icon missing from the layout is skipped.
	 */
	protected void changeIconColors() {

		
		ImageView iv = (ImageView) findViewById(R.id.btn_setup_x);
		if (iv != null) {
			int color1 = getResources().getColor(R.color.mystay_button_text);						
			iv.getDrawable().setColorFilter(color1, android.graphics.PorterDuff.Mode.SRC_ATOP);
			iv.invalidate();
		}
		ImageView infoIcon = (ImageView) findViewById(R.id.btn_info_icon);
		if (infoIcon != null) {
			int color1 = getResources().getColor(R.color.mystay_button_text);						
			infoIcon.getDrawable().setColorFilter(color1, android.graphics.PorterDuff.Mode.SRC_ATOP);
			infoIcon.invalidate();
		}
		ImageView sipka = (ImageView) findViewById(R.id.sipka);
		if (sipka != null) {
			sipka.getDrawable().setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
		}
		
	}
	
	protected void initMainButtons() {
		int btnIndex = 0;
		{
			// Main pages come with ignored pages left out. Each one, in list order, fills the next
			// front button until all six are used. For example, 8 pages fill 6 buttons, the last 2
			// are dropped, and btnIndex ends at 6.
			List<MenuPage> pages = dbHelper.loadMainPages(false, dbHelper.loadIgnoredPages());
			if (pages != null) {
				for (MenuPage page : pages) {
					if (btnIndex >= front_button.size()) {
						break;
					}
					initButton(page, findViewById(front_button.get(btnIndex)), btnIndex);
					btnIndex ++;
				}
			}
		}

		// A null or empty page list leaves btnIndex at 0. That is taken to mean the local data is
		// unusable, so a reload of the current language is requested.
		if (btnIndex == 0) {
			Log.w(TAG, "Couldn't initialize main menu buttons, requesting data reload");
			scheduleUpdate(UpdateService2.RequestType.RELOAD_CURRENT_LANG);
		}
	}

	/**
	 * Overload for buttons bound to a fixed intent. A click tracks the title and starts the
	 * intent. Passing index -1 means no default icon is substituted.
	 */
	protected void initButton(final Intent intent, View btnView, final String iconColor, final String iconUrl, final String title) {
		if (btnView != null) {
			btnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    MyStayTracker.trackScreen(MyStayMainOldActivity.this, title);
					startActivity(intent);
				}
			});

			setButtonTextAndIcon(btnView, iconColor, iconUrl, R.id.imageView, R.id.textView, title, -1);
		}
	}

	protected void initButton(MenuPage page, View btnView, int index) {
		initButton(page, btnView, R.id.imageView, R.id.textView, index);
	}

	protected void initButton(MenuPage page, View btnView, int imageViewId, int textViewId, int index) {
		if (btnView != null && page != null) {
			String annotationImageUrl = page.getIconUrl();
			String annotationColorStr = page.getIconColor();

			btnView.setOnClickListener(this);
			// The tag stores the link id that onClick later puts into the "page" extra for
			// SingleActivity.
			btnView.setTag(page.id_link);

			setButtonTextAndIcon(btnView, annotationColorStr, annotationImageUrl, imageViewId, textViewId, page.getTitle(), index);
		}
	}

	private void setButtonTextAndIcon(View btnView, String annotationColorStr, String annotationImageUrl, int imgViewId, int textViewId, String title, int index) {
		ImageView imageView = (ImageView) btnView.findViewById(imgViewId);
		if (imageView != null) {
			int color1;
			// A non-empty color string is parsed as an Android color such as "#FF8800". An empty
			// or null string falls back to the default button text color.
			if (!TextUtils.isEmpty(annotationColorStr)) {
				color1 = Color.parseColor(annotationColorStr);
			} else {
				color1 = getResources().getColor(R.color.mystay_button_text);
			}

			// The icon is changed only when the layout's image view already has a drawable, so an
			// image view without one stays as it is.
			if (imageView.getDrawable() != null) {
				if (annotationImageUrl != null) {
					final int tmpColor = color1;
					// The remote icon loads asynchronously. The tint is copied into a final local
					// so that the callback can apply it to the new bitmap.
					WebUtils.getInstance().loadImg(imageView, null, annotationImageUrl, new WebImageCallback() {
						@Override
						public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
							WebUtils.recycleOldBitmap(iv);
							iv.setImageBitmap(bm);
							iv.setVisibility(View.VISIBLE);
							iv.getDrawable().setColorFilter(tmpColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
							iv.invalidate();
						}
					});

				} else {
					// Get default icon
					int defaultIconResId = getDefaultIcon(index);
					if (defaultIconResId > 0) {
						imageView.setImageResource(defaultIconResId);
						imageView.setVisibility(View.VISIBLE);
					}

					imageView.getDrawable().setColorFilter(color1, android.graphics.PorterDuff.Mode.SRC_ATOP);
					imageView.invalidate();
				}
			}
		}

		TextView tv = (TextView) btnView.findViewById(textViewId);
		if (tv != null) {
			// A stored title containing a literal backslash followed by n is split onto two lines,
			// so "Room\nService" shows on two lines.
			tv.setText(title.replace("\\n", "\n"));
		}
	}

	/**
	 * Positions 0 to 5 map to the six default icons. Any other index, such as the -1 from the
	 * intent overload, returns -1, so the drawable is left unchanged.
	 */
	private int getDefaultIcon(int index) {
		int result = -1;
		switch(index) {
			case 0:
				result = R.drawable.menu_button_default1;
				break;

			case 1:
				result = R.drawable.menu_button_default2;
				break;

			case 2:
				result = R.drawable.menu_button_default3;
				break;

			case 3:
				result = R.drawable.menu_button_default4;
				break;

			case 4:
				result = R.drawable.menu_button_default5;
				break;

			case 5:
				result = R.drawable.menu_button_default6;
				break;

			default:
				break;
		}

		return result;
	}


	protected void initFlipper() {
		// Setup ticker textviews
		if (mFlipper.getChildCount() == 0) {
		    int tickerId = dbHelper.getConfigValueI("ticker_page", -1);
			List<Content> list = dbHelper.loadContentListByParent(tickerId);
			for (Content cont : list) {
				TextView tv0 = createFlipView(cont.title);
				tv0.setTag(cont);
				tv0.setOnClickListener(this);
				mFlipper.addView(tv0);
			}
		}
		mFlipper.startFlipping();
	}


    @Override
    public void onReceiveBroadcast(Intent intent) {
        super.onReceiveBroadcast(intent);

        Log.d(TAG, "onReceiveBroadcast(): " + intent.getAction());

        try {
            // Only update and reload results are handled here. Other request types, or broadcasts
            // without a type, are ignored.
            UpdateService2.RequestType requestType = (UpdateService2.RequestType) intent.getSerializableExtra("cz.solvivel.mystay.request_type");
            if(requestType != null) {
                switch (requestType) {
                    case UPDATE_CURRENT_LANG:
                    case RELOAD_CURRENT_LANG:
                        setVisibility(R.id.updateProgressBar, false);
                        boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
                        if (updated) {
                            Toast.makeText(this, R.string.update_finished, Toast.LENGTH_LONG).show();
                            // After a successful update, the activity finishes and restarts with
                            // its original intent, so every view is rebuilt from the new data.
                            finish();
                            startActivity(getIntent());
                        } else if (UpdateService2.actionInProgress) {
                            Toast.makeText(this, R.string.update_in_progress, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown error", e);
            Crashlytics.log("Unknown error title in onReceiveBroadcast()");
            Crashlytics.logException(e);
        }
    }

    /**
     * Supplies the intent that the concrete home screen uses for push messages.
     */
    public abstract Intent getGcmIntent();
}
