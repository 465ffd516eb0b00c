/*
 * Shows one content page in a web view and routes the links tapped inside it. onCreate reads the
 * page from the intent: either a menu page, whose child contents are loaded from the database and
 * split into a background item and a display item, or a single Content parcel. When the device is
 * online, onCreate also asks for a single-page update. onResume registers the download receiver
 * and, on the first call only, sets up both web views and renders the item through updateContent.
 * onReceiveBroadcast reloads the data after an update and renders it again. Links arrive through
 * the WebRedirection callbacks: PDFs go to DownloadManager and open when the completion broadcast
 * arrives, images open a photo screen, and other URLs open WebFullscreenActivity.
 */
package cz.solvivel.mystay.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.WebClient;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.interfaces.OnClickImage;
import cz.solvivel.mystay.interfaces.WebRedirection;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.DownloadStatus;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataTripAdvisor;
import cz.solvivel.mystay.models.ExtraDataUrl;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.background.BackgroundBitmaps;
import cz.solvivel.mystay.ui.view.StickyWebView;
import cz.solvivel.mystay.utils.ContextUtils;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.List;

public class WebActivity extends MyStayFragmentActivity implements
		AdapterView.OnItemClickListener, OnClickImage, WebRedirection {

	/**
	 * Because the field is static, every instance of this activity shares one BackgroundBitmaps,
	 * sized by a cache-size percentage from DataSource.
	 */
	private static BackgroundBitmaps bgBitmaps = new BackgroundBitmaps(DataSource.getBackgroundBitmapCacheSizePercent());
	
	/**
	 * Display modes for updateUI. Web shows the mWebContent container and hides the full-page
	 * view; WebUrl does the reverse.
	 */
	public enum JednostrankaContent {
		Web, WebUrl;
	}

	/**
	 * Set by setContent to the background item of the loaded list; setBackground reads its
	 * annotation image.
	 */
	private Content mContentBackground;
	/**
	 * The item that gets rendered, either taken from the intent's content extra or chosen by
	 * setContent. It stays null if a menu page has no children yet.
	 */
	private Content mContentItem;
	private StickyWebView mFrame;
	private TextView mTextView;

	private RelativeLayout mWebContent;
	private WebView mWebAllPage;

	private RelativeLayout mProgressDialog;
	private RelativeLayout mWebNoData;
	private RelativeLayout mWebOffline;
	private WebView mWebView;

	private DatabaseHelper dbCtx;
	private MenuPage mMenuPage;

	/**
	 * Makes the web view setup and the first render in onResume happen once, so returning to the
	 * activity does not reload the page.
	 */
	private boolean mIsInitialized;

	private DownloadManager mgr = null;
	/**
	 * Id of the most recently enqueued download, or -1 before any. Only one id is tracked, so a
	 * second download replaces the id that queryStatus looks up.
	 */
	private long lastDownload = -1L;

	/**
	 * Registered in onResume and unregistered in onPause. Only ACTION_DOWNLOAD_COMPLETE is acted
	 * on; the notification-clicked action it is also registered for falls through with no effect.
	 */
	private BroadcastReceiver onEvent = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				mProgressDialog.setVisibility(View.GONE);
				DownloadStatus ds = queryStatus();

				if (ds != null && ds.status == DownloadManager.STATUS_SUCCESSFUL) {
					if (!TextUtils.isEmpty(ds.localUri)) {
						// The URI is lowercased, so a file ending in ".PDF" also opens in a PDF
						// viewer.
						if (ds.localUri.toLowerCase().endsWith(".pdf")) {
							try {
								Uri path = Uri.parse(ds.localUri);
								Intent it = new Intent(Intent.ACTION_VIEW);
								it.setDataAndType(path, "application/pdf");							
								it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(it);
							} catch (Exception e) {
								Toast.makeText(WebActivity.this, R.string.pdf_error, Toast.LENGTH_SHORT).show();
							}
						} else {
							Intent it = new Intent(WebActivity.this, PhotoSingleActivity.class);
							it.putExtra("photo_url", ds.localUri);
							startActivity(it);
						}
					}
				} else {
					Toast.makeText(WebActivity.this, R.string.download_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Each background item overwrites mContentBackground and each other item overwrites
	 * mContentItem, so the last one of each kind wins. For example, the list [bg, A, B] gives
	 * background bg and item B. A field keeps its old value if the list holds no item of its kind.
	 */
	private void setContent(List<Content> mContent) {
		for (int i = 0; i < mContent.size(); i++) {
			if (mContent.get(i).isBackground()) {
				mContentBackground = mContent.get(i);
			} else {
				mContentItem = mContent.get(i);
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutID = getTemplateLayoutId(this, "activity_web", R.layout.activity_web); 
		
		setContentView(layoutID);
		
		mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		dbCtx = DatabaseManager.getHelper();

		mIsInitialized = false;
		boolean mInClientZone = false;

		// Inicializace promennych
		Intent intent = getIntent();
		// If both extras are present, menu_page takes precedence and the content extra is ignored.
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().containsKey("menu_page")) {
				mMenuPage = intent.getExtras().getParcelable("menu_page");
				if (mMenuPage != null) {
					// If the menu page has no children, mContentItem stays null. Nothing renders
					// until an update broadcast brings the data in.
					List<Content> mContent = dbCtx.loadContentListByParent(mMenuPage.id_link);
					if (mContent.size() > 0) {
						setContent(mContent);
					}
				}
			} else if (intent.getExtras().containsKey("content")) {
				mContentItem = intent.getExtras().getParcelable("content");
			}
			// client_zone only chooses which of the two logo views is visible. Both logos behave
			// the same when clicked.
			if (intent.getExtras().containsKey("client_zone") && intent.getExtras().getBoolean("client_zone")) {
				mInClientZone = true;
			} else {
				mInClientZone = false;
			}
		}

		if (mInClientZone) {
			setVisibility(R.id.znak_client, true);
			setVisibility(R.id.znak, false);
		} else {
			setVisibility(R.id.znak_client, false);
			setVisibility(R.id.znak, true);
		}

		setOnClick(R.id.znak, this);
		setOnClick(R.id.znak_client, this);
		setOnClick(R.id.backButton, this);
		setOnClick(R.id.iconLeft, this);

		// mWebView is taken from inside the StickyWebView. This activity has no other source for
		// it.
		mFrame = (StickyWebView) findViewById(R.id.frame);
		if (mFrame != null) {
			mWebView = mFrame.getWebView();
			mFrame.setRedirection(this);
			mFrame.setOnImageClick(this);
		}

		mWebAllPage = (WebView) findViewById(R.id.webAllPage);
		if (mWebAllPage != null) {
			mWebAllPage.setVisibility(View.GONE);
		}

		mProgressDialog = (RelativeLayout) findViewById(R.id.progressContent);
		mWebContent = (RelativeLayout) findViewById(R.id.webContent);
		mWebOffline = (RelativeLayout) findViewById(R.id.webOffline);
		mWebNoData = (RelativeLayout) findViewById(R.id.webNoData);

		mTextView = (TextView) findViewById(R.id.textTitle);
		mTextView.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Bold, getAssets()));

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Set web view transparent
		if (mWebView != null) {
			// On API 11 and later the view gets a transparent background and a software layer. On
			// older versions the webClona view is shown as well.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				mWebView.setBackgroundColor(Color.parseColor("#00000000"));
				mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			} else {
				setVisibility(R.id.webClona, true);
				mWebView.setBackgroundColor(Color.parseColor("#00000000"));
			}
		}

		// Starts in Web mode, so the content container, not the full-page view, is visible before
		// any data arrives.
		updateUI(JednostrankaContent.Web);

		styleFont();

		// Load data
		if (OSUtils.isOnline(this) && mContentItem != null) {
			// The refresh uses the item's parent id. onReceiveBroadcast handles the matching
			// UPDATE_SINGLE_PAGE result and hides the progress view again.
			startLoadById(mContentItem.getParentId(), UpdateService2.RequestType.UPDATE_SINGLE_PAGE);
			mProgressDialog.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses the background item's annotation image when it is non-empty; otherwise it uses the
	 * bundled bg1 drawable.
	 */
	private void setBackground() {
		// Nastaveni pozadi
		if (mContentBackground != null && mContentBackground.getAnnotationImage() != null
				&& !mContentBackground.getAnnotationImage().isEmpty()) {
			setBg(mContentBackground.getAnnotationImage());
		} else {
			setBgDrawable(R.drawable.bg1);
		}
	}

	/**
	 * Renders by content type. Simple content gets the annotated layout in the sticky frame. Url
	 * content is handed to the fullscreen activity. Tripadvisor content loads in the full-page
	 * view. Any other type gets plain HTML with its title in mTextView. A null argument does
	 * nothing.
	 */
	public void updateContent(Content cont) {
		if (cont != null) {
			setBackground();

			// Load CSS style sheet
			String css = WebUtils.getInstance().loadServerCss();

			if (cont.getContentType() == Content.ContentType.Simple) {
				updateUI(JednostrankaContent.Web);
				
				mFrame.showContent(true);

				if (mTextView != null) {
					mTextView.setVisibility(View.INVISIBLE);
				}

				// Update title
				if (mFrame != null) {
					mFrame.setText(cont.title);
				}

				// Update annotation image
				if (mFrame != null && !TextUtils.isEmpty(cont.annotation_image_thumb)) {
					mFrame.getTopProgressBar().setVisibility(View.VISIBLE);
					mFrame.getTopImage().setVisibility(View.INVISIBLE);

					if (OSUtils.isPowerfulDevice()) {
						WebUtils.getInstance()
								.loadImg(mFrame.getTopImage(), mFrame.getTopProgressBar(), cont.annotation_image, null);
					} else {
						WebUtils.getInstance().loadImg(mFrame.getTopImage(), mFrame.getTopProgressBar(),
								cont.annotation_image_thumb, null);
					}
				} else if (mFrame != null) {
					// Without a thumbnail, the image-scroll behaviour is turned off.
					mFrame.useImageScroll(false);
				}

				if (mWebView != null) {

					// The HTML is built in this order: load the container file, adjust its height,
					// wrap the content with the annotation and CSS, rewrite local image
					// references, then adjust the height again on the full document.
					String htmlFile = WebUtils.getInstance().loadContainerFile();

					htmlFile = mFrame.updateHtmlHeight(htmlFile);

					String htmlFull = WebUtils.getInstance().makeHtmlAnotace(htmlFile, cont.content,
							cont.annotation_text, css);
					htmlFull = WebUtils.getInstance().replaceLocalImages(htmlFull);
					htmlFull = mFrame.updateHtmlHeight(htmlFull);
					// The base domain is passed as both the base URL and the history URL, so
					// relative links and images resolve against the server.
					mWebView.loadDataWithBaseURL(DataSource.getBaseDomain(), htmlFull, "text/html", "utf-8",
							DataSource.getBaseDomain());
					
					// The final HTML is kept on the view as its tag, next to the loaded page.
					mWebView.setTag(htmlFull);
					mFrame.showNoData(false);
					mFrame.showOffline(false);
				} else {
					if (!OSUtils.isOnline(WebActivity.this)) {
						mFrame.showOffline(true);
						mFrame.showNoData(false);
					} else {
						mFrame.showOffline(false);
						mFrame.showNoData(true);
					}
				}
			} else if (cont.getContentType() == Content.ContentType.Url) {
				updateUI(JednostrankaContent.WebUrl);
				
				if (!OSUtils.isOnline(WebActivity.this)) {
					mWebOffline.setVisibility(View.VISIBLE);
					mWebAllPage.setVisibility(View.INVISIBLE);
				} else {
					List<ExtraData> edList = cont.getExtraData();
					if (edList != null && edList.size() > 0) {
						// The first ExtraData entry is cast to ExtraDataUrl. Url content must
						// therefore carry that type first, or this line throws ClassCastException.
						ExtraDataUrl edUrl = (ExtraDataUrl) edList.get(0);
						if (!TextUtils.isEmpty(edUrl.url)) {
							// The literal text "null" is treated the same as a missing URL and
							// shows the no-data panel.
							if (TextUtils.isEmpty(edUrl.url) || edUrl.url.equalsIgnoreCase("null")) {
								mWebView.setVisibility(View.GONE);
								mWebAllPage.setVisibility(View.GONE);
								mWebNoData.setVisibility(View.VISIBLE);
								mProgressDialog.setVisibility(View.GONE);
							} else {
								mWebView.setVisibility(View.GONE);
								mWebAllPage.setVisibility(View.VISIBLE);
								
								// Open the URL in the fullscreen web activity and close this one
								Intent intent = new Intent(this, WebFullscreenActivity.class);
								intent.putExtra("url", edUrl.url);
								intent.putExtra("client_zone", false);
								this.startActivity(intent);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
								// Finishing here keeps this intermediate page off the back stack,
								// so Back from the fullscreen view skips it.
								finish();

							}
						}
					}
				}
			} else if (cont.getContentType() == Content.ContentType.Tripadvisor) {
				updateUI(JednostrankaContent.WebUrl);
				
				List<ExtraData> edList = cont.getExtraData();
				if (edList != null && edList.size() > 0) {
					// As with Url content, the first ExtraData entry must be an
					// ExtraDataTripAdvisor for this cast to succeed.
					ExtraDataTripAdvisor edUrl = (ExtraDataTripAdvisor) edList.get(0);
					if (!TextUtils.isEmpty(edUrl.url)) {
						mWebView.setVisibility(View.GONE);
						mWebAllPage.setVisibility(View.VISIBLE);
						mWebAllPage.loadUrl(edUrl.url);
					}
				}
			} else {
				// Other content types skip the annotation and image steps. They use makeHtml with
				// only the content and the CSS.
				if (mTextView != null) {
					mTextView.setText(cont.title);
				}

				if (mWebView != null) {
					// Load data
					String htmlFile = WebUtils.getInstance().loadContainerFile();
					String htmlFull = WebUtils.getInstance().makeHtml(htmlFile, cont.content, css);
					mWebView.loadDataWithBaseURL(DataSource.getBaseDomain(), htmlFull, "text/html", "utf-8",
							DataSource.getBaseDomain());

					mWebView.setTag(htmlFull);
					mFrame.showNoData(false);
				} else {
					mFrame.showNoData(true);
				}
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onResume() {
		super.onResume();

		IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

		f.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

		registerReceiver(onEvent, f);

		// Hides the frame content until data is rendered. Both web views get a WebClient that
		// shares the progress view and the menu page.
		if (!mIsInitialized) {
			
			mFrame.showContent(false);
			
			if (mWebView != null) {

				WebSettings webSettings = mWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

				mWebView.setWebViewClient(new WebClient(this, mProgressDialog, mMenuPage));
			}

			if (mWebAllPage != null) {
				WebSettings webSettings = mWebAllPage.getSettings();
				webSettings.setSupportZoom(true);
				webSettings.setBuiltInZoomControls(true);
				// Zoom controls are shown only when is2x returns false. Zooming itself stays
				// enabled either way.
				if (!OSUtils.is2x()) {
					webSettings.setDisplayZoomControls(true);
				}
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

				mWebAllPage.setWebViewClient(new WebClient(this, mProgressDialog, mMenuPage));
			}

			// Update data
			updateContent(mContentItem);

			mIsInitialized = true;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregistering here pairs with the registration in onResume. A completion that arrives
		// while the activity is paused is never handled.
		unregisterReceiver(onEvent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	public ImageView getBgImageView() {
		return (ImageView) findViewById(R.id.bg);
	}

	/**
	 * Back first steps through the sticky web view's history. Only when there is no history left
	 * does it fall through to the default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	public void updateUI(JednostrankaContent type) {
		switch (type) {
			case Web:
				mWebContent.setVisibility(View.VISIBLE);
				mWebAllPage.setVisibility(View.GONE);
				break;
			case WebUrl:
				mWebContent.setVisibility(View.GONE);
				mWebAllPage.setVisibility(View.VISIBLE);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
			// The back button only closes this screen. The logos and the left icon below also
			// return FINISH, so the caller closes too.
			case R.id.backButton:
				finish();
				break;
			// Falls through: the left icon closes the activity chain like the logo
			case R.id.iconLeft:
			case R.id.znak:
			case R.id.znak_client:
				Intent resultData = new Intent();
				resultData.putExtra("FINISH", true);
				setResult(Activity.RESULT_OK, resultData);
				finish();
				break;
		}
	}

	@Override
	public void onReceiveBroadcast(Intent intent) {
		boolean ret = intent.getBooleanExtra("cz.solvivel.mystay.result", false);
		boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
		UpdateService2.RequestType requestType = (UpdateService2.RequestType) intent
				.getSerializableExtra("cz.solvivel.mystay.request_type");

		if (updated && requestType == UpdateService2.RequestType.UPDATE_SINGLE_PAGE) {
			if (dbCtx != null) {
				if (mMenuPage != null) {
					// Only menu page
					List<Content> mContent = dbCtx.loadContentListByParent(mMenuPage.id_link);
					if (mContent.size() > 0) {
						setContent(mContent);
						for (int i = 0; i < mContent.size(); i++) {
							if (mContent.get(i).isBackground()) {
								mContentBackground = mContent.get(i);
							} else {
								mContentItem = mContent.get(i);
							}
						}

						// Update data
						updateContent(mContentItem);
					} else {
						// The children list came back empty. The activity closes only if the page
						// itself is gone from the database; otherwise it keeps showing the old
						// content.
						if (dbCtx.loadPageById(mMenuPage.getLinkId(), false) == null) {
							Log.i("WebActivity", "Page not available");
							Toast.makeText(this, R.string.page_no_longer_available, Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				} else if (mContentItem != null) {
					// Reloads the item by id_content. If the record has been deleted, the activity
					// tells the user and closes.
					Content tmpContent = dbCtx.loadContent(mContentItem.id_content);
					if (tmpContent != null) {
						// Only content item
						mContentItem = tmpContent;

						// Update data
						updateContent(mContentItem);
					} else {
						Log.i("WebActivity", "Content not available");
						Toast.makeText(this, R.string.content_no_longer_available, Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
			if (mProgressDialog.getVisibility() == View.VISIBLE) {
				mProgressDialog.setVisibility(View.GONE);
			}
		} else if (requestType == UpdateService2.RequestType.RELOAD_CURRENT_LANG
				|| requestType == UpdateService2.RequestType.RELOAD_ALL_LANG) {
			Toast.makeText(this, "Data reloaded", Toast.LENGTH_SHORT).show();
			finish();
		}

		// This check runs after either branch above, whatever the request type. Any failed result
		// replaces the page with the no-data panel.
		if (!ret) {
			if (mProgressDialog.getVisibility() == View.VISIBLE) {
				mProgressDialog.setVisibility(View.GONE);
			}

			mFrame.showNoData(true);
			mFrame.hideContent();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When a child screen returns FINISH, this activity passes it on and closes too, so the
		// whole chain of screens closes in turn.
		if (data != null) {
			boolean fin = data.getBooleanExtra("FINISH", false);
			if (fin) {
				Intent resultData = new Intent();
				resultData.putExtra("FINISH", true);
				setResult(Activity.RESULT_OK, resultData);
				finish();
			}
		}
	}

	@Override
	public void WebOpenPhoneCall(String tel) {
		ContextUtils.openPhoneCall(tel, this);
	}

	@Override
	public void WebOpenEmailClient(String email, String subject) {
		ContextUtils.openEmailClientExt(email, subject, "", this);
	}

	/**
	 * Routes a link by the extension of its last path segment. For example, ".../menu.PDF" gives
	 * "menu.pdf" and starts a download, while ".../a.jpg?x=1" gives "a.jpg", because the query is
	 * not part of the segment, and opens the photo screen. Anything else opens the fullscreen web
	 * view with request code 3000, whose result comes back through onActivityResult.
	 */
	@Override
	public void WebOpenWeb(String url) {
		if (!TextUtils.isEmpty(url) && !url.equals("null")) {
			if (!OSUtils.isOnline(this)) {
				String msg = getResources().getString(R.string.web_offline);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			} else {
				// filter for pdf download
				Uri uri = Uri.parse(url);
				String fname = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(fname)) {
				    String fnameLow = fname.toLowerCase(); 
				    if (fnameLow.endsWith(".pdf")) {
					    startDownload(url);
					    return;
				    } else if (fnameLow.endsWith(".jpg") 
						    || fnameLow.endsWith(".jpeg") 
						    || fnameLow.endsWith(".png") 
						    || fnameLow.endsWith(".gif")) {
					    // show image
					    Intent it = new Intent(WebActivity.this, PhotoSingleActivityExt.class);
					    it.putExtra("photo_url", url);
					    startActivity(it);
					    return;
				    }
                }

				// Other URLs open in the fullscreen web activity
				Intent intent = new Intent(this, WebFullscreenActivity.class);
				intent.putExtra("url", url);
				startActivityForResult(intent, 3000);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		} else {
			String msg = getResources().getString(R.string.url_error);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the file into the public Downloads directory under its last path segment. The download
	 * may use mobile or Wi-Fi but not roaming. The enqueued id is kept for queryStatus, and the
	 * progress view stays visible until the receiver hides it.
	 */
	private void startDownload(String url) {
		Uri uri = Uri.parse(url);
		String fname = uri.getLastPathSegment();

		// Creates the public Downloads directory if it is absent, so the destination set below
		// exists.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

		String title = getResources().getString(R.string.download_title);
		DownloadManager.Request req = new DownloadManager.Request(uri);
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
				.setAllowedOverRoaming(false).setTitle(title).setDescription("Something useful. No, really.")
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);

		lastDownload = mgr.enqueue(req);

		mProgressDialog.setVisibility(View.VISIBLE);
	}

	/**
	 * Looks up the row for lastDownload and copies its id, byte count, timestamp, local URI,
	 * status and reason into a DownloadStatus. It returns null, after a toast, when no row exists.
	 * The finally block closes the cursor even on that early return.
	 */
	private DownloadStatus queryStatus() {
		Cursor cur = null;
		DownloadStatus status = new DownloadStatus();
		try {
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(lastDownload);
			cur = mgr.query(query);

			// An empty cursor means the download was cancelled or removed
			if (cur != null && cur.moveToFirst()) {
				status.ID = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID));
				status.lenght = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				status.timestamp = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
				status.localUri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				status.status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
				status.reason = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
			} else {
				Toast.makeText(this, "Download not found.", Toast.LENGTH_SHORT).show();
				return null;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return status;
	}

	@Override
	public void onClickImage(int resId) {
		if (mContentItem != null) {
			String url = null;
			if (!TextUtils.isEmpty(mContentItem.annotation_image)) {
				url = mContentItem.annotation_image;
			} else if (!TextUtils.isEmpty(mContentItem.annotation_image_thumb)) {
				url = mContentItem.annotation_image_thumb;
			}
			Intent it = new Intent(this, PhotoSingleActivity.class);
			it.putExtra("photo_url", url);
			startActivity(it);
		}
	}

}
