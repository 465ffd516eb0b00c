/*
 * Handles page events and link clicks for a WebView that shows a menu page. Page start shows the
 * optional progress layout, and page finish or an error hides it. shouldOverrideUrlLoading()
 * decodes the link, takes out a subject parameter and routes it by kind: images open in a photo
 * activity, app and geo links go to WebViewOpener, and phone and mail links open the dialer or a
 * mail client. Other links open in a fullscreen web activity when online. When the WebView's tag
 * holds an HTML string, requests to the base domain are answered from that string.
 */
package cz.solvivel.mystay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.ui.activities.PhotoSingleActivityExt;
import cz.solvivel.mystay.ui.activities.WebFullscreenActivity;
import cz.solvivel.mystay.utils.ContextUtils;
import cz.solvivel.mystay.utils.OSUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class WebClient extends WebViewClient {

	private final Activity activity;
	private final RelativeLayout mProgressDialog;
	/**
	 * May be null; its title, when not empty, goes to WebViewOpener with app and geo links.
	 */
	private final MenuPage mMenuPage;
	private WebViewOpener mWebOtvirak;

	public WebClient(Activity activity, RelativeLayout progressDialog, MenuPage menuPage) {
		super();
		this.activity = activity;
		this.mWebOtvirak = new WebViewOpener(activity);
		this.mProgressDialog = progressDialog;
		this.mMenuPage = menuPage;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log.w("WebClient", "### WEB: onPageStarted: " + url);
		if (mProgressDialog != null) mProgressDialog.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.w("WebClient", "### WEB: onPageFinished: " + url);
		if (mProgressDialog != null) mProgressDialog.setVisibility(View.GONE);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.w("WebClient", "### WEB: onReceivedError: " + description);
		if (mProgressDialog != null) mProgressDialog.setVisibility(View.GONE);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String urlEncoded) {  // HANDLES STANDARD LINKS AND CALLBACKS

		String urlSubject = "subject";
		String urlTel = "tel:";
		String urlGeo = "geo:";
		String urlMailTo = "mailto:";
		String urlCallback = "mystay://alert/"; //reserved url for buttons with callback
		String urlMyStay = "mystay://";

		String url = "";

		Log.w("WebClient", "URL:" + urlEncoded);

		try {
			// A web link is passed on as it is; other links are decoded, or kept as they are if
			// decoding fails. A tel: link keeps its "+".
			if (urlEncoded.startsWith(urlTel)) {
				// URLDecoder turns a plain '+' into a space, so it is escaped first; tel:+123
				// becomes tel:%2B123 and decodes back to tel:+123.
				urlEncoded = urlEncoded.replaceFirst(urlTel + "\\+", urlTel + "%2B");
			}
			// URLDecoder throws IllegalArgumentException on a malformed escape such as a trailing
			// '%', which the catch handles by keeping the link undecoded.
			url = urlEncoded.startsWith("http") ? urlEncoded : URLDecoder.decode(urlEncoded, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			Log.w("WebClient", "Can't decode url: " + urlEncoded, e);
			url = urlEncoded;
		}

		String subject = null;

		if (!TextUtils.isEmpty(url)) {
			try {
				String urlSmall = url.toLowerCase();
				// Image links end here and return true, so none of the branches below run for
				// them.
				if (urlSmall.endsWith(".jpg") || urlSmall.endsWith(".jpeg") || urlSmall.endsWith(".png")) {
					Intent intent = new Intent(activity, PhotoSingleActivityExt.class);
					intent.putExtra("photo_url", url);
					activity.startActivity(intent);
					return true;
				} else if (urlSmall.endsWith(".pdf") && !urlSmall.contains("http://docs.google.com/gview?embedded=true&url=")) {
					url = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
				}

				// check if I have parameter subject
				int pos = url.indexOf("?");
				if (pos >= 0) {
					String params = url.substring(pos + 1);
					String[] parameters = params.split("&");
					if (parameters.length > 0) {
						String[] keyValues = params.split("=");
						if (keyValues.length == 2) {
							if (keyValues[0].equals(urlSubject)) {
								subject = keyValues[1];
								url = url.substring(0, pos);
							}
						}
					}
				}

			} catch (Exception e) {
				Log.e("WebClient", "Url decode", e);
			}
		}

		boolean handled;

		// App and geo links are checked first, and WebViewOpener's answer decides whether the
		// WebView loads the link itself.
		if (url.contains(urlMyStay) || url.contains(urlGeo)) {

			String activityUrl = null;
			if (mMenuPage != null && !TextUtils.isEmpty(mMenuPage.title))
				activityUrl = mMenuPage.title;

			handled = mWebOtvirak.shouldOverrideUrlLoading(view, url, activityUrl);

		} else if (url.contains(urlTel)) {

			// The number is the text after the four characters of tel:.
			String value = (String) url.subSequence(urlTel.length(), url.length());
			ContextUtils.openPhoneCall(value, activity);
			handled = true;

		} else if (url.contains(urlCallback)) {
			// Show the message carried by the callback url
			try {
				String value = (String) url.subSequence(urlCallback.length(), url.length());
				// Get value
				String values_dec = Uri.decode(value);
				if (!TextUtils.isEmpty(values_dec)) {
					Toast.makeText(activity, values_dec, Toast.LENGTH_SHORT).show();
				}
				handled = true;
			} catch (Exception e) {
				e.printStackTrace();
				handled = true;
			}

		} else if (url.contains(urlMailTo)) {

			// The address is the text after mailto:; with a subject, the extended mail call
			// receives the subject as well.
			String value = (String) url.subSequence(urlMailTo.length(), url.length());
			if (!TextUtils.isEmpty(subject)) {
				ContextUtils.openEmailClientExt(value, subject, "", activity);
			} else {
				ContextUtils.openEmailClient(value, activity);
			}

			return true;

		} else {

			// When offline, a toast is shown and true is returned, so the WebView does not try the
			// link either.
			if (!OSUtils.isOnline(activity)) {
				String msg = activity.getResources().getString(R.string.web_offline);
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				return true;
			}

			Intent intent = new Intent(activity, WebFullscreenActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("client_zone", false);
			// Request code 3000 marks this result; returning true below stops the WebView from
			// loading the link in place.
			activity.startActivityForResult(intent, 3000);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			handled = true;
		}

		return handled;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		Log.w("WebClient", "### WEB: onLoadResource: " + url);
		// The tag is read as the page's HTML; reloading uses the base domain as both base and
		// history url, so relative links in the string resolve against it.
		String page = (String) view.getTag();
		// If the view's tag holds HTML and the base domain itself is loaded, the page is
		// reloaded from that string.
		if (url.equals(DataSource.getBaseDomain()) &&
				(page != null && !TextUtils.isEmpty(page)))
			view.loadDataWithBaseURL(DataSource.getBaseDomain(), page, "text/html", "utf-8", DataSource.getBaseDomain());
		else
			super.onLoadResource(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		Log.w("WebClient", "WEB load: " + url);
		WebResourceResponse response;
		try {
			String page = (String) view.getTag();
			if (url.contains(DataSource.getBaseDomain()) &&
					(page != null && !TextUtils.isEmpty(page))) {
				InputStream in = new ByteArrayInputStream(page.getBytes("UTF-8"));
				response = new WebResourceResponse("text/html", "utf-8", in);
			} else {
				response = super.shouldInterceptRequest(view, url);
			}
		} catch (Exception e) {
			response = super.shouldInterceptRequest(view, url);
		}
		return response;
	}
}
