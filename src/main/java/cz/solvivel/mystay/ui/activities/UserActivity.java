/*
 * Shows a form for a guest's name, phone, email and room number, fills it from the first stored
 * user, and on confirmation replaces the stored user with the form contents. The "required_fields"
 * intent extra chooses which fields get a validating text watcher and an asterisk on their label.
 * On first display, onResume copies the stored user into the fields. The OK handler saves only
 * when no field shows an error. The back-style buttons close the screen with different results.
 */
package cz.solvivel.mystay.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.User;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.FormValidatorInterface;
import cz.solvivel.mystay.utils.form.EmailValidator;
import cz.solvivel.mystay.utils.form.FormFieldWatcher;
import cz.solvivel.mystay.utils.form.NameValidator;
import cz.solvivel.mystay.utils.form.PhoneValidator;
import cz.solvivel.mystay.utils.form.RoomNumberValidator;

public class UserActivity extends MyStayFragmentActivity {
	
	/**
	 * Used only to read and rewrite label text when marking required fields.
	 */
	private AQuery aq;
    private EditText mName;
    private EditText mEmail;
    private EditText mPhone;
    private EditText mRoom;
    private DatabaseHelper dbCtx;
    /**
     * Matched by substring, so an extra such as "name,room" makes name and room mandatory. After
     * onCreate it is never null.
     */
    private String requiredFields;
    // Set once the fields hold the stored user (or their own restored text), so a later resume
    // keeps what the user typed since.
    private boolean mFieldsFilled;

    private FormValidatorInterface emailValidator = new EmailValidator();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A non-null bundle means the fields already hold their restored text, so onResume must
        // not overwrite it with the stored user.
        mFieldsFilled = savedInstanceState != null;

        final int layoutID = getTemplateLayoutId(this, "activity_user", R.layout.activity_user);
		setContentView(layoutID);
		
		aq = new AQuery(this);

        Intent intent = getIntent();
        if ((intent != null) && (intent.getExtras() != null)) {
            requiredFields = intent.getExtras().getString("required_fields");
        }
        // An absent or empty extra becomes "", so the contains checks below simply find no
        // required fields.
        if (TextUtils.isEmpty(requiredFields)) {
            requiredFields = "";
        }

        dbCtx = DatabaseManager.getHelper();
		
		mName= (EditText)findViewById(R.id.userName);
		mPhone = (EditText)findViewById(R.id.userPhone);
		mEmail = (EditText)findViewById(R.id.userEmail);
        mRoom = (EditText)findViewById(R.id.userRoom);

		Button mBtnSend = (Button)findViewById(R.id.btnOK);
		// Each view lookup here can return null for a layout that lacks that view, so listeners
		// are attached only to views that exist.
		if(mBtnSend!=null) mBtnSend.setOnClickListener(this);

		setOnClick(R.id.znak, this);
        setOnClick(R.id.znak_client, this);
		setOnClick(R.id.iconLeft, this);
        setOnClick(R.id.backButton, this);

		TextView title = (TextView) findViewById(R.id.textTitle);
		if (title != null) {
            title.setText(R.string.user);
        }

        // A watcher is attached only to required fields, so only these fields can report the
        // errors that the OK handler checks through getError.
        if ((mName != null) && (requiredFields.contains("name"))) {
            final String mReqName = getResources().getString(R.string.required_name);
            mName.addTextChangedListener(new FormFieldWatcher(this, mName, mReqName, new NameValidator()));
            addMandatoryMark(R.id.userNameText);
        }
        if ((mPhone != null) && (requiredFields.contains("phone"))) {
            final String phoneFieldError = getResources().getString(R.string.required_phone);
            mPhone.addTextChangedListener(new FormFieldWatcher(this, mPhone, phoneFieldError, new PhoneValidator()));
            addMandatoryMark(R.id.userPhoneText);
        }
        if ((mEmail != null) && (requiredFields.contains("email"))) {
            final String emailFieldError = getResources().getString(R.string.no_email);
            mEmail.addTextChangedListener(new FormFieldWatcher(this, mEmail, emailFieldError, emailValidator));
            addMandatoryMark(R.id.userEmailText);
        }
        if ((mRoom != null) && (requiredFields.contains("room"))) {
            final String roomFieldError = getResources().getString(R.string.required_room_number);
            mRoom.addTextChangedListener(new FormFieldWatcher(this, mRoom, roomFieldError, new RoomNumberValidator()));
            addMandatoryMark(R.id.userRoomText);
        }
        styleFont();
		setBg();
	}

    // Appends an asterisk to the label of a required field
    private void addMandatoryMark(int textViewId) {
        // Ids that are not positive are ignored.
        if (textViewId > 0) {
            CharSequence text = aq.id(textViewId).getText();
            if (!TextUtils.isEmpty(text)) {
                // For example, a label "Email" becomes "Email*". Empty labels are left unchanged.
                text = text + "*";
                aq.id(textViewId).text(text);
            }
        }
    }

	@Override
    protected void onResume() {
		super.onResume();
		
        // Only the first resume puts the saved values in the fields.
        User usr = dbCtx.loadFirstUser();
        if (usr != null && !mFieldsFilled) {
            mName.setText(usr.name);
            mPhone.setText(usr.phone);
            mEmail.setText(usr.email);
            if (mRoom != null) {
                mRoom.setText(usr.room);
            }
        }
        // Set even when no user is stored, so a later resume keeps whatever has been typed since.
        mFieldsFilled = true;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// These three ids return RESULT_OK with FINISH set to true. Plain OK and back do not
			// send that extra.
			case R.id.iconLeft:
            case R.id.znak_client:
			case R.id.znak:
				Intent resultData = new Intent();
				resultData.putExtra("FINISH", true);
				setResult(RESULT_OK, resultData);
				finish();
				break;

            case R.id.btnOK:
                // A missing room field counts as valid. Any other field with an error blocks
                // saving.
                if (TextUtils.isEmpty(mName.getError()) &&
                    TextUtils.isEmpty(mEmail.getError()) &&
                    TextUtils.isEmpty(mPhone.getError()) &&
                    ((mRoom == null) || (TextUtils.isEmpty(mRoom.getError())))) {

                    User usr = new User();
                    usr.name = mName.getText().toString();
                    usr.phone = mPhone.getText().toString();
                    usr.email = mEmail.getText().toString();
                    if (mRoom != null) {
                        usr.room = mRoom.getText().toString();
                    }

                    try {
                        // Deleting and then saving inside one transaction keeps at most one stored
                        // user. An all-empty form just clears the stored users. An exception skips
                        // setTransactionSuccessful, and the finally block still ends any open
                        // transaction.
                        dbCtx.beginTransaction();
                        dbCtx.deleteAllUsers();
                        if (!isEmpty(usr)) {
                            dbCtx.saveUser(usr);
                        }
                        dbCtx.setTransactionSuccessful();
                    } catch (Exception ignored) {
                    } finally {
                        if (dbCtx.inTransaction()) {
                            dbCtx.endTransaction();
                        }
                    }
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, R.string.form_error, Toast.LENGTH_LONG).show();
                    // The activity stays open so the user can correct the flagged fields.
                    return;
                }
                break;

            case R.id.backButton:
                // Finishes without calling setResult.
                finish();
                break;
		}
	}

    private boolean isEmpty(User usr) {
        boolean result = true;
        if (usr != null) {
            result = TextUtils.isEmpty(usr.name);
            result = result & TextUtils.isEmpty(usr.email);
            result = result & TextUtils.isEmpty(usr.phone);
            result = result & TextUtils.isEmpty(usr.room);
        }
        return result;
    }

    @Override
    public void onReceiveBroadcast(Intent intent) {
    }

    @Override
    public ImageView getBgImageView() {
        // Supplies the background view, presumably for setBg.
        return (ImageView) findViewById(R.id.bg);
    }
}
