/*
 * Drives PlannerActivity under Robolectric the way a user would. openPlanner reloads the app data
 * and starts the planner from its menu page. event taps a row or the add button, then runs the
 * EventActivity that the tap starts. rows flattens the list adapter into text for comparison.
 * event needs openPlanner to have set the planner field first, and it hands the EventActivity's
 * result back to the planner before resuming it. pick drives the two picker dialogs in turn,
 * because the time dialog only exists once the date dialog's OK has run.
 */
package cz.solvivel.mystay.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Calendar;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cz.solvivel.mystay.AppHost;
import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.MenuPage;
import cz.solvivel.mystay.models.Planner;
import cz.solvivel.mystay.service.UpdateService2;
import cz.solvivel.mystay.update.UpdateThread;
import cz.solvivel.mystay.utils.DateUtils;

/** The planner lists the guest's events by day; EventActivity adds, edits and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class PlannerTest {

    /**
     * Set by openPlanner; event, row and rows all read the activity from it, so each test must
     * open the planner first.
     */
    private ActivityController<PlannerActivity> planner;

    @After
    public void tearDown() throws Exception {
        // Resets AppHost after every test, so app state left by one test does not carry into the
        // next.
        AppHost.reset();
    }

    @Test
    public void eventAddedEditedAndDeletedShowsInListByDay() throws Exception {
        openPlanner();
        // The reloaded data holds no events, so the list starts empty.
        assertEquals("", rows());
        Calendar start = Calendar.getInstance();
        // Tomorrow at 10 keeps the event in the future and its day header predictable; day is the
        // text that header should show.
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        String day = DateUtils.defaultDateFormat(start.getTimeInMillis(), planner.get());

        event(planner.get().findViewById(R.id.btnAdd), R.id.eventSave, e -> {
            // A new event offers no delete button.
            assertEquals(View.GONE, e.findViewById(R.id.eventDelete).getVisibility());
            ((EditText) e.findViewById(R.id.eventTitle)).setText("Massage");
            pick(e, start);
        });
        // Row 0 is the day header and row 1 the event, which is why the later steps tap row(1).
        assertEquals("[" + day + "] Massage ", rows());

        // Tapping the event row reopens it with its saved title filled in.
        event(row(1), R.id.eventSave, e -> {
            EditText title = e.findViewById(R.id.eventTitle);
            assertEquals("Massage", title.getText().toString());
            title.setText("Thermal massage");
        });
        assertEquals("[" + day + "] Thermal massage ", rows());

        // Deleting the only event of the day also drops its header, leaving nothing.
        event(row(1), R.id.eventDelete, e -> { });
        assertEquals("", rows());
    }

    @Test
    public void unplannedEventsComeFirstAndEachCalendarDayHasAHeader() throws Exception {
        openPlanner();
        Calendar day1 = Calendar.getInstance();
        day1.add(Calendar.DAY_OF_MONTH, 1);
        day1.set(Calendar.HOUR_OF_DAY, 20);
        Calendar day2 = (Calendar) day1.clone();
        day2.add(Calendar.DAY_OF_MONTH, 1);
        day2.set(Calendar.HOUR_OF_DAY, 8);
        // Saved in reverse order, so the expected order can only come from sorting by date, not by
        // insertion.
        for (Calendar c : new Calendar[] { day2, day1 }) {
            Planner p = new Planner();
            p.title = "At " + c.get(Calendar.HOUR_OF_DAY);
            p.dt_start = p.dt_end = c.getTimeInMillis();
            DatabaseManager.getHelper().savePlanner(p);
        }

        // no start picked: not planned
        event(planner.get().findViewById(R.id.btnAdd), R.id.eventSave,
                e -> ((EditText) e.findViewById(R.id.eventTitle)).setText("Some day"));
        // Worked case: day1 is at 20 and day2 at 8 the next day. Sorting by hour alone would put
        // At 8 first, so At 20 under day1's header before At 8 under day2's shows grouping by
        // calendar day. The event saved without a start leads under Nothing planned.
        assertEquals("[Nothing planned] Some day [" + DateUtils.defaultDateFormat(day1.getTimeInMillis(), planner.get())
                + "] At 20 [" + DateUtils.defaultDateFormat(day2.getTimeInMillis(), planner.get()) + "] At 8 ", rows());
    }

    /** Syncs with the hotel server, then opens the planner page as its page button does. */
    private void openPlanner() throws Exception {
        AppHost.reload();
        MenuPage page = DatabaseManager.getHelper().loadPageByType(false, MenuPage.PageType.Planner);
        Intent intent = new Intent(AppHost.app(), PlannerActivity.class).putExtra("menu_page", page);
        planner = Robolectric.buildActivity(PlannerActivity.class, intent).setup();
    }

    /** Taps opener, fills in the EventActivity it starts, taps button there and returns to the planner. */
    private void event(View opener, int button, Consumer<EventActivity> fill) throws Exception {
        opener.performClick();
        // The planner must start EventActivity for a result; the recorded intent is reused both to
        // launch it and to route the result back.
        Intent started = shadowOf(planner.get()).getNextStartedActivityForResult().intent;
        // Pausing and later resuming mirrors another activity covering the planner, so its return
        // path runs as on a device.
        planner.pause();
        EventActivity event = AppHost.launch(EventActivity.class, started);
        fill.accept(event);
        event.findViewById(button).performClick();
        // The tapped button must finish the event screen, otherwise there is no result to deliver.
        assertTrue(event.isFinishing());
        // Passes the result code and data that EventActivity set back to the planner as its
        // activity result.
        shadowOf(planner.get()).receiveResult(started, shadowOf(event).getResultCode(), shadowOf(event).getResultIntent());
        planner.resume();
    }

    /** Picks the start in the date and the time dialog. */
    private static void pick(EventActivity event, Calendar c) {
        event.findViewById(R.id.eventStart).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date dialog's listener, which opens the time dialog that getLatestDialog
        // returns next.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always set to 0; only the hour of c is used.
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The event frame of the list's row at position, as the list shows it. */
    private View row(int position) {
        ListView list = planner.get().findViewById(R.id.list);
        // A null convertView makes the adapter build a fresh row; btnRam is the view inside it
        // whose click opens the event.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.btnRam);
    }

    /** The list as text: headers in brackets, then the events' titles. */
    private String rows() {
        ListAdapter adapter = ((ListView) planner.get().findViewById(R.id.list)).getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Planner p = (Planner) adapter.getItem(i);
            // datumLine marks header rows, whose title is the day text.
            s.append(p.datumLine ? "[" + p.title + "] " : p.title + " ");
        }
        return s.toString();
    }
}
