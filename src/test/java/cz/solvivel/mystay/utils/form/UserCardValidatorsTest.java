package cz.solvivel.mystay.utils.form;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules that the user card (UserActivity) checks each field with, where the card's own tests enter good values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserCardValidatorsTest {

    @Test
    public void emptyNameAndSpacedPhoneOrRoomAreRefused() {
        assertFalse(new NameValidator().isValid(""));
        assertFalse(new PhoneValidator().isValid("123 456"));
        assertFalse(new RoomNumberValidator().isValid("12 A"));
    }
}
