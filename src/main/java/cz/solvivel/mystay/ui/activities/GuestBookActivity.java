/*
 * Shows a guest book page: the menu page and optional content come from intent extras, the
 * content's entries fill a ListView, the first stored user's details fill a header, and new
 * messages are posted in the background. Each resume registers on the bus, shows progress and
 * requests a single-page update for the page's id_link. The resulting broadcast calls updateUI,
 * which reloads user and content from the database and refills the adapter. Sending needs a stored
 * user; otherwise UserActivity opens with request code 1000, and its OK result calls updateUI. A
 * FINISH extra in any result is passed up and closes this activity too.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.solvivel.mystay.BusProvider;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataGuestBook;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.User;
import cz.solvivel.mystay.net.OkFormParameters;
import cz.solvivel.mystay.net.OkHttpDownload;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.DbUtils;
import cz.solvivel.mystay.utils.OSUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GuestBookActivity extends MyStayFragmentActivity implements AdapterView.OnItemClickListener {

	/**
	 * Set only from the "menu_page" extra, yet onResume and updateUI read its id_link.
	 */
	private MenuPage mMenuPage;
	private List<Content> mContentList;
	private Content mContent;
	/**
	 * Content id that messages are posted to; it stays 0 until updateUI finds a content.
	 */
	private int mGuest_id_content;
	private GuestBookAdapter mAdapter;

	/**
	 * Only Send is acted on by GuestBookCommandTask; a command of any other kind posts nothing and
	 * reports a failed post.
	 */
	public enum GuestBookCommand {
		Load,
		Send
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set layout
		int layoutID = getTemplateLayoutId(this, "activity_guest_book", R.layout.activity_guest_book);
		setContentView(layoutID);

		Intent intent = getIntent();

		// If both extras are present, the list comes from the menu page, because "menu_page" is
		// read after "content".
		if (intent.getExtras() != null) {
			// 1. vyplnim hodnotu ...
			if (intent.getExtras().containsKey("content")) {
				mContent = intent.getExtras().getParcelable("content");
				mContentList = null;

			}
			if (intent.getExtras().containsKey("menu_page")) {
				// Provedu nastaveni page a obsahu ..
				mMenuPage = intent.getExtras().getParcelable("menu_page");
				if (mMenuPage != null) {
					mContentList = mMenuPage.getContent();

				}
			}
		}

		// overit jestli je potreba schovat info o uzivateli
		if (DataSource.hideGuestbookUserInfo()) {
			setVisibility(R.id.user_info, false);
		}
		if (mMenuPage != null) {
			if (!TextUtils.isEmpty(mMenuPage.title)) {
				setTextView(R.id.textTitle, mMenuPage.title);
			}
		}

		// vytvorim prazdny zoznam ...
		List<ExtraData> mRowsData = new ArrayList<ExtraData>();

		// The adapter starts empty and is filled by updateUI; getView inflates segment_chat_top
		// itself, so the resource given here does not set how rows look.
		ListView mList = (ListView) findViewById(R.id.list);
		if (mList != null) {
			layoutID = getTemplateLayoutId(this, "segment_chat", R.layout.segment_chat);
			mAdapter = new GuestBookAdapter(this, layoutID, R.id.buttonText, mRowsData);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(this);
		}

		setOnClick(R.id.iconLeft, this);
		setOnClick(R.id.send_message, this);
		setOnClick(R.id.user_button, this);
		setOnClick(R.id.user_info, this);
		setOnClick(R.id.user_icon, this);
		setOnClick(R.id.user_icon_error, this);

		styleFont();
	}

	public void setProgressVisible() {
		setVisibility(R.id.progressContent, true);
	}

	public void setProgressHide() {
		setVisibility(R.id.progressContent, false);
	}

	@Override
	public void onClick(View v) {
		// R.id.znak has a case here, but onCreate sets no listener on it.
		switch (v.getId()) {
			case R.id.iconLeft:
			case R.id.znak:
			{
				// The FINISH extra lets the calling activity close as well, the same way
				// onActivityResult below passes it up.
				Intent resultData = new Intent();
				resultData.putExtra("FINISH", true);
				setResult(RESULT_OK, resultData);
				finish();
			} break;

			case R.id.send_message: {
				MyStayTracker.trackEvent(this, "GuestBook message");
				sendMessage();
			} break;

			case R.id.user_button:
			case R.id.user_icon:
			case R.id.user_icon_error:
			case R.id.user_info: {

				Intent intent = new Intent(this, UserActivity.class);
				startActivityForResult(intent, 1000);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} break;
		}
	}

	/**
	 * Runs on the UI thread and reads the database directly, so it is called after returning from
	 * UserActivity, after a post starts and on each broadcast.
	 */
	public void updateUI() {
		// nahravam zoznam
		DatabaseHelper dbCtx = DatabaseManager.getHelper();
		User usr = dbCtx.loadFirstUser();
		if (usr != null) {
			setVisibility(R.id.user_icon_error, false);
			String emailName = getResources().getString(R.string.user_email);
			String phoneName = getResources().getString(R.string.user_phone);
			String roomName = getResources().getString(R.string.user_room);

			if (!TextUtils.isEmpty(usr.name)) {
				setTextView(R.id.user_name, usr.name);
			} else {
				setTextView(R.id.user_name, "");
			}
			if (!TextUtils.isEmpty(usr.room)) {
				// Label and value are joined as "label: value", so room "12" shows as the
				// user_room string, ": " and then "12".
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
			// With no stored user, the error icon shows and all four fields are emptied so no
			// earlier user's details remain.
			setVisibility(R.id.user_icon_error, true);
			String tmp = "";
			setTextView(R.id.user_name, tmp);
			setTextView(R.id.user_email, tmp);
			setTextView(R.id.user_phone, tmp);
			setTextView(R.id.user_room, tmp);
		}

		// Only the first child of the page is used; if the list comes back empty, mContent keeps
		// its earlier value.
		mContentList = dbCtx.loadContentListByParent(mMenuPage.id_link);
		if (mContentList != null && mContentList.size() > 0) {
			mContent = mContentList.get(0);
		}

		if (mContent != null) {
			mGuest_id_content = mContent.id_content;

			List<ExtraData> extra = mContent.getExtraData();
			// Clearing first makes the list show exactly the content's current extra data, with no
			// rows left over from earlier loads. A layout without a list has no adapter to fill.
			if (mAdapter != null) {
				mAdapter.clear();
				DbUtils.AddAll(mAdapter, extra);
			}
		}

		setProgressHide();
	}

	/**
	 * Returns true only when a user exists and the post was started, not when it succeeded.
	 */
	public boolean sendMessage() {
		boolean sent = false;
		// nahravam zoznam
		DatabaseHelper dbCtx = DatabaseManager.getHelper();
		User usr = dbCtx.loadFirstUser();
		if (usr == null) {
			Intent intent = new Intent(this, UserActivity.class);
			startActivityForResult(intent, 1000);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {

			String str = getEditText(R.id.message).getText().toString();
			// The field is cleared before the post; GuestBookCommandTask puts the text back if the
			// post fails.
			getEditText(R.id.message).getText().clear();
			setProgressVisible();
			guestBookSend(str, usr.name);
			// The post is still running here, so this refresh shows the database as it was before
			// the post.
			updateUI();
			sent = true;
		}
		return sent;
	}

	public void guestBookSend(String message, String name) {
		setProgressVisible();
		// When offline, no task starts and the progress shown above is hidden again at once.
		if (!OSUtils.isOnline(this)) {
			setProgressHide();
			Toast.makeText(this, R.string.network_offline, Toast.LENGTH_SHORT).show();
		} else {
			GuestBookCmd cmd = new GuestBookCmd(GuestBookCommand.Send, mGuest_id_content);
			// Replaces the hashed id set by the constructor, so the form carries this unhashed id.
			cmd.uid = OSUtils.getUniqueID(this);
			cmd.mMessage = message;
			cmd.mLng = DataSource.getLng();
			cmd.mName = name;

			GuestBookCommandTask mGuestbookCmd = new GuestBookCommandTask();
			mGuestbookCmd.execute(cmd);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with unregister in onPause, so broadcasts reach updateUI only while the activity
		// is resumed.
		BusProvider.getInstance().register(this);
		if (mMenuPage != null) {
			setBg();
		}

		setProgressVisible();
		startLoadById(mMenuPage.id_link, UpdateService2.RequestType.UPDATE_SINGLE_PAGE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public ImageView getBgImageView() {
		return (ImageView) findViewById(R.id.bg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			// FINISH is checked first; even after finish() the request-code branch below still
			// runs.
			boolean fin = data.getBooleanExtra("FINISH", false);
			if (fin) {
				Intent resultData = new Intent();
				resultData.putExtra("FINISH", true);
				setResult(RESULT_OK, resultData);
				finish();
			}
		}
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				// navratil som setnym zo save action ..
				updateUI();
			}
		}
	}

	@Override
	public void onReceiveBroadcast(Intent intent) {
		// po prijati z bradcast refreshnem UI
		updateUI();
		setProgressHide();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	public class GuestBookCmd {

		public GuestBookCmd(GuestBookCommand cmd, int idContent) {
			mCmd = cmd;
			uid = OSUtils.getUniqueHashed(GuestBookActivity.this);
			id_content = idContent;
		}

		public GuestBookCommand mCmd;
		public int id_content;
		public String mMessage;
		public String mName;
		public String mLng;
		public String uid;
	}

	/**
	 * doInBackground posts off the UI thread; onPostExecute runs on the UI thread, so it may touch
	 * views.
	 */
	public class GuestBookCommandTask extends AsyncTask<GuestBookCmd, Integer, JSONObject> {

		// The command posted, so that a failed post can put its message back in the field.
		private GuestBookCmd mCmd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(GuestBookCmd... params) {
			// This stays null on an empty response, on a command other than Send or on any
			// exception. onPostExecute reports that, or a false status, as a failed post.
			JSONObject object = null;
			OkHttpDownload web = OkHttpDownload.getInstance();

			try {
				String url = DataSource.getPostGuestBookUrl();

				GuestBookCmd cmd = null;
				if (params.length > 0) {
					cmd = params[0];
					mCmd = cmd;
				}
				if (cmd != null) {
					if (cmd.mCmd == GuestBookCommand.Send) {
						OkFormParameters form = new OkFormParameters();
						form.clear();
						form.add("name", cmd.mName);
						form.add("message", cmd.mMessage);
						form.add("uid", cmd.uid);
						form.add("lng", cmd.mLng);
						// Posts name, message, uid, language and content id as form fields to the
						// guest book URL.
						form.add("id_content", cmd.id_content);

						String response = web.post(new URL(url), form);
						if (!TextUtils.isEmpty(response)) {
							object = new JSONObject(response);
						}
					}
				}
			} catch (Exception ex) {
			}
			return object;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			setProgressHide();
			// A missing response or a "status" that is false or absent both count as failure.
			if (json == null || !json.optBoolean("status")) {
				if (mCmd != null) {
					getEditText(R.id.message).setText(mCmd.mMessage);
				}
				Toast.makeText(GuestBookActivity.this, R.string.comm_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Each row is cast to ExtraDataGuestBook, so every item in the content's extra data must be of
	 * that type.
	 */
	public class GuestBookAdapter extends ArrayAdapter<ExtraData> {

		public GuestBookAdapter(Context context, int resource, int textViewResourceId, List<ExtraData> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			ExtraData rowData = getItem(position);

			// A recycled row is reused as is; only its three text views are overwritten.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int layoutID = getTemplateLayoutId(getContext(), "segment_chat_top", R.layout.segment_chat_top);
				v = inflater.inflate(layoutID, parent, false);
			}

			ExtraDataGuestBook edgb = (ExtraDataGuestBook) rowData;

			TextView textMsg = (TextView) v.findViewById(R.id.textMsg);
			TextView textName = (TextView) v.findViewById(R.id.textName);
			TextView textDate = (TextView) v.findViewById(R.id.textDate);

			textMsg.setText(edgb.message);
			textName.setText(edgb.name);
			textDate.setText(edgb.getDate(GuestBookActivity.this));
			return v;
		}
	}
}
