/*
 * A FrameLayout that inflates a template holding a web view, a header image, a title bar and
 * no-data and offline labels. When OSUtils.is30 holds, onScroll feeds the web view's scroll offset
 * to showImage, which slides the header image up until it is fully hidden. The HTML placeholder
 * "$height$" is replaced with a spacer height so content starts below the header. StickyWebClient
 * sends link clicks to the photo viewer, WebViewOpener or the WebRedirection and WebRedirectCall
 * listeners. It serves the HTML stored in the web view's tag for base-domain requests. The
 * listeners and root activity are set through setters, and a link's handling is skipped while the
 * one it needs is still null.
 */
package cz.solvivel.mystay.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.WebViewOpener;
import cz.solvivel.mystay.interfaces.OnClickImage;
import cz.solvivel.mystay.interfaces.WebRedirectCall;
import cz.solvivel.mystay.interfaces.WebRedirection;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.ui.activities.PhotoSingleActivityExt;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.FontUtils;
import cz.solvivel.mystay.utils.OSUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;

public class StickyWebView extends FrameLayout implements View.OnClickListener, ObservableWebView.OnScrollChangedCallback {

	/**
	 * Context info
	 */
	private Context mContext;
	
	private Activity mActivity;
	
	/**
	 * Web view
	 */
	private ObservableWebView mWebView;
	
	private WebRedirectCall mListener;
	
	private WebRedirection mRedirect;
	
	/**
	 * Top image layer
	 */
	private FrameLayout mImage;
	
	/**
	 * Top image view
	 */
	private ImageView mImageView;
	
	private TextView mTextView;
	
	private LinearLayout mTextBackground;
		
	/**
	 * No data layer
	 */
	private TextView mNoData;
	
	/**
	 * Offline layer
	 */
	private TextView mOffline;
	
	/**
	 * Progreess bar at static content (images), etc.
	 */
	private ProgressBar mProgress;
	
	/**
	 * Maximum image size
	 */
	private int mImageMaxSize;
	/**
	 * Translation, in px, that moves the header completely off the top.
	 */
	private int mHideImageSize;
	
	/**
	 * Whether the header image follows scrolling; useImageScroll overwrites it, and
	 * showImageScroll(false) sets it to false.
	 */
	private boolean mUseImage;
	
	/**
	 * Handler
	 */
	private Handler mHandler;
	
	private WebViewOpener mWebOtvirak;
	
	private OnClickImage mClickImage;
	
	/**
	 * Header text height in px, read from R.dimen.header_height.
	 */
	private float mTextHeightPx;

    /**
     * Constructor
     * 
     * @param context A Context object used to access application assets.
     */
    public StickyWebView(Context context) throws Exception {
        super(context);
        init(context);
    }

    public StickyWebView(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        init(context);
    }
    
    public StickyWebView(Context context, AttributeSet attrs, int defStyle) throws Exception {
        super(context,attrs, defStyle);
        init(context);
    }
    
    @SuppressLint({"SetJavaScriptEnabled", "InflateParams"})
	public void init(Context context) throws Exception {
    	mContext = context;
    	mUseImage = true;
    	
    	mTextHeightPx = context.getResources().getDimension(R.dimen.header_height);
		    	
    	// top image height (R.dimen.web_view_image_height) + text content + margin for image
    	float imageHeightPx = context.getResources().getDimension(R.dimen.web_view_image_height);
    	// Example: a 200 px image with a 100 px header gives 330 px, which is 30 px more than
    	// needed to clear both.
    	float hideImageSizePx = mTextHeightPx + imageHeightPx + 30;
    	
    	mHandler = new Handler();
    	
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Looks up a template layout by name and falls back to R.layout.segment_sticky_web.
		int layoutID = MyStayFragmentActivity.getTemplateLayoutId(context, "segment_sticky_web", R.layout.segment_sticky_web);
        
		final View v = inflater.inflate(layoutID, null, false);
		if (v == null) {
			throw new Exception("R.layout.segment_sticky_web is missing.");
		}
		
		addView(v);
    	
    	mWebView =  (ObservableWebView) v.findViewById(R.id.webview);
    	mImage = (FrameLayout) v.findViewById(R.id.topImage);
    	mImageView = (ImageView) v.findViewById(R.id.topImageInner);
    	mTextView = (TextView) v.findViewById(R.id.text);
    	// Searched from this view rather than v; this works because v was added just above.
    	mTextBackground = (LinearLayout) findViewById(R.id.textBackground);
    	mNoData = (TextView) v.findViewById(R.id.noData);
    	mOffline = (TextView) v.findViewById(R.id.offline);
    	mProgress = (ProgressBar) v.findViewById(R.id.topImageInnerProgress);
    	
    	if (mNoData != null) {
    		mNoData.setVisibility(GONE);
    		mNoData.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Bold, context.getAssets()));
    	}
    	
    	if (mOffline != null) {
    		mOffline.setVisibility(GONE);
    		mOffline.setTypeface(FontUtils.getTypeface(FontUtils.FontTypeface.Bold, context.getAssets()));
    	}
    	
    	mImageMaxSize = (int) imageHeightPx;
    	mHideImageSize = (int) hideImageSizePx;
    	
    	if (mWebView != null) {
	    	mWebView.setWebViewClient(new StickyWebClient());
	    	// The scroll callback is only registered when OSUtils.is30 holds, so on other versions
	    	// the header never follows scrolling.
	    	if (OSUtils.is30()) {
	    		mWebView.setOnScrollChangedCallback(this);
	    	}
	    	mWebView.setVerticalScrollBarEnabled(false);
	        mWebView.setScrollbarFadingEnabled(false);
	    	
	    	WebSettings webSettings = mWebView.getSettings();
	        webSettings.setSupportZoom(false);
	        
	        // JavaScript support
	        webSettings.setJavaScriptEnabled(true);
	        // Allow JavaScript to open windows
	        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    	}

    	if (mImageView != null) {
    		mImageView.setOnClickListener(this);
    	}
    	
    	
    	updateTextSize();
    }
    
    public void setOnWebRedir(WebRedirectCall listener) {
    	mListener = listener;
    }
    
    public void setOnImageClick(OnClickImage listener) {
    	mClickImage = listener;
    }
    
    public void setRootActivity(Activity act) {
    	mActivity = act;
    }
    
    public void setRedirection(WebRedirection api) {
    	mRedirect = api;
    }

	/**
	 * Clamps the offset to 0 through mImageMaxSize and shifts the image up by that much. Example:
	 * with a 200 px image, an offset of 350 gives a translation of -200, and -10 gives 0. The
	 * image only moves when OSUtils.is30 holds.
	 */
	public void showImage(int offset) {
		if (offset > mImageMaxSize) {
			offset = mImageMaxSize;
		}
		if (offset < 0) {
			offset = 0;
		}
		
		if (OSUtils.is30() && mImage.getTranslationY() != -offset) {
			mImage.setTranslationY(-offset);
		}
	}
	
	public void hideImage() {
		mImage.setVisibility(GONE);
	}
	
	public float getScaleYExt() {
		if (OSUtils.is30()) {
			return mWebView.getScaleY();
		}
		else return 1f;
	}
	
	/**
	 * Scales px by a density factor: 1.3 at 120 dpi, 1.1 at 160 dpi and 0.75 otherwise. When
	 * OSUtils.is30 holds, the result is also multiplied by the web view's scaleY. Example: 100 px
	 * at 160 dpi with scale 1 gives 110.
	 */
	public float convertWebPx(float px, Context context) {
		
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		
		float koef;
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW: //120
				koef = 1.3f;
				break;
			case DisplayMetrics.DENSITY_MEDIUM: //160;
				koef = 1.1f;
				break;
			default:
				koef = 0.75f;
				break;
		}
		
		if (OSUtils.is30()) {
			return px * getScaleYExt() * koef;
		}
		else {
			return px * koef;	
		}
	}
	
	public void useImageScroll(boolean useScroll) {
		mUseImage = useScroll;	
		
		// When off, the image is pushed up by its full height (OSUtils.is30) or removed from
		// layout (older versions).
		if (!mUseImage) {
			if (OSUtils.is30()) {
				showImage(mImageMaxSize);
			}
			else {
				hideImage();
			}
		}
		else {
			// When on, the image is synced to the web view's current scroll position.
			int offset = (int)(mWebView.getScrollY() * getScaleYExt());
			showImage(offset);
		}
	}
	
	/**
	 * Want show/hide Sticky with image?
	 * @param show
	 */
	public void showImageScroll(boolean show) {
		// Because useImageScroll(false) stores false, a later showImageScroll(true) keeps the
		// image fixed until useImageScroll(true) is called again.
		if (show) {
			useImageScroll(mUseImage);
			
			if (OSUtils.is30()) {
				// Scrolls to the top so the header image starts fully shown.
				mWebView.setScrollY(0);	
			}
		}
		else {
			useImageScroll(false);
			
			if (OSUtils.is30()) {
				// Moves the image past the header as well, not just by its own height.
				mImage.setTranslationY(-mHideImageSize);
			}
			else {
				hideImage();
			}
		}
	}
	
	/**
	 * Example: 300 px at density 2 gives 150 dp.
	 */
	public float pxToDp(float px) {
	    float density = mContext.getResources().getDisplayMetrics().density;
	    return px / density;
	}
	
	/**
	 * Replaces every "$height$" in html; html must not be null. Header case with OSUtils.is30: a
	 * 200 px image plus a 100 px header at density 2 gives 150 + 2, which becomes "152". Without
	 * OSUtils.is30 the header height goes through convertWebPx. Single case: header dp + 2. Text
	 * without the key is returned unchanged.
	 */
	public String updateHtmlHeight(String html) {
		final String HTML_HEIGHT_KEY = "$height$";
		String s;
		
		if (mUseImage && html.contains(HTML_HEIGHT_KEY)) {
			// [HEADER]
			
			if (OSUtils.is30()) {
				float image_h = mContext.getResources().getDimension(R.dimen.web_view_image_height);
				float text_h = mContext.getResources().getDimension(R.dimen.header_height);
				
				float mezera = pxToDp(image_h + text_h) + 2;
				String pxStr = String.valueOf((int) mezera);
				s = html.replace(HTML_HEIGHT_KEY, pxStr);
			}
			else {
				float px = mTextHeightPx;
				String pxStr = String.valueOf((int) convertWebPx(px, mContext));
				s = html.replace(HTML_HEIGHT_KEY, pxStr);
			}		
		}
		else {
			// [SINGLE]
			
			float text_h = mContext.getResources().getDimension(R.dimen.header_height);
			float mezera = pxToDp(text_h) + 2;
			String pxStr = String.valueOf((int) mezera);
			s = html.replace(HTML_HEIGHT_KEY, pxStr);
		}
		
		return s;
	}
	
	public void showContent(final boolean show) {
		
		// The title bar is always made visible. INVISIBLE hides the image but keeps its space in
		// layout.
		mTextBackground.setVisibility(VISIBLE);
		
		if (show) {
			mImage.setVisibility(VISIBLE);
		}
		else {
			mImage.setVisibility(INVISIBLE);
		}	
	}
	
	public void updateTextSize() {
		// The layout's text view must be an AutoResizeTextView, or this cast throws.
		AutoResizeTextView artv = (AutoResizeTextView) mTextView;
		if (artv != null) {
			artv.setMinTextSizeSp(10, mContext);
		}
	}
	
	public void setText(String text) {
		TextView tv = getTextView();
		if (tv != null && !TextUtils.isEmpty(text)) {
			// Upper-casing uses the default locale.
			tv.setText(text.toUpperCase()); // TODO resource
		}

		updateTextSize();
	}
		
	public void setText(int resource) {
		TextView tv = getTextView();
		if (tv != null) {
			String str = mContext.getResources().getString(resource);
			if (!TextUtils.isEmpty(str)) {
				tv.setText(str.toUpperCase());
			}
		}
		
		updateTextSize();
	}
	
	public void setTextBackground(int resource) {		
		if (mTextBackground != null) {
			mTextBackground.setBackgroundResource(resource);
		}
	}
	
	public WebView getWebView() {
		return mWebView;
	}
	
	public ImageView getTopImage() {
		return mImageView;
	}
	
	public ProgressBar getTopProgressBar() {
		return mProgress;
	}
	
	public TextView getTextView() {
		return mTextView;
	}
	
	public void showNoData(boolean visible) {
		if (mNoData != null) {
			mNoData.setVisibility(visible ? VISIBLE : GONE);		
			
			// When OSUtils.is2x holds, showing the label also hides the title bar and removes the
			// image, so the label stands alone.
			if (OSUtils.is2x()) {
				mTextBackground.setVisibility(visible ? GONE : VISIBLE);
				
				if (visible) { mImage.setVisibility(GONE); }
			}
		}
	}
	
	public void showOffline(boolean visible) {
		if (mOffline != null) {
			mOffline.setVisibility(visible ? VISIBLE : GONE);
			
			if (OSUtils.is2x()) {
				mTextBackground.setVisibility(visible ? GONE : VISIBLE);
				
				if (visible) { mImage.setVisibility(GONE); }			
			}
		}
	}
	
	public void hideContent() {		
		if (mImage != null) {
			if (OSUtils.is2x()) {
				mImage.setVisibility(GONE);
			}
			else {
				mImage.setVisibility(INVISIBLE);
			}
		}
	}
	
	@Override
	public void onScroll(int l, int t, int oldl, int oldt) {
		// t is the web view's vertical scroll in px, passed straight to showImage for clamping.
		if (mUseImage && !OSUtils.is2x()) {
			showImage(t);
		}
	}
	
	public class StickyWebClient extends WebViewClient {		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// Both branches post to mHandler, so the header changes run on the handler's thread
			// after this callback returns.
			if (url.equalsIgnoreCase(DataSource.getBaseDomain()) || url.contains(DataSource.getBaseDomain())) {
				// API
				mHandler.post( new Runnable() {
					public void run() {
						if (mUseImage) {
							showImageScroll(true);
						}
					}
				});
			}
			else {
				// Other URL
				mHandler.post( new Runnable() {
					public void run() {
						showImageScroll(false);
					}
				});
			}						
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Only set from the query of a mailto: URL.
			String subject = null;
			
			Log.i("StickyWebView", "URL: " + url);
			
			if (!TextUtils.isEmpty(url)) {
				try {
					String urlSmall = url.toLowerCase();
					
					// Image links open in the photo viewer only when a root activity is set.
					// Matching uses the lower-cased URL, so ".JPG" counts, but a query after the
					// extension does not.
					if (mActivity != null) {
						// .jpg, .png, .jpeg
						if (urlSmall.endsWith(".jpg") || urlSmall.endsWith(".jpeg")) {
							Intent it = new Intent(mActivity, PhotoSingleActivityExt.class);
							it.putExtra("photo_url", url);
							mActivity.startActivity(it);	
							
							return true;
						}
						else if (urlSmall.endsWith(".png")) {
							Intent it = new Intent(mActivity, PhotoSingleActivityExt.class);
							it.putExtra("photo_url", url);
							mActivity.startActivity(it);	
							
							return true;
						}
					}
					
					// Only a mailto: URL with a query is decoded and cut at '?'; other URLs stay
					// undecoded. Only "subject=value" pairs with exactly one '=' count, and the
					// last one wins.
					String urlEnc = URLDecoder.decode(url, "UTF-8");
					int pos = urlEnc.indexOf("?");
					if (pos >= 0 && url.contains("mailto:")) {
						// strip the query string from the URL
						String params = urlEnc.substring(pos + 1);
						url = urlEnc.substring(0, pos);
						
						// subject part
						String[] pars = params.split("&");
						if (pars.length > 0) {
							for (String par : pars) {
								String[] values = par.split("=");
								if (values.length == 2 && values[0].equals("subject")) {
									subject = values[1];
								}
							}
						}
						
					}
				} catch (Exception e) {
					// ignored, the URL is used as it is
				}
			}
			
			// Matches anywhere in the URL. mContext must be an Activity for WebViewOpener, and its
			// answer decides whether the web view loads the URL.
			if (url.contains("mystay://") || url.contains("geo:")) {
				// hook
				if (mWebOtvirak == null) {
					mWebOtvirak = new WebViewOpener((Activity) mContext);
				}
				
				return mWebOtvirak.shouldOverrideUrlLoading(view, url, null);
			}
			else if (url.contains("tel:")) {
				// Takes everything after the first four characters, which is the number when the
				// URL starts with "tel:". It returns true even with no redirection set, so the web
				// view never loads the link.
				CharSequence value = url.subSequence("tel:".length(), url.length());
				
				if (mRedirect != null) {
				mRedirect.WebOpenPhoneCall((String)value);
				}
				
				return true;
			}
			else if (url.contains("mystay://alert/")) {
				try {
					CharSequence values = url.subSequence("mystay://alert/".length(), url.length());
					String values_dec = Uri.decode((String) values);
					
					if (TextUtils.isEmpty(values_dec)) {
						Toast.makeText(mContext, values_dec, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (url.contains("mailto:")) {
				// The query was already cut off above when decoding succeeded, so the value is the
				// address part only.
				CharSequence value = url.subSequence("mailto:".length(), url.length());
				
				if (mRedirect != null) {
				mRedirect.WebOpenEmailClient((String)value, subject);
				}
				
				return true;
			}
			else if (url.contains("redir:")) {
				CharSequence value = url.subSequence("redir:".length(), url.length());
				
				if (mListener != null) {
					mListener.RedirectWeb((String)value);
				}
				
				return true;
			}
			else if (!OSUtils.isOnline(mContext)) {  // TODO add disconnect screen	
				if (mContext != null) {
					String msg = mContext.getResources().getString(R.string.web_offline);
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				}
				
				return true;
			}
			else {
				// Every remaining URL is handed to the redirection; returning true keeps the web
				// view from navigating itself.
				if (mRedirect != null) {
					mRedirect.WebOpenWeb(url);
				}
				
				return true;
            }
        }
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// The view's tag holds the HTML to show when the base domain itself loads.
			String page = (String) view.getTag();
			
			// Only an exact match of the base domain, with non-empty tag HTML, is replaced by the
			// tag content.
			if (url.equals(DataSource.getBaseDomain()) && page != null && !TextUtils.isEmpty(page)){
				view.loadDataWithBaseURL(DataSource.getBaseDomain(), page, "text/html", "utf-8", DataSource.getBaseDomain());
			}
			else {
				super.onLoadResource(view, url);
			}
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			try {
				String page = (String) view.getTag();
				
				// serve the page stored in the view's tag instead of loading it
				WebResourceResponse response;
				// Every request whose URL contains the base domain gets the tag HTML, encoded as
				// UTF-8. It also posts showImageScroll(true) regardless of mUseImage.
				if (url.contains(DataSource.getBaseDomain()) && page != null && !TextUtils.isEmpty(page)){
					mHandler.post( new Runnable() {
						public void run() {
							showImageScroll(true);
						}
					});
					InputStream data = new ByteArrayInputStream(page.getBytes("UTF-8"));
                    response = new WebResourceResponse("text/html", "utf-8", data);
				}
				else {
					response = super.shouldInterceptRequest(view, url);
				}

                return response;
            } catch (Exception e) {
            	// Any failure, such as a tag that is not a String, falls back to the default
            	// handling.
            	return super.shouldInterceptRequest(view, url);
            }
		}

	}

	@Override
	public void onClick(View v) {
		// Only clicks on the top image reach the listener, and it receives the view id.
		if (v.getId() == R.id.topImageInner && mClickImage != null) {
			mClickImage.onClickImage(v.getId());
		}
	}


}
