/*
 * Shows one photo, named by the "photo_url" extra, in a zoomable WebView. Each onResume first asks
 * WebUtils for a bitmap. When one comes back, it is PNG-encoded into a base64 data URI inside a
 * small HTML page. Otherwise the image is loaded from the network with a progress view, or, when
 * offline, the screen closes with a toast. The close buttons differ only in whether a FINISH flag
 * goes back to the caller.
 */
package cz.solvivel.mystay.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.androidquery.AQuery;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.io.ByteArrayOutputStream;

public class PhotoSingleActivityExt extends MyStayFragmentActivity {


    private AQuery mAq;
    private String mUrl;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int layoutID = getTemplateLayoutId(this, "activity_photo_single_activity_ext", R.layout.activity_photo_single_activity_ext);
        setContentView(layoutID);

        mAq = new AQuery(this);
        // The launching intent must carry extras; a missing "photo_url" leaves mUrl null for both
        // loading paths in onResume.
        mUrl = getIntent().getExtras().getString("photo_url");

        setOnClick(R.id.backButton, this);
        setOnClick(R.id.znak, this);
        setOnClick(R.id.iconLeft, this);

        styleFont();
	}

    @Override
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
    protected void onResume() {
        super.onResume();

        WebView web = mAq.id(R.id.web).getWebView();
        // A layout without an R.id.web WebView leaves the screen empty, with no loading attempted.
        if (web == null) return;

        Bitmap bmp = WebUtils.getInstance().loadBitmap(mUrl);
        if (bmp != null) {
            String html = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width:100%;} </style></head><body><img src='{IMAGE_PLACEHOLDER}'/></body></html>";

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 changes nothing; the bytes are needed
            // only to build the data URI below.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();


            String imageBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);

            String image = "data:image/png;base64,"+imageBase64;
            // The CSS width of 100% stretches the image to the page width, and body centring keeps
            // the image in the middle.
            html = html.replace("{IMAGE_PLACEHOLDER}", image);

            WebSettings webSettings = web.getSettings();
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            // Pinch zoom stays on, but the on-screen zoom buttons are hidden only where
            // OSUtils.is40 holds.
            if (OSUtils.is40()) {
                webSettings.setDisplayZoomControls(false);
            }
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);

            // The page is loaded against the DataSource base domain, so relative URLs would
            // resolve there; the image itself is inline.
            web.loadDataWithBaseURL(DataSource.getBaseDomain(), html, "text/html", "utf-8", DataSource.getBaseDomain());
            web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            web.setBackgroundColor(Color.WHITE);
        } else {
            if (OSUtils.isOnline(this)) {
                View progress = mAq.id(R.id.progressContent).getView();
                WebUtils.getInstance().loadImg(web, progress, mUrl, true, true, -1);
            } else {
                Toast.makeText(this, R.string.img_offline, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
    }

    @Override
    public void onClick(View v) {
        // Returning FINISH=true lets a caller such as PlannerActivity close itself too in
        // onActivityResult; the back button closes only this screen and sends no such flag.
        if (v.getId() == R.id.iconLeft || v.getId() == R.id.znak) {
            Intent resultData = new Intent();
            resultData.putExtra("FINISH", true);
            setResult(RESULT_OK, resultData);
            finish();
        } else if (v.getId() == R.id.backButton) {
            finish();
        }
    }
}
