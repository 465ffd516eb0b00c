/*
 * Shows a debug page listing the app's configuration values in a WebView. getInfoText concatenates
 * each setting from DataSource, plus the GCM registration id read through GCMAux, into an HTML
 * fragment. onCreate loads it with the base domain as base URL. Header taps either close the
 * screen with a FINISH result or just close it.
 */
package cz.solvivel.mystay.ui.activities.dev;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.GCMAux;

public class InfoActivity extends MyStayFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int layoutID = getTemplateLayoutId(this, "activity_dev_info", R.layout.activity_dev_info);
        setContentView(layoutID);


        setOnClick(R.id.backButton, this);

        setTextView(R.id.textTitle, "Debug Info");

        String info = getInfoText();

        WebView webView = (WebView)findViewById(R.id.webView);
        // Uses the base domain as both base URL and history URL, so relative references in the
        // HTML resolve against it.
        webView.loadDataWithBaseURL(DataSource.getBaseDomain(), info, "text/html", "utf-8", DataSource.getBaseDomain());
    }

    /**
     * Each entry is a bold label, a line break and the raw value, separated by blank lines; a null
     * value is concatenated as the text "null".
     */
    private String getInfoText() {

        String res  = "<b>GCM Sender id:</b> <br/>" + DataSource.getGcmSenderId();
        res += "<br/><br/><b>GCM registration id:</b> <br/>" + GCMAux.getRegistrationId(this);
        res += "<br/><br/><b>Google API key:</b> <br/>" + DataSource.getGoogleApiKey();
        res += "<br/><br/><b>GA Tracking id:</b> <br/>" + DataSource.getGaTrackingId();
        res += "<br/><br/><b>Base domain:</b> <br/>" + DataSource.getBaseDomain();
        res += "<br/><br/><b>API Version:</b> <br/>" + DataSource.getApiVersion();
        res += "<br/><br/><b>Proxy list URL:</b> <br/>" + DataSource.getProxyListUrl();
        res += "<br/><br/><b>Facebook app id:</b> <br/>" + DataSource.getFbAppId();
        res += "<br/><br/><b>Facebook permissions:</b> <br/>" + DataSource.getFbPermissions();
        res += "<br/><br/><b>Language:</b> <br/>" + DataSource.getLng();
        res += "<br/><br/><b>Hotel code:</b> <br/>" + DataSource.getHotel();
        res += "<br/><br/><b>Hotel home coordinates:</b> <br/>" + DataSource.getHomeCoords();
        res += "<br/><br/><b>App URL:</b> <br/>" + DataSource.getPagesUrl();
        res += "<br/><br/>";

        return res;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.znak:
            case R.id.znak_client:
            case R.id.iconLeft:
                // Same contract as the other screens: home-style taps hand back RESULT_OK with
                // FINISH=true, and back closes without a result.
                Intent resultData = new Intent();
                resultData.putExtra("FINISH", true);
                setResult(RESULT_OK, resultData);

                finish();
                break;

            case R.id.backButton:
                finish();
                break;
        }
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {

    }
}
