/*
 * Opens a door lock through the SDK's MasterDeviceManagerApi when the button is pressed. A press
 * shows the horizontal progress bar, creates the api on first use, reads the stored key from
 * DataSource and, if the key is valid, starts opening the lock with a callback. When the lock is
 * found, the callback swaps to the circular progress bar; on success it shows a toast for the
 * result code, and on failure it shows the error. Each path that ends the attempt calls
 * finishExecution, which hides both bars.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.oblevex.justinmobile.sdk.ble.IMasterDeviceManagerResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.MasterDeviceManagerApi;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;
import com.oblevex.justinmobile.sdk.model.SaltoAccessKey;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.SaltoKey;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;

// Activity which opens doors.
public class SaltoActivity extends MyStayFragmentActivity {

    private MasterDeviceManagerApi api;
    /**
     * Holds the application context rather than the activity and is reassigned on every onCreate;
     * the api and all toasts use it.
     */
    private static Context mContext;

    private ProgressBar progressBar;
    private ProgressBar progressBarHorizontal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        int id = getTemplateLayoutId(this, "activity_salto", R.layout.activity_salto);
        setContentView(id);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // A multiply colour with zero RGB channels clears the drawable's own colour, and the added
        // theme colour replaces it, tinting the spinner in the theme's primary colour.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(R.color.theme_primary)));

        progressBarHorizontal = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        progressBarHorizontal.getIndeterminateDrawable()
                .setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(R.color.theme_primary)));

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                progressBarHorizontal.setVisibility(View.VISIBLE);
                progressBarHorizontal.setIndeterminate(true);
                try {
                    // The api is created on the first press and then reused for later presses in
                    // this activity instance.
                    if (api == null) {
                        api = new MasterDeviceManagerApi(mContext);
                    }

                    SaltoKey accessKey = DataSource.getSaltoKey();

                    // A null key or one that fails isValid goes to the else branch, which logs,
                    // hides the progress bars and shows a toast.
                    if (accessKey != null && accessKey.isValid()) {
                        SaltoAccessKey virtualKey = new SaltoAccessKey(accessKey.getAccessKey());

                        api.startLockOpening(virtualKey, new IMasterDeviceManagerResultAndDiscoverCallback() {

                            // At this point the indeterminate horizontal bar gives way to the
                            // circular one until a result arrives.
                            public void onPeripheralFound() {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBarHorizontal.setVisibility(View.INVISIBLE);
                            }

                            public void onSuccess(int authResult) {

                                // Result codes other than 1 and 2 leave the text empty, so no
                                // toast is shown, but the progress is still cleared.
                                String alertText = "";

                                // 2 = access rejected, 1 = access granted
                                switch (authResult) {
                                    case 2:
                                        alertText = getString(R.string.salto_access_rejected);
                                        break;
                                    case 1:
                                        alertText = getString(R.string.salto_access_granted);
                                        break;
                                    default: break;
                                }

                                if (alertText.length() != 0) {
                                    Toast.makeText(mContext, alertText, Toast.LENGTH_LONG).show();
                                }

                                finishExecution();

                            }

                            // Failures reported through this callback and a SaltoException thrown
                            // while setting up are handled the same way: the bars are hidden and
                            // the exception message is shown.
                            public void onFailure(SaltoException exception) {
                                finishExecution();
                                Toast.makeText(mContext, "Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();

                            }
                        });

                    } else {
                        Log.d("SaltoActivity", "Salto Key is not valid: " + accessKey);
                        finishExecution();
                        Toast.makeText(mContext, R.string.salto_key_not_valid, Toast.LENGTH_LONG).show();
                    }

                } catch (SaltoException ex) {
                    ex.printStackTrace();
                    finishExecution();
                    Toast.makeText(mContext, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Hides both progress bars; it is the only place they are reset after a press.
     */
    private void finishExecution() {
        progressBar.setVisibility(View.INVISIBLE);
        progressBarHorizontal.setVisibility(View.INVISIBLE);
    }
}
