/*
 * Accepts phone values made only of digits, hyphens and plus signs, such as "+420-123"; spaces or
 * an empty string fail.
 */
package cz.solvivel.mystay.utils.form;

import cz.solvivel.mystay.utils.FormValidatorInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneValidator implements FormValidatorInterface {

    static String PHONE_PATTERN = "^[0-9-\\+]+$";

    @Override
    public boolean isValid(String value) {
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(PHONE_PATTERN);
        Matcher m = p.matcher(value);
        return m.matches();
    }
}
