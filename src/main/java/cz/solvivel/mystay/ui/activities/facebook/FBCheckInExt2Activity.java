/*
 * Posts a Facebook check-in, a message typed by the user plus the configured page as place, and
 * lets the user log out of Facebook. onCreate reads an optional "menu_page" extra for the title
 * and wires the header, check-in and settings buttons to onClick. onClick checks connectivity and
 * then sends the post through AQuery, authenticated with a FacebookHandle that getFbHandle creates
 * lazily. The send and the logout share that one handle. The async callback closes the screen on
 * success or shows Facebook's error text.
 */
package cz.solvivel.mystay.ui.activities.facebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.auth.FacebookHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.OSUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FBCheckInExt2Activity extends MyStayFragmentActivity {

    private FacebookHandle mHandle;
    private EditText mText;

    // Menu Page
    private MenuPage mMenuPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int layoutID = getTemplateLayoutId(this,
                                "activity_fbcheck_in_ext2", R.layout.activity_fbcheck_in_ext2);
        setContentView(layoutID);

        // Get Menu Page from Intent
        final Intent intent = getIntent();
        // Assumes the starting Intent carries extras; without any, getExtras() returns null and
        // this line throws.
        if (intent.getExtras().containsKey("menu_page")) {
            mMenuPage = intent.getExtras().getParcelable("menu_page");
        }

        final TextView title = (TextView)findViewById(R.id.textTitle);
        // With no page or an empty title, the title is made INVISIBLE, which keeps its layout
        // space.
        if (title != null && mMenuPage != null && !TextUtils.isEmpty(mMenuPage.title)) {
            title.setText(mMenuPage.title);
        }
        else if (title != null)
            title.setVisibility(TextView.INVISIBLE);

        final ImageButton mSettings = (ImageButton)findViewById(R.id.btnSettings);
        if (mSettings != null) {
            mSettings.setOnClickListener(this);
        }


        mText = (EditText)findViewById(R.id.text);

        // Set click to check-in button
        final Button mCheckIn = (Button)findViewById(R.id.btnCheckIn);
        if (mCheckIn != null) {
            mCheckIn.setOnClickListener(this);
        }

        // Set click to "Home" icon
        final ImageButton mHome = (ImageButton)findViewById(R.id.iconLeft);
        if (mHome != null) {
            mHome.setOnClickListener(this);
        }

        // Set click to "back" button
        setOnClick(R.id.backButton, this);

        setBg();

        //set customized fonts
        styleFont();
    }

    /**
     * Get Facebook authentication handle, creating it on first use.
     * @return FacebookHandle
     */
    public FacebookHandle getFbHandle() {

        // Created on first use and kept for the activity's life, so a logout through unauth
        // applies to the next check-in too.
        if (mHandle == null) {
            mHandle = new FacebookHandle(this, DataSource.getFbAppId(), DataSource.getFbPermissions());
        }
        return mHandle;
    }

    @Override
    public void onClick(View v) {

        // Lets the base activity handle the tap first, then handles the ids below.
        super.onClick(v);

        int id = v.getId();

        switch (id) {
            case R.id.btnCheckIn: {
                // check whether we are online
                if(!OSUtils.isOnline(this))
                {
                    String tmp = getResources().getString(R.string.network_offline);
                    Toast.makeText(this, tmp, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    String msg = mText.getText().toString();
                    String place = DataSource.getFbPageId();
                    FacebookHandle handle = getFbHandle();
                    String feed = DataSource.getFbFeedUrl();

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("message", msg);
                    params.put("place", place);

                    AQuery mAq = new AQuery(this);
                    // The progress view R.id.progressContent is shown while the request runs, and
                    // the callback fires later on completion.
                    mAq.auth(handle).progress(R.id.progressContent).ajax(feed, params, JSONObject.class, new AjaxCallback<JSONObject>()
                    {
                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            if(json!=null)
                            {
                                try
                                {
                                    // Success means the response has an "id"; JSON without one
                                    // gives no toast and the screen stays open.
                                    if(json.has("id"))
                                    {
                                        Toast.makeText(FBCheckInExt2Activity.this, getResources().getString(R.string.fb_sent), Toast.LENGTH_SHORT).show();
                                        MyStayTracker.trackEvent(FBCheckInExt2Activity.this, "FB Check-in sent");
                                        FBCheckInExt2Activity.this.finish();
                                    }

                                }
                                catch (Exception e)
                                {
                                    Log.e("FBCheckInExt2Activity", "FB Check in error", e);
                                    MyStayTracker.trackEvent(FBCheckInExt2Activity.this, "FB Check-in error");
                                }
                            }
                            else
                            {
                                // Any failure with a status is tracked first. Its error text is
                                // parsed as JSON: {"error":{"message":"A","error_user_msg":"B"}}
                                // toasts "A : B", while "message" alone builds the text but shows
                                // nothing.
                                if(status!=null)
                                {
                                    String txt = status.getError();
                                    try
                                    {
                                        MyStayTracker.trackEvent(FBCheckInExt2Activity.this, "FB Check-in error");
                                        if(!TextUtils.isEmpty(txt))
                                        {
                                            // Error text that is not JSON throws and is swallowed
                                            // by the empty catch, so the user sees no message.
                                            JSONObject objErr = new JSONObject(txt);
                                            if(objErr.has("error"))
                                            {
                                                JSONObject error = objErr.getJSONObject("error");
                                                if(error!=null)
                                                {
                                                    String errMsg = "";

                                                    if(error.has("message"))
                                                        errMsg +=error.getString("message");

                                                    if(error.has("error_user_msg"))
                                                    {
                                                        errMsg+= " : ";
                                                        errMsg +=error.getString("error_user_msg");
                                                        Toast.makeText(FBCheckInExt2Activity.this, errMsg, Toast.LENGTH_SHORT).show();
                                                    }

                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }

                            }
                        }
                    });

                    }
                break;
            }

            // Home
            case R.id.iconLeft: {

                Intent resultData = new Intent();
                resultData.putExtra("FINISH", true);
                setResult(RESULT_OK, resultData);
                finish();
                break;
            }

            case R.id.btnSettings: {

                FacebookHandle handle = getFbHandle();
                // When the handle is not logged in, the user is told so and no logout dialog is
                // shown.
                if (handle != null && !handle.authenticated()) {
                    String txt = getResources().getString(R.string.fb_not_login);
                    Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
                    break;
                }


                String message = getResources().getString(R.string.fb_logout);
                // Let's Logout from FB
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // Setup
                alertDialogBuilder.setCancelable(true)
                        .setMessage(message)
                        .setPositiveButton("Logout", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Closes the dialog, then revokes the handle's authentication.
                                dialog.cancel();

                                // Logout from FB
                                FacebookHandle handle = getFbHandle();
                                if (handle != null) {
                                    handle.unauth();
                                }

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                            }
                        });

                // Show dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                break;
            }

            case R.id.backButton: {

                // Back closes the screen and sets no result, unlike the home icon.
                finish();
                break;
            }
        }
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {

    }

    /**
     * Returns the R.id.bg view of this layout as the background image view.
     */
    @Override
    public ImageView getBgImageView() {

        return (ImageView)findViewById(R.id.bg);
    }
}
