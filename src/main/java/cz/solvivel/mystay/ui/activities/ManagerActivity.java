package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataManager;
import cz.solvivel.mystay.models.Input;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.User;
import cz.solvivel.mystay.utils.OSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * "Contact the manager": the guest writes a message that is mailed, with the user card, to the
 * addresses of the manager page's content. It is the request form with one message row, and it
 * sends through the form's own mail request.
 */
public class ManagerActivity extends FormActivity {

	private MenuPage mManagerPage;
	private EditText mMessage;
	private List<String> mEmails = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if( extras != null ) {
			mManagerPage = extras.getParcelable("menu_page");
		}

		// The message row is built like a form text row, so the form's message text includes it.
		ViewGroup formContainer = (ViewGroup) findViewById(R.id.formContainer);
		View row = LayoutInflater.from(this).inflate(R.layout.segment_manager_message, formContainer, false);
		Input input = new Input();
		input.type = "text";
		input.name = getString(R.string.manager_message);
		row.findViewById(R.id.tag).setTag(input);
		mMessage = (EditText) row.findViewById(R.id.edit);
		setOnClick(row.findViewById(R.id.submit), this);
		formContainer.addView(row);

		styleFont();
	}

	/**
	 * Runs whenever the form has loaded the page's content; collects the manager addresses.
	 */
	@Override
	public void updateUI() {
		super.updateUI();

		mEmails.clear();
		List<Content> list = DatabaseManager.getHelper().loadContentListByParent(mManagerPage.id_link);
		if( list != null ) {
			for( Content cont : list ) {
				if( cont.getContentType() == Content.ContentType.Manager ) {
					for( ExtraData ed : cont.getExtraData() ) {
						if( ed instanceof ExtraDataManager ) {
							mEmails.addAll(((ExtraDataManager) ed).emails);
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if( v.getId() != R.id.submit ) {
			super.onClick(v);
			return;
		}

		if( OSUtils.isOnline(this) == false ) {
			Toast.makeText(this, R.string.network_offline, Toast.LENGTH_SHORT).show();
			return;
		}
		if( TextUtils.isEmpty(mMessage.getText().toString().trim()) ) {
			Toast.makeText(this, R.string.empty_chat_message, Toast.LENGTH_SHORT).show();
			return;
		}

		// The manager always gets the user card; without one the guest fills it in first.
		User usr = DatabaseManager.getHelper().loadFirstUser();
		if( usr == null ) {
			startActivityForResult(new Intent(this, UserActivity.class), 1000);
			overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
			return;
		}

		SendEmailCmd cmd = new SendEmailCmd(usr.email, TextUtils.join(",", mEmails), mManagerPage.getTitle(), getMessageText(usr));
		cmd.uid = OSUtils.getUniqueID(this);
		cmd.name = usr.name;
		cmd.phone = usr.phone;
		cmd.room = usr.room;

		new ChatCommandTask().execute(cmd);
	}
}
