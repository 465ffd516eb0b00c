/*
 * Accepts room values made only of letters, digits, hyphens and plus signs, such as "B-12"; spaces
 * or an empty string fail.
 */
package cz.solvivel.mystay.utils.form;

import cz.solvivel.mystay.utils.FormValidatorInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RoomNumberValidator implements FormValidatorInterface {

    static String ROOM_PATTERN = "^[a-zA-Z0-9-\\+]+$";

    @Override
    public boolean isValid(String value) {
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(ROOM_PATTERN);
        Matcher m = p.matcher(value);
        return m.matches();
    }
}
