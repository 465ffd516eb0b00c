/*
 * Accepts a value only when it is non-null, non-empty and matches Android's built-in email address
 * pattern.
 */
package cz.solvivel.mystay.utils.form;

import android.text.TextUtils;
import android.util.Patterns;

import cz.solvivel.mystay.utils.FormValidatorInterface;

public class EmailValidator implements FormValidatorInterface {
	
	@Override
	public boolean isValid(String value) {
		return !TextUtils.isEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
	}
}
