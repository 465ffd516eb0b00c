/*
 * Accepts any name that is neither null nor an empty string; whitespace-only input passes.
 */
package cz.solvivel.mystay.utils.form;

import android.text.TextUtils;

import cz.solvivel.mystay.utils.FormValidatorInterface;

public class NameValidator implements FormValidatorInterface {
	
	@Override
	public boolean isValid(String value) {
		return !TextUtils.isEmpty(value);
	}
}
