/*
 * Shows the Facebook menu screen with header navigation and an options menu inflated from
 * R.menu.facebook. onCreate wires the home icon and the back button to onClick. The home icon
 * closes the screen and returns RESULT_OK with a FINISH flag, and back just closes it.
 */
package cz.solvivel.mystay.ui.activities.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;

public class FacebookActivity extends MyStayFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int layoutID = getTemplateLayoutId(this, "activity_facebook", R.layout.activity_facebook);
        setContentView(layoutID);

        // Set click to "Home" icon
        final ImageButton mHome = (ImageButton)findViewById(R.id.iconLeft);
        if (mHome != null) {
            mHome.setOnClickListener(this);
        }

        // Set click to "back" button
        setOnClick(R.id.backButton, this);

        //set customized fonts
        styleFont();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.facebook, menu);

        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            // Marks the result with FINISH=true so the caller knows the user asked for home, not
            // just back.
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

    @Override
    public void onReceiveBroadcast(Intent intent) {

    }
}
