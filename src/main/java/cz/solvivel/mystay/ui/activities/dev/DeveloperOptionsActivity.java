/*
 * Hosts the developer settings fragment in a settings-layout screen and handles its navigation
 * taps. onCreate inflates the layout, registers this activity as click listener for the header
 * views, and puts a FragmentDevSettings into the R.id.settings container. onClick either ends the
 * screen with a FINISH flag for the caller or just closes it.
 */
package cz.solvivel.mystay.ui.activities.dev;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.FragmentDevSettings;

public class DeveloperOptionsActivity extends MyStayFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Resolves the layout by the template name "activity_settings", passing
        // R.layout.activity_settings alongside it.
        int layoutID = getTemplateLayoutId(this, "activity_settings", R.layout.activity_settings);
        setContentView(layoutID);

        // Set click to "znak" icon
        setOnClick(R.id.znak, this);

        // Set click to "back" button
        setOnClick(R.id.backButton, this);

        // Set click to "Home" icon
        setOnClick(R.id.iconLeft, this);
        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        FragmentDevSettings mPrefFragment = new FragmentDevSettings();
        // replace swaps out whatever fragment the container already holds for the new settings
        // fragment.
        mFragmentTransaction.replace(R.id.settings, mPrefFragment);
        mFragmentTransaction.commit();

        setTheme(R.style.SettingsTheme);
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            // The home-style icons return RESULT_OK with FINISH=true so the calling screen can
            // react, while back only finishes and sets no result.
            case R.id.znak:
            case R.id.znak_client:
            case R.id.iconLeft:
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
}
