/*
 * Builds a form screen from the form definition stored as the first extra-data item of a page's
 * content, then sends the entered values by e-mail through a POST request. onCreate reads the
 * page, content and client-zone flag from the intent extras, and onResume loads content from the
 * database when only a page is known. updateUI then turns each Input into an inflated row in
 * mFormContainer and tags the row with its Input. On submit, getMessageText walks those rows in
 * order to build a plain-text body, and ChatCommandTask posts it in the background. The required
 * field decides whether user details must exist before sending; if they are missing, UserActivity
 * is opened first.
 */
package cz.solvivel.mystay.ui.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Content;
import cz.solvivel.mystay.models.DataSource;
import cz.solvivel.mystay.models.ExtraData;
import cz.solvivel.mystay.models.ExtraDataForm;
import cz.solvivel.mystay.models.Input;
import cz.solvivel.mystay.models.Input.FormItemType;
import cz.solvivel.mystay.models.InputOptions;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.User;
import cz.solvivel.mystay.net.OkFormParameters;
import cz.solvivel.mystay.net.OkHttpDownload;
import cz.solvivel.mystay.tracker.MyStayTracker;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.ui.view.AutoResizeTextView;
import cz.solvivel.mystay.utils.OSUtils;

import java.net.URL;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Also serves as the click listener for the pickers' negative buttons, so one
 * onClick(DialogInterface, int) handles cancel for both the date and the time dialog.
 */
public class FormActivity extends MyStayFragmentActivity implements DialogInterface.OnClickListener {

	/**
	 * Holds one child row per form Input, in form order; getMessageText reads the values back from
	 * these children in the same order.
	 */
	private LinearLayout mFormContainer;

	/**
	 * Overlay shown while the form is not yet built and while a submit request is running.
	 */
	private RelativeLayout mProgressDialog;
	private MenuPage mMenuPage;
	/**
	 * Set by updateUI; lets onResume skip rebuilding when content was passed in directly.
	 */
	private boolean mIsInitialized;
	private Content mContentItem;
	private List<Content> mContent;
	private DatabaseHelper dbCtx;
	private DatePickerDialog datePicker = null;
	private TimePickerDialog timePicker = null;
	private String mEmail;
	/**
	 * Starts as the page title and is replaced by the form subject in updateUI; the final value
	 * becomes the e-mail subject.
	 */
	private String mTitle;

	/**
	 * Required user-card fields from the form; null means no user details are needed, which hides
	 * the user bar and skips the user check on submit.
	 */
	private String required;

	private DatePickerDialog.OnDateSetListener mDateStartListener;
	/**
	 * The date button whose Input the date listener updates; it is set just before the dialog
	 * opens.
	 */
	private Button mCurrentDatumButton;
	/**
	 * Reset to false each time a picker opens and set to true by the negative button; the
	 * listeners then clear the value instead of storing the picked one.
	 */
	private boolean mIsCanceled;
	private TimePickerDialog.OnTimeSetListener mTimeStartListener;
	private Button mCurrentTimeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int layoutID = getTemplateLayoutId(this, "activity_form", R.layout.activity_form);
		setContentView(layoutID);
		
		dbCtx = DatabaseManager.getHelper();
		mIsInitialized = false;

		boolean mInClientZone = false;
		
		Intent intent = getIntent();
		if( intent != null && intent.getExtras() != null ) {
			Bundle extras = intent.getExtras();
			
			// A parcelled page takes priority over a numeric page id, which is only looked up in
			// the database as a fallback.
			if( extras.containsKey("menu_page") ) {
				mMenuPage = extras.getParcelable("menu_page");
			} else if( extras.containsKey("page") ) {
				int pageId = extras.getInt("page");

				mMenuPage = dbCtx.loadPageById (pageId);
			}			
			// A content item passed directly makes onResume skip the database lookup.
			mContentItem = extras.getParcelable("content");

			mInClientZone = extras.getBoolean("client_zone", false);
		}

		
		setVisibility( R.id.user_info, DataSource.hideFormUserInfo() == false );
		
		// Exactly one of the two logos is visible, depending on the client-zone flag.
		setVisibility( R.id.znak_client, mInClientZone );
		setVisibility( R.id.znak, mInClientZone == false );
		setOnClick(R.id.znak, this);
		setOnClick(R.id.znak_client, this);
		
		setOnClick(R.id.backButton, this);
		setOnClick(R.id.user_button, this);		
		setOnClick(R.id.user_info, this);		
		setOnClick(R.id.user_icon, this);		
		setOnClick(R.id.user_icon_error, this);

		setOnClick(R.id.iconLeft, this);

		mFormContainer = (LinearLayout) findViewById(R.id.formContainer);
		mProgressDialog = (RelativeLayout) findViewById(R.id.progressContent);

		// This local shadows the field, so the field is assigned through this.mTitle below.
		TextView mTitle = (TextView) findViewById(R.id.textTitle);
		if( mTitle != null && mMenuPage != null ) {
			mTitle.setText(mMenuPage.title);
			mTitle.setVisibility(View.VISIBLE);
			this.mTitle = mMenuPage.title;
		}

		
		// The Input is read from the button's dateInputTag tag, which addDate set, so the same
		// listener serves every date row.
		mDateStartListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if( mCurrentDatumButton != null ) {
					Input itm = (Input) mCurrentDatumButton.getTag(R.id.dateInputTag);
					if( itm != null ) {
						if( mIsCanceled ) {
							itm.clearDate();
						} else {
							itm.setDate(year, monthOfYear, dayOfMonth);
						}
						mCurrentDatumButton.setText( itm.getDateDefaultS(FormActivity.this) );
					}
				}
			}
		};
		// Mirrors the date listener, but uses the timeInputTag tag and the time setters.
		mTimeStartListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int min) {
				if( mCurrentTimeButton != null ) {
					Input itm = (Input) mCurrentTimeButton.getTag(R.id.timeInputTag);
					if( itm != null ) {
						if( mIsCanceled ) {
							itm.clearDate();
						} else {
							itm.setTime(hour, min);
						}
						mCurrentTimeButton.setText( itm.getTimeDefaultS(FormActivity.this) );
					}
				}
			}
		};

		styleFont();
	}


	@Override
	protected void onResume() {
		super.onResume();


		// The overlay stays visible until updateUI hides it; if no content is found, it stays up.
		if( !mIsInitialized ) {
			mProgressDialog.setVisibility(View.VISIBLE);
		}
		// With a page but no content item, the form is reloaded from the database on every resume,
		// and the first child content is used.
		if( mMenuPage != null && mContentItem == null ) {
			setBg();
			
			mContent = dbCtx.loadContentListByParent(mMenuPage.id_link);

			if( mContent != null && mContent.size() > 0 ) {
				mContentItem = mContent.get(0);


				updateUI();

				if( mProgressDialog.getVisibility() == View.VISIBLE ) {
					mProgressDialog.setVisibility(View.GONE);
				}
			}

		} else if( !mIsInitialized && mContentItem != null ) {
			// Direct content is built only once, because updateUI sets mIsInitialized.
			updateUI();
		}

		// Runs on every resume, so the bar reflects any changes made in UserActivity. It must come
		// after updateUI, because required is only set there.
		updateUserBar();
	}

	@Override
	public ImageView getBgImageView() {
		return (ImageView) findViewById(R.id.bg);
	}

	public void updateUserBar() {
		// An existing user hides the error icon and fills each line. Empty fields are written as
		// "", so stale text does not remain.
		if( required != null ) {
			User usr = dbCtx.loadFirstUser();
			if( usr != null ) {
				setVisibility(R.id.user_icon_error, false);
	
				String emailName = getResources().getString(R.string.user_email);
				String phoneName = getResources().getString(R.string.user_phone);
				String roomName = getResources().getString(R.string.user_room);

				if( TextUtils.isEmpty(usr.name) == false ) {
					setTextView(R.id.user_name, usr.name);
				} else {
					setTextView(R.id.user_name, "");
				}
				if( TextUtils.isEmpty(usr.room) == false ) {
					setTextView(R.id.user_room, roomName + ": " + usr.room);
				} else {
					setTextView(R.id.user_room, "");
				}
				if( TextUtils.isEmpty(usr.email) == false ) {
					setTextView(R.id.user_email, emailName + ": " + usr.email);
				} else {
					setTextView(R.id.user_email, "");
				}
				if( TextUtils.isEmpty(usr.phone) == false ) {
					setTextView(R.id.user_phone, phoneName + ": " + usr.phone);
				} else {
					setTextView(R.id.user_phone, "");
				}			
				
			} else {
				// No stored user yet: the error icon is shown and all four lines are blanked.
				setVisibility(R.id.user_icon_error, true);

				String tmp = "";
				setTextView(R.id.user_name, tmp);
				setTextView(R.id.user_email, tmp);
				setTextView(R.id.user_phone, tmp);
				setTextView(R.id.user_room, tmp);
			}
		} else {
			// Nothing is required, so the whole user bar is hidden, whatever onCreate set.
			setVisibility(R.id.user_info, false);
		}
	}

	
	public void updateUI() {
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// Rows are built only for Form content. For any other type the container is left as it is,
		// but the overlay is still hidden and the screen is marked as initialized.
		if( mContentItem != null && mFormContainer != null && mContentItem.getContentType() == Content.ContentType.Form ) {
			List<ExtraData> edList = mContentItem.getExtraData();
			if( edList != null && edList.size() > 0 ) {
				// Only the first extra-data item is used, and it is cast to ExtraDataForm.
				ExtraDataForm form = (ExtraDataForm) edList.get(0);

				if( form != null ) {
					// The form subject and e-mail become the subject and recipient of the message
					// that is sent.
					mTitle = form.subject;
					mEmail = form.email;

					required = form.getRequiredUsercardFields();
					
					// Old rows are removed first, so rebuilding after a database update does not
					// duplicate the form.
					if( mFormContainer.getChildCount() > 0 ) {
						mFormContainer.removeAllViews();
					}
	
					for( Input item : form.inputs ) {
						View ctlRow;
	
						// Each builder inflates a row and stores the Input on its R.id.tag view,
						// which getMessageText later relies on to find the field type.
						switch (item.getType()) {
							case Header:
								ctlRow = addHeader(inflater, item);
								break;
							case Text:
								ctlRow = addText(inflater, item);
								break;
							case Email:
								ctlRow = addEmail(inflater, item);
								break;
							case Number:
								ctlRow = addNumber(inflater, item);
								break;
							case Infotext:
								ctlRow = addInfoText(inflater, item);
								break;
							case Date:
								ctlRow = addDate(inflater, item);
								break;
							case Time:
								ctlRow = addTime(inflater, item);
								break;
							case Select:
								ctlRow = addSelect(inflater, item);
								break;
							case Submit:
								ctlRow = addSubmit(inflater, item);
								break;
							// Unknown types get an empty header layout with no text or Input tag,
							// so getMessageText skips them.
							default:
								int layoutID = getTemplateLayoutId(this, "form_header", R.layout.form_header);
								ctlRow = inflater.inflate(layoutID, mFormContainer, false);
			
								break;
						}
	
						mFormContainer.addView(ctlRow);
					}
					
				}
			}
		}

		mProgressDialog.setVisibility(View.GONE);

		styleFont();

		mIsInitialized = true;		
	}

	private View addSelect(LayoutInflater inflater, Input item) {
		int layoutID = getTemplateLayoutId(this, "segment_form_row_spinner", R.layout.segment_form_row_spinner);
		View ctlRow = inflater.inflate(layoutID, mFormContainer, false);


		View tag = ctlRow.findViewById(R.id.tag);
		final Spinner spin = (Spinner) ctlRow.findViewById(R.id.spinner);
		AutoResizeTextView tv = (AutoResizeTextView) ctlRow.findViewById(R.id.info);		

		if( tv != null ) {
			tv.setMinTextSizeSp(10, this);
			tv.setText(item.label);
		}

		if( spin != null && item.mListOptions != null ) {
			// This option is inserted at index 0, so a spinner left alone reports value "-". For
			// example, options [A, B] become [---, A, B], and position 0 yields "-".
			InputOptions none = new InputOptions("---", "-");
	
			// Tapping the tinted icon opens the spinner, just as tapping the spinner itself does.
			ImageView icon = (ImageView) ctlRow.findViewById(R.id.icon);
			if( icon != null ) {
				int color1 = getResources().getColor( R.color.mystay_form_icon );

				icon.getDrawable().setColorFilter(color1, PorterDuff.Mode.SRC_ATOP );
				icon.invalidate();

				icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						spin.performClick();
					}
				});						
			}

			if( item.mListOptions != null && TextUtils.isEmpty(item.options) ) {
				Input.toOptions(item.options);
			}

			item.mListOptions.add(0, none);

			if( item.mListOptions != null && item.mListOptions.size() > 0 ) {
				SpinnerAdapter adapter = new SpinnerAdapter(	this, 
						android.R.layout.simple_spinner_item,
						item.mListOptions);
		
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spin.setAdapter(adapter);
			}
		}
		
		if( tag != null ) {
			// The Input is stored as the plain tag, without a key, which getMessageText reads
			// through getTag().
			tag.setTag(item);
		}

		return ctlRow;
	}

	private View addSubmit(LayoutInflater inflater, Input item) {
		int layoutID = getTemplateLayoutId(this, "segment_form_row_submit", R.layout.segment_form_row_submit);
		View ctlRow = inflater.inflate(layoutID, mFormContainer, false);

		View tag = ctlRow.findViewById(R.id.tag);
		Button btn = (Button) ctlRow.findViewById(R.id.submit);

		if( btn != null ) {
			btn.setText(item.label);				
			// The submit click goes to this activity's onClick, which is matched by the
			// R.id.submit id.
			btn.setOnClickListener(this);
		}

		if( tag != null ) {
			tag.setTag(item);
		}

		return ctlRow;
	}

	private View addHeader(LayoutInflater inflater, Input item) {
		int layoutID = getTemplateLayoutId(this, "segment_form_row_header", R.layout.segment_form_row_header);
		View ctlRow = inflater.inflate(layoutID, mFormContainer, false);

		View tag = ctlRow.findViewById(R.id.tag);
		AutoResizeTextView tv = (AutoResizeTextView) ctlRow.findViewById(R.id.info);

		if( tv != null ) {
			tv.setMinTextSizeSp(10, this);
			tv.setText(item.text);
		}

		if( tag != null ) {
			tag.setTag(item);
		}

		return ctlRow;
	}
	
	private View addInfoText(LayoutInflater inflater, Input item) {
		int layoutID = getTemplateLayoutId(this, "segment_form_row_infotext", R.layout.segment_form_row_infotext);
		View ctlRow = inflater.inflate(layoutID, mFormContainer, false);

		View tag = ctlRow.findViewById(R.id.tag);
		TextView tv = (TextView) ctlRow.findViewById(R.id.info);

		if( tv != null ) {
			tv.setText(item.text);
			// Info text can span several lines, unlike the label rows.
			tv.setSingleLine(false);
		}

		if( tag != null ) {
			tag.setTag(item);
		}

		return ctlRow;
	}

	private View addNumber(LayoutInflater inflater, Input item) {
		int layoutID = getTemplateLayoutId(this, "segment_form_row_edittext", R.layout.segment_form_row_edittext);
		View ctlRow = inflater.inflate(layoutID, mFormContainer, false);

		View tag = ctlRow.findViewById(R.id.tag);
		AutoResizeTextView tv = (AutoResizeTextView) ctlRow.findViewById(R.id.info);
		EditText et = (EditText) ctlRow.findViewById(R.id.edit);

		if( et != null ) {
			et.setHint(item.label);
			// Restricts the keyboard to digits. The value is still read as text when the message
			// is built.
			et.setInputType(InputType.TYPE_CLASS_NUMBER);		
		}

		if( tv != null ) {
			tv.setMinTextSizeSp(10, this);
			tv.setText(item.label);
		}

		if( tag != null ) {
			tag.setTag(item);
		}

		return ctlRow;
	}

	private View addEmail(LayoutInflater inflater, Input item) {
		int layoutID = getTemplateLayoutId(this, "segment_form_row_edittext", R.layout.segment_form_row_edittext);
		View ctlRow = inflater.inflate(layoutID, mFormContainer, false);

		View tag = ctlRow.findViewById(R.id.tag);
		AutoResizeTextView tv = (AutoResizeTextView) ctlRow.findViewById(R.id.info);
		EditText et = (EditText) ctlRow.findViewById(R.id.edit);

		if( et != null ) {
			et.setHint(item.label);
			// Shows the e-mail keyboard and turns off suggestions.
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);		
		}

		if( tv != null ) {
			tv.setMinTextSizeSp(10, this);
			tv.setText(item.label);
		}

		if( tag != null ) {
			tag.setTag(item);
		}

		return ctlRow;
	}

	private View addTime(LayoutInflater inflater, Input item) {
		int layoutID = getTemplateLayoutId(this, "segment_form_row_time", R.layout.segment_form_row_time);
		View ctlRow = inflater.inflate(layoutID, mFormContainer, false);

		View tag = ctlRow.findViewById(R.id.tag);
		AutoResizeTextView tv = (AutoResizeTextView) ctlRow.findViewById(R.id.info);

		Button btn = (Button) ctlRow.findViewById(R.id.btnTimePicker);

		if( btn != null ) {
			btn.setOnClickListener(this);
			
			// The button shows the Input's current time text, which can be empty until a time is
			// picked.
			String dt = item.getTimeS();
			btn.setText(dt);
			// The Input is stored under a keyed tag so the time listener and getMessageText can
			// recover it from the button.
			btn.setTag(R.id.timeInputTag, item);
		}

		ImageView icon = (ImageView) ctlRow.findViewById(R.id.timeIcon);		
		if( icon != null && icon.getDrawable() != null ) {
			int color1 = getResources().getColor( R.color.mystay_form_icon );

			icon.getDrawable().setColorFilter(color1, PorterDuff.Mode.SRC_ATOP );
			icon.invalidate();

			icon.setOnClickListener(this);
			icon.setTag(R.id.timeInputTag, item);
			// The icon also carries the button, so a tap on the icon updates the button's text
			// when the time is set.
			icon.setTag(R.id.timeButtonTag, btn);
		}


		if( tv != null ) {
			tv.setMinTextSizeSp(10, this);
			tv.setText(item.label);
		}

		if( tag != null ) {
			tag.setTag(item);
		}

		return ctlRow;
	}
	

	private View addDate(LayoutInflater inflater, Input item) {
		int layoutID = getTemplateLayoutId(this, "segment_form_row_date", R.layout.segment_form_row_date);
		View ctlRow = inflater.inflate(layoutID, mFormContainer, false);

		View tag = ctlRow.findViewById(R.id.tag);
		AutoResizeTextView tv = (AutoResizeTextView) ctlRow.findViewById(R.id.info);

		Button btn = (Button) ctlRow.findViewById(R.id.btnDatePicker);

		if( btn != null ) {
			btn.setOnClickListener(this);
			
			String dt = item.getDateS();
			btn.setText(dt);
			// The Input is stored on the button under dateInputTag for the date listener and
			// getMessageText.
			btn.setTag(R.id.dateInputTag, item);
		}

		ImageView icon = (ImageView) ctlRow.findViewById(R.id.dateIcon);		
		if( icon != null && icon.getDrawable() != null ) {
			int color1 = getResources().getColor( R.color.mystay_form_icon );

			icon.getDrawable().setColorFilter(color1, PorterDuff.Mode.SRC_ATOP );
			icon.invalidate();

			icon.setOnClickListener(this);
			icon.setTag(R.id.dateInputTag, item);
			// The icon keeps a reference to its row's date button, so onClick can point
			// mCurrentDatumButton at it.
			icon.setTag(R.id.dateButtonTag, btn);
		}


		if( tv != null ) {
			tv.setMinTextSizeSp(10, this);
			tv.setText(item.label);
		}

		if( tag != null ) {
			tag.setTag(item);
		}

		return ctlRow;
	}

	private View addText(LayoutInflater inflater, Input item) {
		int layoutID = getTemplateLayoutId(this, "segment_form_row_edittext", R.layout.segment_form_row_edittext);
		View ctlRow = inflater.inflate(layoutID, mFormContainer, false);

		View tag = ctlRow.findViewById(R.id.tag);
		AutoResizeTextView tv = (AutoResizeTextView) ctlRow.findViewById(R.id.info);
		EditText et = (EditText) ctlRow.findViewById(R.id.edit);

		if( et != null ) {
			et.setHint(item.label);
			et.setInputType(InputType.TYPE_CLASS_TEXT);		
		}

		if( tv != null ) {
			tv.setMinTextSizeSp(10, this);
			tv.setText(item.label);
		}

		if( tag != null ) {
			tag.setTag(item);
		}

		return ctlRow;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The cancel flag is raised only when a date button has been chosen. The dialog is then
		// dismissed by hand because it was made non-cancelable.
		if( which == DialogInterface.BUTTON_NEGATIVE && mCurrentDatumButton != null ) {
			mIsCanceled = true;
			
			dialog.dismiss();
		}
	}


	@Override
	public void onClick(View v) {
		// These logo and icon clicks return FINISH=true with RESULT_OK, so the calling activity
		// can close as well.
		if( v.getId() == R.id.iconLeft || v.getId() == R.id.znak || v.getId() == R.id.znak_client ) {
			Intent resultData = new Intent();
			resultData.putExtra("FINISH", true);
			setResult(Activity.RESULT_OK, resultData);

			finish();
		} else if( v.getId() == R.id.btnTimePicker || v.getId() == R.id.timeIcon ) {
			Input itm = (Input) v.getTag(R.id.timeInputTag);

			// Without a stored value the picker opens at the current time; for example, at 14:05
			// it shows hour 14 and minute 5.
			Calendar cal = itm.getDate();
			if( cal == null ) {
				cal = Calendar.getInstance();
			}
		
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);


			String cancelString = getString(R.string.photo_cancel);

			mIsCanceled = false;
			// Opened either from the button itself or from the icon, which carries the button in
			// its timeButtonTag tag.
			if(v instanceof Button) {
				Button b = (Button) v;
				mCurrentTimeButton = b;
			} else if(v instanceof ImageView) {
				mCurrentTimeButton = (Button) v.getTag(R.id.timeButtonTag);
			}


			// One dialog is created and reused. updateTime resets it to this row's value, because
			// the constructor values apply only on first creation.
			if( timePicker == null ) {
				timePicker = new TimePickerDialog(this, 
						mTimeStartListener, 
						hour, 
						min,
						true);
			}
			timePicker.updateTime(hour, min);
			// Back and outside taps do not close the dialog, so it closes only through its own
			// buttons; the negative button is routed to onClick(DialogInterface, int).
			timePicker.setCancelable(false);
			timePicker.setButton(DialogInterface.BUTTON_NEGATIVE, cancelString, this);
			timePicker.show();
			
		} else if( v.getId() == R.id.btnDatePicker || v.getId() == R.id.dateIcon ) {
			Input itm = (Input) v.getTag(R.id.dateInputTag);
		
			Calendar cal = itm.getDate();
			if( cal == null ) {
				cal = Calendar.getInstance();
			}
			// Calendar.MONTH is zero-based, and the same base is passed through the listener into
			// Input.setDate.
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);

			String cancelString = getString(R.string.photo_cancel);

			mIsCanceled = false;
			if(v instanceof Button) {
				Button b = (Button) v;
				mCurrentDatumButton = b;
			} else if(v instanceof ImageView) {
				mCurrentDatumButton = (Button) v.getTag(R.id.dateButtonTag);
			}

			// As with the time dialog, one date dialog is reused and updateDate re-syncs it for
			// the row that was tapped.
			if( datePicker == null ) {
				datePicker = new DatePickerDialog(this, 
						mDateStartListener, 
						year, 
						month, 
						day);
			}
			datePicker.updateDate(year, month, day);
			datePicker.setCancelable(false);
			datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, cancelString, this);
			datePicker.show();
		} else if( v.getId() == R.id.user_button || v.getId() == R.id.user_icon || v.getId() == R.id.user_icon_error || v.getId() == R.id.user_info ) {
			Intent intent = new Intent(this, UserActivity.class);

			// UserActivity receives the required field list. Its result, request 1000, refreshes
			// the user bar in onActivityResult.
			intent.putExtra("required_fields", required);
			

			startActivityForResult(intent, 1000);
			overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
		} else if( v.getId() == R.id.submit ) {
			// When offline, nothing is sent; a toast is shown and the overlay is hidden.
			if( OSUtils.isOnline(this) == false ) {
				mProgressDialog.setVisibility(View.GONE);
				Toast.makeText(this, R.string.network_offline, Toast.LENGTH_SHORT).show();
				return;
			}
			

			User usr = null;

			String from = "sender@app.example";
			String name = "";
			String phone = "";
			String room = "";

			//jestlize vyzadujeme userinfo jako povinne, pujdu je nacist ci pouzit nastaveni
			if( required != null ) {
				// The first stored user supplies the sender address, name, phone and room. Without
				// one, the user screen opens and the submit stops, so the user must tap submit
				// again.
				usr = dbCtx.loadFirstUser();
				if( usr != null ) {
					
					from = usr.email;
					name = usr.name;
					phone = usr.phone;
					room = usr.room;
				} else {
					Intent intent = new Intent(this, UserActivity.class);

					intent.putExtra("required_fields", required);

					startActivityForResult(intent, 1000);
					overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );

					return;
				}
			}

			// The user block appears in the body only when user details were required and found.
			String htmlData = getMessageText(usr);

			SendEmailCmd cmd = new SendEmailCmd(from, mEmail, mTitle, htmlData);
			// Overrides the hashed id set by the field initializer with the device's unique id.
			cmd.uid = OSUtils.getUniqueID(this);
			
			//tyto parametry doplnim pokud jsme nutili user info
			cmd.name = name;
			cmd.phone = phone;
			cmd.room = room;

			if( mMenuPage != null ) {
				MyStayTracker.trackEvent (FormActivity.this, mMenuPage.getTitle() + " form submitted");
			}

			// Sending happens in the background. The task shows the overlay and finishes the
			// activity on a successful status.
			ChatCommandTask mAsyncCmd = new ChatCommandTask();
			mAsyncCmd.execute(cmd);
		} else if( v.getId() == R.id.backButton ) {
			finish();
		}
	}

	protected String getMessageText(User usr) {
		StringBuilder sb = new StringBuilder();

		if( mMenuPage.id_link == 11386 ) { //Airport transfer form
			sb.append("Airport transfer online booking:");
			sb.append("\n\r");
			sb.append("\n\r");
		} else if( mMenuPage.id_link == 11387 ) { //Taxi
			sb.append("Taxi online booking:");
			sb.append("\n\r");
			sb.append("\n\r");
		}		
		// The user lines are written in the fixed order name, phone, e-mail, each followed by
		// "\n\r".
		if( usr != null ) {
			sb.append("Name");
			sb.append(": ");
			sb.append(usr.name);
			sb.append("\n\r");
			sb.append("Phone number");
			sb.append(": ");
			sb.append(usr.phone);
			sb.append("\n\r");
			sb.append("Email");
			sb.append(": ");
			sb.append(usr.email);
			sb.append("\n\r");
		}

		if( mFormContainer.getChildCount() > 0 ) {
			int pocet = mFormContainer.getChildCount();

			for( int i = 0; i < pocet; i++ ) {
				View child = mFormContainer.getChildAt(i);
				if( child != null ) {

					EditText et = (EditText) child.findViewById(R.id.edit);
					Spinner sp = (Spinner) child.findViewById(R.id.spinner);
					Button dateButton = (Button) child.findViewById(R.id.btnDatePicker);
					Button timeButton = (Button) child.findViewById(R.id.btnTimePicker);
					
					// Each row is identified by the Input on its R.id.tag view. Rows without that
					// view, such as the default row, add nothing.
					View tagView = child.findViewById(R.id.tag);
					if( tagView != null ) {
						Input inpView = (Input) tagView.getTag();
						if( inpView == null ) {
							inpView = (Input) dateButton.getTag();
						}
						
						if( inpView != null ) {
							// Text-like fields write their stored name and the typed text, for
							// example "guests: 2".
							if( inpView.getType() == FormItemType.Text 
									|| inpView.getType() == FormItemType.Email
									|| inpView.getType() == FormItemType.Number) {
								String text = et.getText().toString();
								
								sb.append(inpView.name);
								sb.append(": ");
								sb.append(text);
								sb.append("\n\r");
							} else if( inpView.getType() == FormItemType.Date ) {
								if( dateButton != null ) {
									Input inp = (Input) dateButton.getTag(R.id.dateInputTag);
									if( inp != null ) {
										sb.append(inp.name);
										sb.append(": ");
										sb.append(inp.getDateS());
										sb.append("\n\r");
									}
								}
							} else if( inpView.getType() == FormItemType.Time ) {
								if( timeButton != null ) {
									Input inp = (Input) timeButton.getTag(R.id.timeInputTag);
									if( inp != null ) {
										sb.append(inp.name);
										sb.append(": ");
										sb.append(inp.getTimeS());
										sb.append("\n\r");
									}
								}
							} else if( inpView.getType() == FormItemType.Select ) {
								// Reads the value, not the label, of the selected option, so the
								// placeholder "---" row yields "-".
								int pos = sp.getSelectedItemPosition();
								SpinnerAdapter sa = (SpinnerAdapter) sp.getAdapter();
								if( sa != null ) {
									String val = sa.getItem(pos).value;
									
									sb.append(inpView.name);
									sb.append(": ");
									sb.append(val);
									sb.append("\n\r");
								}
							}
						}
					}
				}
			}
		}


		// Two blank lines separate the field list from the three closing lines taken from
		// resources.
		sb.append("\n\r");
		sb.append("\n\r");

		sb.append( getResources().getString(R.string.mail_line1 ) );
		sb.append("\n\r");
		sb.append( getResources().getString(R.string.mail_line2) );
		sb.append("\n\r");
		sb.append( getResources().getString(R.string.mail_line3) );
		sb.append("\n\r");
		
		return sb.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1002 ends this screen, and request 1000 refreshes the user bar. Any other result
		// with FINISH=true is passed on to this activity's caller.
		if( requestCode == 1002 ) {
			finish();
		} else if( requestCode == 1000 ) {
			updateUserBar();
		} else if( data != null ) {
			boolean fin = data.getBooleanExtra("FINISH", false);
			if( fin ) {
				Intent resultData = new Intent();
				resultData.putExtra("FINISH", true);
				setResult(Activity.RESULT_OK, resultData);
	
				finish();
			}
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event is dispatched first, so focus changes made by this touch are seen by the check
		// below.
		boolean ret = super.dispatchTouchEvent(event);

		View w = getCurrentFocus();

		if( w != null && w instanceof EditText ) {
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			// Converts the raw screen point into the focused field's parent coordinates. For
			// example, a field at screen x 100 with left 20, touched at raw x 50, gives x = 50 +
			// 20 - 100 = -30, which lies outside 20..right.
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];


			// Only on finger-up outside the focused EditText is the soft keyboard hidden; focus
			// itself is left as it is.
			if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()) ) {

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(w.getWindowToken(), 0);
			}
		}

		return ret;
	}

	
	@Override
	public void onReceiveBroadcast(Intent intent) {
		// When the database update flag is set, the page's content is reloaded and the form is
		// rebuilt.
		boolean updated = intent.getBooleanExtra("cz.solvivel.mystay.updated", false);

		//jestli aplikace databazi updatovala, nactu obsahy znovu
		if( updated && mMenuPage != null ) {
			mContent = dbCtx.loadContentListByParent(mMenuPage.id_link);
			if( mContent != null && mContent.size() > 0 ) {
				mContentItem = mContent.get(0);

				updateUI();
			}//if

			if( mProgressDialog.getVisibility() == View.VISIBLE ) {
				mProgressDialog.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * Carries the fields of one mail request; ChatCommandTask copies them into the POST form.
	 */
	public class SendEmailCmd {
		public String from;
		public String to;
		public String subject;
		public String body;
		/**
		 * Default id taken from the hashed helper. The submit path replaces it with getUniqueID.
		 */
		public String uid = OSUtils.getUniqueHashed(FormActivity.this);
		public int who = 1;
		public String name;
		public String phone;
		public String room;

		public SendEmailCmd(String from, String to, String subject, String body) {
			this.from = from;
			this.to = to;
			this.subject = subject;
			this.body = body;
		}

	}//class

	/**
	 * Shows option labels in the closed spinner and keeps each option's value as the text view's
	 * tag.
	 */
	public class SpinnerAdapter extends ArrayAdapter<InputOptions> {
		public SpinnerAdapter(Context context, int resource, List<InputOptions> objects) {
			super(context, resource, objects);
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A recycled row is reused; otherwise the spinner item template is inflated.
        	View v = convertView;
        	InputOptions rowData = getItem(position);
 
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                int layoutID = getTemplateLayoutId(getContext(), "segment_form_spinner_item", R.layout.segment_form_spinner_item);

                v = inflater.inflate(layoutID, parent, false);
            }
 
            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            if( tv != null ) {
            	tv.setText(rowData.label);
            	tv.setTag(rowData.value);
            }
 
            return v;
        }//getView


		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Drop-down rows come from the resource set in addSelect, and only their text color is
			// changed.
			View v = super.getDropDownView(position, convertView, parent);

            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            if( tv != null ) {
                tv.setTextColor(getResources().getColor(R.color.mystay_form_spinner_popup_text));
            }

            return v;
        }
		
	}//class

	public class ChatCommandTask extends AsyncTask<SendEmailCmd, Integer, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The overlay covers the form while the request runs; onPostExecute hides it again.
			mProgressDialog.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(SendEmailCmd... params) {
			OkHttpDownload web = OkHttpDownload.getInstance();

			try {
				SendEmailCmd cmd = null;
				// A missing command returns null, which onPostExecute reports as a communication
				// error.
				if( params.length > 0 ) {
					cmd = params[0];
				}
				if( cmd == null ) {
					return null;
				}

				// Waits half a second on the worker thread before posting.
				Thread.sleep(500);

				String url = DataSource.getPostMailToUrl();

				OkFormParameters form = new OkFormParameters();

				form.clear();
				form.add("uid", cmd.uid);

				form.add("mailFrom", cmd.from);
				form.add("mailTo", cmd.to);

				form.add("name", cmd.name);
				form.add("phone", cmd.phone);
				form.add("room", cmd.room);

				form.add("subject", cmd.subject);
				form.add("message", cmd.body);

				// Any exception here, including a bad URL, is logged, and null is returned.
				String response = web.post(new URL(url), form);
				// An empty response is treated as a failure and reported as a communication error.
				if( TextUtils.isEmpty(response) ) {
					return null;
				}

				Log.d("FormActivity", "mail send response: " + response);

				// A response that is not valid JSON also ends as null.
				try {
					JSONObject json = new JSONObject(response);
					return json;
				} catch (Exception ex) {

				}

			} catch (Exception ex) {
				Log.e("FormActivity", "SendMailTo", ex);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			boolean status = false;
			String reason = "";
			
			// The overlay is hidden before the result is checked, so it clears on every outcome.
			mProgressDialog.setVisibility(View.GONE);

			try {
				if( json != null ) {
					if( json.has("status") ) {
						// A missing status counts as false, so the form stays open.
						status = json.getBoolean("status");
					}
					if( json.has("reason") ) {
						reason = json.getString("reason");
					}
	
					// On failure, the reason is shown only if the server sent one; otherwise there
					// is no message and the user can retry.
					if( status == false ) {
						if( TextUtils.isEmpty(reason) == false ) {
							Toast.makeText(FormActivity.this, reason, Toast.LENGTH_SHORT).show();
						}
					} else {
						if( TextUtils.isEmpty(reason) == false ) {
							Toast.makeText(FormActivity.this, reason, Toast.LENGTH_SHORT).show();
						}

						// Success closes the form, after showing any reason text as a toast.
						finish();
					}
				} else {
					// A null result, from an empty response, a parse failure or an exception,
					// shows the generic communication error.
					Toast.makeText(FormActivity.this, getResources().getString(R.string.comm_error), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}//class

}
