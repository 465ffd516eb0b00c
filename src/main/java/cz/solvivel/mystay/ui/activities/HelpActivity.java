/*
 * Shows help HTML passed in the "page_content" extra in a WebView with a transparent background.
 * onCreate sets up the view and its zoom settings. Each onResume wraps the text with the server
 * CSS, rewrites local image references and loads it against the base domain. The close button
 * finishes the activity.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

public class HelpActivity extends MyStayFragmentActivity implements View.OnClickListener {

	private WebView mWeb;
	private String mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// set layout
		int layoutID = getTemplateLayoutId(this, "activity_help", R.layout.activity_help);
		setContentView(layoutID);

		Intent intent = getIntent();
		if (intent.hasExtra("page_content")) {
			mContent = intent.getExtras().getString("page_content");
		}

		setOnClick(R.id.btnClose, this);

		mWeb = (WebView) findViewById(R.id.web);
		if (mWeb != null) {

			// Here is the magic. Use setLayerType() and pass in LAYER_TYPE_SOFTWARE flag s
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mWeb.setBackgroundColor(Color.parseColor("#00000000")); //alpha, red, green, blue
				mWeb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			} else {
				mWeb.setBackgroundColor(Color.parseColor("#00000000"));
			}

			// set WebView settings
			WebSettings webSettings = mWeb.getSettings();
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			if (!OSUtils.is2x()) {
				webSettings.setDisplayZoomControls(true);
			}

		}

		styleFont();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// mContent is overwritten with the rewritten text, so replaceLocalImages runs again on
		// already rewritten HTML on every resume.
		if (mWeb != null && !TextUtils.isEmpty(mContent)) {
			String css = WebUtils.getInstance().loadServerCss();
			// aby fungovali obrazky vo web formate resource
			mContent = WebUtils.getInstance().replaceLocalImages(mContent);

			String htmlFull = WebUtils.getInstance().makeHtmlNoScale(mContent, css);

			mWeb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			mWeb.loadDataWithBaseURL(DataSource.getBaseDomain(), htmlFull, "text/html", "utf-8", null);
			// The tag keeps the exact HTML that was loaded.
			mWeb.setTag(htmlFull);

			// These settings are applied after loading and switch off the zoom support that
			// onCreate enabled.
			WebSettings webSettings = mWeb.getSettings();
			if (webSettings != null) {
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				webSettings.setSupportZoom(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btnClose: {
				finish();
			} break;
		}
	}

	@Override
	public void onReceiveBroadcast(Intent intent) {

	}
}
