/*
 * Shows a chat screen for one menu page: a pull-to-refresh message list, an input field, a user
 * info block and an optional HTML description and photo taken from the page's chat content.
 * onResume starts location updates when a provider and permission allow it and shows cached
 * history from the database. It then either renders the stored page content or requests the page
 * through startLoadById, whose completion arrives in onReceiveBroadcast. updateUI and sendMessage
 * issue Load and Send ChatCmds through ChatCommandTask, which reports back in
 * processCmdTaskResult, and that reloads the list from the database. mLastChatMessageId, taken
 * from the last loaded post, tells each Load where to continue.
 */
package cz.solvivel.mystay.ui.activities.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Chat;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.User;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.ui.activities.UserActivity;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.adapters.ChatAdapter;
import cz.solvivel.mystay.utils.DateUtils;
import cz.solvivel.mystay.utils.OSUtils;
import cz.solvivel.mystay.utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatActivity extends MyStayFragmentActivity implements AdapterView.OnItemClickListener, ChatCommandCallback {

    private PullToRefreshListView mListRefresh;
    private EditText mEditMessage;
    private RelativeLayout mProgressDialog;
    private ChatAdapter mAdapter;
    private ChatCommandTask mChatCmd;
    /**
     * Id of the last post in the most recent database load, or 0 when nothing was loaded. It is
     * sent as last in every Load command.
     */
    private int mLastChatMessageId;
    private View mUserButton;
    private ImageView mPhoto;
    private WebView mPopisek;
    /**
     * id_content of the page's chat content item, set in updateUI and sent with every command. It
     * stays 0 until a Chat content item is found.
     */
    private int mChat_id_content;
    private DatabaseHelper dbHelper;
    private MenuPage mMenuPage;

    private LocationManager mManager;
    private Location mCurrentLocation;
    /**
     * Records whether requestLocationUpdates ran in the latest onResume, so onPause removes only
     * updates that were registered.
     */
    private boolean mReceiveUpdates;
    /**
     * Keeps only the newest fix, which is handed to each ChatCommandTask when that task is
     * created.
     */
    private LocationListener mListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            mCurrentLocation = location;
        }

        public void onProviderDisabled(String provider)
        {

        }

        public void onProviderEnabled(String provider)
        {

        }

        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int layoutID = getTemplateLayoutId(this, "activity_chat", R.layout.activity_chat);
        setContentView(layoutID);

        dbHelper = DatabaseManager.getHelper();
        mManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mReceiveUpdates = false;
        mLastChatMessageId = 0;

        Intent intent = this.getIntent();

        if (intent != null && intent.getExtras() != null) {
            // Without a menu_page extra, mMenuPage stays null and the title, background and
            // page-content steps are skipped.
            mMenuPage = intent.getExtras().getParcelable("menu_page");
        }

        setVisibility(R.id.user_info, !DataSource.hideChatUserInfo());

        setOnClick(R.id.znak, this);
        setOnClick(R.id.backButton, this);
        setOnClick(R.id.iconLeft, this);

        if (mMenuPage != null) {
            setTextView(R.id.textTitle, mMenuPage.title);
        }

        mListRefresh = (PullToRefreshListView) findViewById(R.id.list);

        //SETTING REFRESH MODE -- NONE, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY
        mListRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // A pull from the end runs GetDataTask, which loads messages newer than
        // mLastChatMessageId.
        mListRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetDataTask().execute();
            }
        });

        //SET SCROLL DOWN FOR EVERY NEW MESSAGE
        ListView mList = mListRefresh.getRefreshableView();
        mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Stacking from the bottom keeps a short conversation next to the input field instead of
        // at the top of the list.
        mList.setStackFromBottom(true);

        mEditMessage = (EditText) findViewById(R.id.message);
        mEditMessage.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mEditMessage.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The send action is consumed only when sendMessage returns true. With no user
                // stored, sendMessage returns false and the action falls through to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (sendMessage()) {
                        return true;
                    }
                }
                return false;
            }
        });

        mEditMessage.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event){
                return false;
            }
        });

        mProgressDialog = (RelativeLayout) findViewById(R.id.progressContent);
        mUserButton = findViewById(R.id.user_button);
        mPhoto = (ImageView) findViewById(R.id.photo);
        mPopisek = (WebView) findViewById(R.id.web);

        if (mPopisek != null) {
            WebSettings webSettings = mPopisek.getSettings();
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

            if (mPopisek != null) {
                // On Honeycomb and later the WebView gets a fully transparent background and a
                // software layer. On older versions the webClona view is made visible as well.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    mPopisek.setBackgroundColor(Color.parseColor("#00000000"));
                    mPopisek.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else {
                    View clonaView = findViewById(R.id.webClona);

                    if (clonaView != null) {
                        clonaView.setVisibility(View.VISIBLE);
                    }

                    mPopisek.setBackgroundColor(Color.parseColor("#00000000"));
                }
            }
        }

        setOnClick(mUserButton, this);
        setOnClick(R.id.user_info, this);
        setOnClick(R.id.user_icon, this);
        setOnClick(R.id.user_icon_error, this);
        setOnClick(R.id.send_message, this);

        List<Chat> mRowsData = new ArrayList<>();

        final int rowLayoutID = getTemplateLayoutId(this, "segment_chat", R.layout.segment_chat);
        // The adapter starts empty; loadChatHistory fills it from the database in onResume.
        mAdapter = new ChatAdapter(this, rowLayoutID, R.id.buttonText, mRowsData);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        styleFont();
    }

    /**
     * doInBackground does no work. The task only defers chatLoad to onPostExecute on the main
     * thread, then completes the refresh indicator right after the load has been started.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            chatLoad(mLastChatMessageId);
            mListRefresh.onRefreshComplete();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean use_gps = false;
        String provider = null;

        // GPS is used whenever it is enabled, and the network provider only if GPS is off. With
        // neither enabled, provider stays null and no updates are registered.
        if (mManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
            use_gps = true;
        }

        if (mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !use_gps) {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        // checkPermission may open the permission request itself; in that case this pass continues
        // without updates.
        if (!TextUtils.isEmpty(provider) && mManager != null && checkPermission()) {
            mCurrentLocation = mManager.getLastKnownLocation(provider);

            // Asks for updates at most every 5000 ms, with no distance threshold.
            int minTime = 5 * 1000;
            float minDistance = 0;
            mManager.requestLocationUpdates(provider, minTime, minDistance, mListener);
            mReceiveUpdates = true;

        } else {
            mReceiveUpdates = false;
        }

        // Cached history is shown before any network load. The progress view then stays visible
        // until a command result, an offline check or a broadcast without the updated flag hides
        // it.
        loadChatHistory();

        mProgressDialog.setVisibility(View.VISIBLE);

        if (mMenuPage != null) {
            setBg();
            mMenuPage.loadContentFromDb(dbHelper);
            // Stored content is rendered at once. Otherwise the page is requested, and updateUI
            // runs from onReceiveBroadcast when the update arrives.
            if (mMenuPage.hasContent()) {
                updateUI();
            } else {
                startLoadById(mMenuPage.id_link, UpdateService2.RequestType.UPDATE_SINGLE_PAGE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed only if onResume registered them and the permission check still
        // passes.
        if (mReceiveUpdates && mManager != null && checkPermission()) {
            mManager.removeUpdates(mListener);
        }
    }

    /**
     * Returns true only when fine location is granted. When it is not granted and no rationale
     * should be shown, it also starts a request with code 45. When a rationale is due, nothing is
     * requested and the method still returns false.
     */
    private boolean checkPermission() {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 45);
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The outcome of request 45 is only logged; location updates are registered only by a
        // later onResume.
        switch (requestCode) {
            case 45: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("ChatActivity", "GPS permission granted");
                } else {
                    Log.w("ChatActivity", "GPS permission denied");
                }
                return;
            }
        }
    }

    /**
     * Returns false only when no user is stored, after opening UserActivity with request code 1000
     * so that onActivityResult can refresh the user block. With a user, empty input shows a toast.
     * Otherwise the field is cleared and a Send is issued, followed at once by a Load from
     * mLastChatMessageId. Both of these paths return true.
     */
    public boolean sendMessage() {
        User usr = dbHelper.loadFirstUser();

        if (usr == null) {
            Intent intent = new Intent(this, UserActivity.class);
            this.startActivityForResult(intent, 1000);
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            String str = mEditMessage.getText().toString();
            if (!TextUtils.isEmpty(str)) {
                mEditMessage.getText().clear();
                mProgressDialog.setVisibility(View.VISIBLE);
                // gps and device are passed as null, and chatSend replaces the empty device with
                // "Android".
                chatSend(str, null, null, usr.name);
                chatLoad(mLastChatMessageId);
            } else {
                Toast.makeText(this, R.string.empty_chat_message, Toast.LENGTH_SHORT).show();
            }
            return true; // pro EditText.OnEditorActionListener
        }

        return false; // pro EditText.OnEditorActionListener
    }



    /**
     * Fills the user block, then scans the page content (none without a menu page), then loads
     * new messages.
     */
    public void updateUI() {
        User usr = dbHelper.loadFirstUser();
        if (usr != null) {
            setVisibility(R.id.user_icon_error, false);
            if (mUserButton != null && mUserButton instanceof Button) {
                mUserButton.setBackgroundResource(R.drawable.mystay_button_send_ok);
            }

            String emailName = getResources().getString(R.string.user_email);
            String phoneName = getResources().getString(R.string.user_phone);
            String roomName = getResources().getString(R.string.user_room);

            if (!TextUtils.isEmpty(usr.name)) {
                setTextView(R.id.user_name, usr.name);
            } else {
                setTextView(R.id.user_name, "");
            }

            if (!TextUtils.isEmpty(usr.room)) {
                setTextView(R.id.user_room, roomName + ": " + usr.room);
            } else {
                setTextView(R.id.user_room, "");
            }

            if (!TextUtils.isEmpty(usr.email)) {
                setTextView(R.id.user_email, emailName + ": " + usr.email);
            } else {
                setTextView(R.id.user_email, "");
            }

            if (!TextUtils.isEmpty(usr.phone)) {
                setTextView(R.id.user_phone, phoneName + ": " + usr.phone);
            } else {
                setTextView(R.id.user_phone, "");
            }
        } else {
            setVisibility(R.id.user_icon_error, true);
            if (mUserButton != null && mUserButton instanceof Button) {
                mUserButton.setBackgroundResource(R.drawable.mystay_button_send_error);
            }

            String tmp = "";
            setTextView(R.id.user_name, tmp);
            setTextView(R.id.user_email, tmp);
            setTextView(R.id.user_phone, tmp);
            setTextView(R.id.user_room, tmp);
        }

        List<Content> list = mMenuPage != null ? mMenuPage.getContent() : null;
        if (list != null && list.size() > 0) {
            boolean bgSet = false;
            for (Content cont : list)  {
                if (cont.getContentType() == Content.ContentType.Chat) {
                    // Each Chat item overwrites the id, so a page with several chat items ends
                    // with the last one's id.
                    mChat_id_content = cont.id_content;

                    if (!TextUtils.isEmpty(cont.annotation_image_thumb)) {
                        setVisibility(R.id.photo_container, true);
                        mPhoto.setVisibility(View.VISIBLE);
                        mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        WebUtils.getInstance().loadImg(mPhoto, null, cont.annotation_image_thumb, null);
                    }

                    if (!TextUtils.isEmpty(cont.content) && mPopisek != null) {
                        String htmlFile = WebUtils.getInstance().loadContainerFile("www/chatContainer.html");
                        String htmlFull = WebUtils.getInstance().makeHtml(htmlFile, cont.content, WebUtils.getInstance().loadServerCss());
                        mPopisek.setVerticalScrollBarEnabled(false);
                        mPopisek.setHorizontalScrollBarEnabled(false);
                        mPopisek.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                        mPopisek.loadDataWithBaseURL(DataSource.getBaseDomain(), htmlFull, "text/html", "utf-8", DataSource.getBaseDomain());
                        mPopisek.setTag(htmlFull);
                    }

                } else {
                    // A non-chat item titled background, in any letter case, supplies the
                    // background image. The bg1 drawable is used when no such item exists, and
                    // only if the page has content at all.
                    if ("background".equalsIgnoreCase(cont.getTitle())) {
                        String imageUrl = cont.getAnnotationImage();
                        setBg(imageUrl);
                        bgSet = true;
                    }
                }
            }

            if (!bgSet) {
                setBgDrawable(R.drawable.bg1);
            }
        }

        // The Load runs even when there is no menu page, using whatever mChat_id_content currently
        // holds.
        chatLoad(mLastChatMessageId);
    }

	@Override
	public void onReceiveBroadcast(Intent intent) {
        // Only a broadcast flagged as updated re-reads the page from the database and refreshes
        // the screen; any other broadcast only hides the progress view.
        boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);
        if (updated) {
            if (mMenuPage != null) {
                mMenuPage.loadContentFromDb(dbHelper);
            }
            updateUI();
        } else {
            mProgressDialog.setVisibility(View.GONE);
        }
	}

    public void loadChatHistory() {
        // First tries up to 20 posts newer than the DateUtils.DateOffset(2) value divided by 1000.
        // If that returns nothing, it falls back to the 20 posts that loadChatPosts returns
        // without a cutoff.
        final long dt = DateUtils.DateOffset(2) / 1000;
        List<Chat> list = dbHelper.loadChatPosts(dt, 20);
        if (list == null || list.isEmpty()) {
            list = dbHelper.loadChatPosts(20);
        }

        // Posts with null or empty messages are not shown, but the last list entry still sets
        // mLastChatMessageId whether or not it was added. When nothing loads, the adapter keeps
        // its rows and the id resets to 0.
        if (list != null && list.size() > 0) {
            mAdapter.clear();
            for (Chat chat : list) {
                if (chat.getMessage() != null && !chat.getMessage().isEmpty()) {
                    mAdapter.add(chat);
                }
            }

            mAdapter.notifyDataSetChanged();
            Chat chat = list.get(list.size() - 1);
            mLastChatMessageId = Integer.valueOf(chat.id_message);
        } else {
            mLastChatMessageId = 0;
        }
    }

    @Override
    public ImageView getBgImageView() {
        return (ImageView) findViewById(R.id.bg);
    }

    /**
     * When offline, hides the progress view and shows a toast without issuing anything. Otherwise
     * builds a Load for 20 rows after last_id, with the id from getUniqueID replacing the hashed
     * default that ChatCmd sets.
     */
    public void chatLoad(int last_id) {
        if (!OSUtils.isOnline(this)) {
            mProgressDialog.setVisibility(View.GONE);
            Toast.makeText(this, R.string.network_offline, Toast.LENGTH_SHORT).show();

        } else {
            ChatCmd cmd = new ChatCmd(this, ChatCommand.Load, mChat_id_content);
            cmd.uid = OSUtils.getUniqueID(this);
            cmd.rows = 20;
            cmd.last = last_id;

            // Each call creates a new task that captures the current location at creation;
            // mChatCmd keeps only the latest task.
            mChatCmd = new ChatCommandTask(this, dbHelper, mCurrentLocation);
            mChatCmd.execute(cmd);
        }
    }

    /**
     * Uses the same offline handling as chatLoad. A Send carries the text, sender name and gps
     * with last set to 0, and an empty device is replaced with "Android".
     */
    public void chatSend(String message, String gps, String device, String name) {
        if (!OSUtils.isOnline(this)) {
            mProgressDialog.setVisibility(View.GONE);
            Toast.makeText(this, R.string.network_offline, Toast.LENGTH_SHORT).show();

        } else {
            ChatCmd cmd = new ChatCmd(this, ChatCommand.Send, mChat_id_content);
            cmd.uid = OSUtils.getUniqueID(this);
            cmd.rows = 20;
            cmd.last = 0;
            cmd.message = message;
            cmd.gps = gps;
            cmd.name = name;
            if (TextUtils.isEmpty(device)) {
                device = "Android";
            }
            cmd.device = device;

            mChatCmd = new ChatCommandTask(this, dbHelper, mCurrentLocation);
            mChatCmd.execute(cmd);
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

    public enum ChatCommand {
        Load,
        Send
    }

    @Override
    public void onClick(View v) {
        // znak and iconLeft finish with a FINISH extra, so a caller that checks it in
        // onActivityResult closes as well. backButton finishes without setting a result.
        switch (v.getId()) {
            case R.id.znak:
            case R.id.iconLeft:

                Intent resultData = new Intent();
                resultData.putExtra("FINISH", true);
                setResult(RESULT_OK, resultData);
                finish();
                break;

            case R.id.backButton:
                finish();
                break;

            // Every user entry point opens UserActivity with request code 1000, the same code that
            // sendMessage uses.
            case R.id.user_button:
            case R.id.user_icon:
            case R.id.user_icon_error:
            case R.id.user_info:
                Intent intent = new Intent(this, UserActivity.class);
                this.startActivityForResult(intent, 1000);
                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;

            case R.id.send_message:
                sendMessage();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A FINISH result from a child activity is passed upward, so this screen closes too.
        if (data != null && data.hasExtra("FINISH")) {
            boolean fin = data.getBooleanExtra("FINISH", false);
            if (fin) {
                Intent resultData = new Intent();
                resultData.putExtra("FINISH", true);
                setResult(RESULT_OK, resultData);
                finish();
            }
        }
        // When UserActivity returns OK, the user block is redrawn and a new Load is issued.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            updateUI();
        }
    }

    @Override
    public void processCmdTaskResult(JSONObject json) {
        mProgressDialog.setVisibility(View.GONE);

        try {
            if (json != null) {
                loadChatHistory();

            } else {
                Toast.makeText(this, getResources().getString(R.string.comm_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }
}
