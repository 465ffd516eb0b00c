/*
 * Hosts FragmentSettings in the R.id.settings container and offers two ways out. znak, znak_client
 * and the left icon return RESULT_OK with the extra FINISH set to true, while the back button
 * finishes without setting a result, so the caller gets the default RESULT_CANCELED.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.fragments.FragmentSettings;

public class SettingsActivity extends MyStayFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        int id = getTemplateLayoutId(this, "activity_settings", R.layout.activity_settings);
        setContentView(id);

        setOnClick(R.id.znak, this);
        setOnClick(R.id.backButton, this);
        setOnClick(R.id.iconLeft, this);

        // The fragment replaces whatever is in the settings container, so the layout must define
        // R.id.settings.
        getFragmentManager().beginTransaction().replace(R.id.settings, new FragmentSettings()).commit();

        setTheme(R.style.SettingsTheme);
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
    }

    @Override
    public void onClick(View v) {

        int i = v.getId();
        if (i == R.id.znak || i == R.id.znak_client || i == R.id.iconLeft) {
            Intent resultData = new Intent();
            resultData.putExtra("FINISH", true);
            setResult(RESULT_OK, resultData);
            finish();
        } else if (i == R.id.backButton) {
            finish();
        }
    }
}
