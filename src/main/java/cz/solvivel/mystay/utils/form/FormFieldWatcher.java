package cz.solvivel.mystay.utils.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import cz.solvivel.mystay.ui.activities.UserActivity;
import cz.solvivel.mystay.utils.FormValidatorInterface;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class FormFieldWatcher.
 * Listener for change text in EditText field.
 */
public class FormFieldWatcher implements TextWatcher {

	private UserActivity userActivity;
    private final EditText formField;
	private final String errorMessage;
	private final FormValidatorInterface validator;

    /**
     * Replaced on every edit, so only the check for the latest edit stays pending.
     */
    private Timer timer = new Timer();

	/**
	 * New instance.
	 * @param userActivity the activity whose UI thread shows the error
	 * @param formField the form field
	 * @param errorMessage the error message
	 * @param validator the validator
	 */
	public FormFieldWatcher(UserActivity userActivity, EditText formField, String errorMessage, FormValidatorInterface validator){
		this.userActivity = userActivity;
        this.formField = formField;
		this.errorMessage = errorMessage;
		this.validator = validator;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void afterTextChanged(Editable s) {
        // Debounce: validate only after typing pauses for 500 ms
        timer.cancel();
        // A cancelled Timer cannot schedule again, so each edit needs a fresh one.
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's background thread; setError touches the
                        // view, so it must run on the UI thread.
                        userActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the field when the timer fires, after the pause, so the
                                // latest text is checked.
                                String value = formField.getText().toString();
                                if (!validator.isValid(value)) {
                                    formField.setError(errorMessage);
                                }
                                else {
                                    // Null clears any earlier error once the value passes.
                                    formField.setError(null);
                                }
                            }
                        });
                    }
                },
                500L
        );

	}
}
