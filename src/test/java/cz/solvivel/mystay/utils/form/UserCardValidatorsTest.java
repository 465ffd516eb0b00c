package cz.solvivel.mystay.utils.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules that the user card (UserActivity) checks each field with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserCardValidatorsTest {

    @Test
    public void nameAndEmailRejectEmptyAndMalformed() {
        assertTrue(new NameValidator().isValid("Jan Novak"));
        assertFalse(new NameValidator().isValid(""));
        assertTrue(new EmailValidator().isValid("guest@example.com"));
        assertFalse(new EmailValidator().isValid("guest@"));
        assertFalse(new EmailValidator().isValid(null));
    }

    @Test
    public void phoneAndRoomAllowOnlyTheirCharacters() {
        assertTrue(new PhoneValidator().isValid("+420-123456"));
        assertFalse(new PhoneValidator().isValid("123 456"));
        assertTrue(new RoomNumberValidator().isValid("12A"));
        assertFalse(new RoomNumberValidator().isValid("12 A"));
        assertFalse(new RoomNumberValidator().isValid(""));
    }
}
