/*
 * Checks opening a door lock from the key screen under Robolectric. push sends the key command
 * broadcast and waits until the stored keys change. openSalto follows the module link to the key
 * screen. press taps its button and returns the toast that ends the attempt. A StandInLock built
 * from AUTH's bytes is the lock in range, and AppHost.bluetoothOn decides whether Bluetooth is
 * available to the attempt.
 */
package cz.solvivel.mystay.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.oblevex.commons.util.HexUtils;
import com.oblevex.justinmobile.sdk.ble.BluetoothLeService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.WebViewOpener;
import cz.solvivel.mystay.db.DatabaseManager;
import lockstub.StandInLock;

/** The door key: a key delivered by push opens the lock in range. */
@RunWith(RobolectricTestRunner.class)
public class SaltoActivityTest {

    private static final String AUTH = "000102030405060708090A0B0C0D0E0F";
    /**
     * KEY carries AUTH after the colon, so it matches a StandInLock built from AUTH.
     */
    private static final String KEY = "0A1B2C3D:" + AUTH;
    /**
     * Same part before the colon as KEY but a different one after it, so a lock built from AUTH
     * rejects it.
     */
    private static final String WRONG_KEY = "0A1B2C3D:0F0E0D0C0B0A09080706050403020100";

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void pushedKeyOpensTheLock() throws Exception {
        // A key pushed with an end gets a start one minute before now and is stored as one row.
        push("CNMB", KEY, "4102444800000");
        assertEquals(1, DatabaseManager.getHelper().getSaltoDao().countOf());
        AppHost.bluetoothOn();
        new StandInLock(HexUtils.hexToByteArray(AUTH));
        Activity salto = openSalto();
        assertEquals("Access granted.", press(salto));
    }

    @Test
    public void noLockWrongRevokedOrExpiredKey() throws Exception {
        AppHost.bluetoothOn();
        push("CCMB", WRONG_KEY, null);
        Activity salto = openSalto();
        // The steps depend on their order: with no lock built yet the attempt finds none, then a
        // lock appears but the stored key does not match it.
        assertEquals("Error: No lock found (408)", press(salto));
        new StandInLock(HexUtils.hexToByteArray(AUTH));
        assertEquals("Access rejected.", press(salto));
        // This command removes the stored key, so the row count drops to 0 and press finds no
        // usable key.
        push("CO", WRONG_KEY, null);
        assertEquals(0, DatabaseManager.getHelper().getSaltoDao().countOf());
        assertEquals("Your key is not valid.", press(salto));
        // An end one second in the past makes the new key expired, which gives the same message as
        // having no key.
        push("CNMB", KEY, String.valueOf(System.currentTimeMillis() - 1000));
        assertEquals("Your key is not valid.", press(salto));
    }

    @Test
    public void openingsThatFailEndWithTheirMessageAndLeaveNoReceiver() throws Exception {
        push("CNMB", KEY, "4102444800000");
        Activity salto = openSalto();
        // Bluetooth was not switched on in this test, so the attempt stops on permissions and must
        // hide the progress bar again.
        assertEquals("Error: Bluetooth permissions are missing (404)", press(salto));
        assertEquals(View.INVISIBLE, salto.findViewById(R.id.progressBarHorizontal).getVisibility());

        // a lock whose indications cannot be switched on
        AppHost.bluetoothOn();
        Field fromLock = StandInLock.class.getDeclaredField("fromLock");
        fromLock.setAccessible(true);
        ((BluetoothGattCharacteristic) fromLock.get(new StandInLock(HexUtils.hexToByteArray(AUTH)))).getDescriptors().clear();
        assertEquals("Error: Connection to the lock failed (400)", press(salto));
        Intent gatt = new Intent(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        // A failed attempt must unregister its receiver for the lock service's GATT broadcasts.
        assertTrue(shadowOf(AppHost.app()).getReceiversForIntent(gatt).isEmpty());

        // the lock SDK's service cannot be bound, so connecting fails at once
        shadowOf(AppHost.app()).declareComponentUnbindable(new ComponentName(AppHost.app(), BluetoothLeService.class));
        assertEquals("Error: Connection to the lock failed (400)", press(openSalto()));
        assertTrue(shadowOf(AppHost.app()).getReceiversForIntent(gatt).isEmpty());
    }

    /** Delivers a key command the way the push service does; without end the key has no window. */
    private static void push(String command, String key, String end) throws Exception {
        // Row count before sending. Waiting for any change means a command that leaves the count
        // unchanged fails the assert once runUntil gives up at 10000.
        final long rows = DatabaseManager.getHelper().getSaltoDao().countOf();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("cz.solvivel.thermal")
                .putExtra("salto", "1").putExtra("command", command).putExtra("access_key", key);
        // When an end is given, start is always one minute before now.
        if (end != null) push.putExtra("start", String.valueOf(System.currentTimeMillis() - 60000)).putExtra("end", end);
        AppHost.app().sendBroadcast(push);
        assertTrue(AppHost.runUntil(() -> DatabaseManager.getHelper().getSaltoDao().countOf() != rows, 10000));
    }

    /** Opens the key screen by its link, as a page of the app does. */
    private static Activity openSalto() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        new WebViewOpener(page).shouldOverrideUrlLoading(null, "mystay://module/32/63", null);
        return AppHost.nextActivity(5000);
    }

    /** Presses the button and lets the opening run to its end; returns the toast shown. */
    private static String press(Activity salto) {
        int toasts = ShadowToast.shownToastCount();
        salto.findViewById(R.id.button).performClick();
        // Idles the main looper in 100 ms steps, at most 200 times, until a new toast appears. If
        // none does, the text of the last earlier toast is returned and the assertion compares
        // that.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return ShadowToast.getTextOfLatestToast();
    }

}
