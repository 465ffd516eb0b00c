/*
 * Shows one web page full screen inside a WebView and lets the top-bar icons close it. onCreate
 * reads the page address and the client-zone flag from the intent extras. onResume sets up the
 * WebView and loads that address each time the activity comes back, or shows the offline view when
 * there is no connection. MyWebClient toggles the progress overlay around each page load and sends
 * every link through its own loading logic. Closing by icon, or a FINISH_ACTIVITY result from a
 * child activity, returns RESULT_OK with FINISH_ACTIVITY set so the caller can close too.
 */
package cz.solvivel.mystay.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.OSUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebFullscreenActivity extends MyStayFragmentActivity {

    /**
     * Overlay shown while a page loads; it is null when the chosen template layout has no
     * progressContent view, which MyWebClient allows for.
     */
    private RelativeLayout mProgressDialog;
    private WebView mWeb;


    /**
     * Page address from the "url" extra; it stays null when the activity starts without extras.
     */
    private String mUrl;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        int layoutID = getTemplateLayoutId(this, "activity_web_fs", R.layout.activity_web_fs);
        setContentView(layoutID);

        boolean mInClientZone = false;

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            mUrl = intent.getExtras().getString("url");
            mInClientZone = intent.getExtras().getBoolean(ARG_CLIENT_ZONE);

        }

        // Only one of the two logo views is shown: the client-zone variant when the flag is set,
        // the plain one otherwise.
        if (mInClientZone) {
            setVisibility(R.id.znak_client, true);
            setVisibility(R.id.znak, false);
        } else {
            setVisibility(R.id.znak_client, false);
            setVisibility(R.id.znak, true);
        }


        setOnClick(R.id.znak, this);
        setOnClick(R.id.znak_client, this);
        setOnClick(R.id.iconLeft, this);

        mWeb = (WebView)findViewById(R.id.web);


        mProgressDialog = (RelativeLayout) findViewById(R.id.progressContent);

        styleFont();
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {

        // Back steps through the WebView's own history first and leaves the activity only when no
        // earlier page remains.
        if (mWeb.canGoBack()) {
            mWeb.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** {@inheritDoc} */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onResume() {
        super.onResume();

        // The page is reloaded from mUrl on every resume, not only the first, so returning from
        // another activity starts the page over.
        if (mWeb != null && OSUtils.isOnline(this)) {

            setVisibility(mWeb, true);
            setVisibility(R.id.webOffline, false);

            WebSettings webSettings = mWeb.getSettings();
            // Enable pinch to zoom without the zoom buttons
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            if (OSUtils.is40())
                webSettings.setDisplayZoomControls(false);

            // Enable JavaScript
            webSettings.setJavaScriptEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);


            // Remote debugging of web contents is switched on only for debuggable builds, and only
            // on API 19 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                mWeb.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            mWeb.setWebViewClient(new MyWebClient());
            mWeb.loadUrl(mUrl);
        } else {

            setVisibility(mWeb, false);
            setVisibility(R.id.webOffline, true);

        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any child result carrying FINISH_ACTIVITY, whatever its request code, closes this
        // activity and passes the same flag to its own caller, so a whole chain of screens
        // unwinds.
        if (data != null) {

            boolean fin = data.getBooleanExtra(FINISH_ACTIVITY, false);
            if (fin) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(MyStayFragmentActivity.FINISH_ACTIVITY, true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }



    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Both logo variants and the left icon close the screen the same way a finished child
        // does, asking the caller to finish as well.
        if (i == R.id.znak || i == R.id.znak_client || i == R.id.iconLeft) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(MyStayFragmentActivity.FINISH_ACTIVITY, true);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Replaces the base method's logging with nothing, so broadcasts from the update service are
     * ignored here.
     */
    @Override
    public void onReceiveBroadcast(Intent intent) {


    }

    /**
     * Shows the progress overlay when a page starts loading and hides it when the page finishes.
     */
    private class MyWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mProgressDialog != null) mProgressDialog.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mProgressDialog != null) mProgressDialog.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Offline, the link is not followed at all: a toast appears and the current page
            // stays.
            if (!OSUtils.isOnline(WebFullscreenActivity.this)) {

                Context ctx = WebFullscreenActivity.this;
                String msg = ctx.getResources().getString(R.string.web_offline);
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();

            } else {
            // PDF files are shown through the Google Docs viewer
            String urlSmall = url.toLowerCase();
                        // A link ending in .pdf is wrapped in the document viewer address, with
                        // the original URL-encoded. The contains check stops a second wrap:
                        // encoding keeps letters and dots, so "a/b.pdf" becomes "a%2Fb.pdf" and
                        // the viewer link still ends in .pdf. If encoding fails, the link loads
                        // unwrapped.
                        if (urlSmall.endsWith(".pdf") && !urlSmall.contains("http://docs.google.com/gview?embedded=true&url=")) {
                            try {
                                url = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("WebFullscreenActivity", "", e);
                            }
                        }
                        view.loadUrl(url);
            }
            // Returning true tells the WebView not to navigate by itself; every followed link is
            // loaded by the explicit loadUrl above.
            return true;

        }

    }

}
