/*
 * Builds an event form around one Planner row. onCreate copies a loaded row into the views and
 * into mStart and mEnd. pickDateTime changes those two times through a date dialog followed by a
 * time dialog. save or delete then writes through the helper from DatabaseManager. The times live
 * only in mStart and mEnd until save copies them into the Planner, and both save and delete set
 * RESULT_OK and finish, so the caller can reload.
 */
package cz.solvivel.mystay.ui.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.db.DatabaseHelper;
import cz.solvivel.mystay.db.DatabaseManager;
import cz.solvivel.mystay.models.Planner;
import cz.solvivel.mystay.ui.activities.base.MyStayFragmentActivity;
import cz.solvivel.mystay.utils.DateUtils;

import java.util.Calendar;

/**
 * Adds a planner event, or edits and deletes the one given by "planner_id". An event whose start
 * is not picked is stored with start and end -1, which the planner lists as not planned.
 */
public class EventActivity extends MyStayFragmentActivity {

    private DatabaseHelper dbCtx;
    /** Null while adding a new event. */
    private Planner mPlanner;

    private EditText mTitle;
    private EditText mLocation;
    private EditText mDescription;
    private Button mStartButton;
    private Button mEndButton;

    /** Picked times in milliseconds, -1 when not picked. */
    private long mStart = -1;
    private long mEnd = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        // getHelper opens the database when needed and sets it on the helper before returning it,
        // so the helper's queries below can run.
        dbCtx = DatabaseManager.getHelper();

        mTitle = (EditText) findViewById(R.id.eventTitle);
        mLocation = (EditText) findViewById(R.id.eventLocation);
        mDescription = (EditText) findViewById(R.id.eventDescription);
        mStartButton = (Button) findViewById(R.id.eventStart);
        mEndButton = (Button) findViewById(R.id.eventEnd);

        Bundle extras = getIntent().getExtras();
        // An intent without planner_id leaves mPlanner null, and the screen then adds a new event.
        if (extras != null && extras.containsKey("planner_id")) {
            mPlanner = dbCtx.loadPlannerById(extras.getInt("planner_id"));
        }

        if (mPlanner != null) {
            mTitle.setText(mPlanner.title);
            mLocation.setText(mPlanner.location);
            mDescription.setText(mPlanner.description);
            mStart = mPlanner.dt_start;
            mEnd = mPlanner.dt_end;
        }
        // The delete button is shown only when editing, because the delete branch of onClick reads
        // mPlanner._id.
        setVisibility(R.id.eventDelete, mPlanner != null);
        // Runs after the stored times are copied, so the buttons show them instead of the
        // placeholder labels.
        updateDateButtons();

        setOnClick(mStartButton, this);
        setOnClick(mEndButton, this);
        setOnClick(R.id.eventSave, this);
        setOnClick(R.id.eventDelete, this);

        styleFont();
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.eventStart) {
            pickDateTime(true);
        } else if (viewId == R.id.eventEnd) {
            pickDateTime(false);
        } else if (viewId == R.id.eventSave) {
            save();
        } else if (viewId == R.id.eventDelete) {
            dbCtx.deleteAllPlannerById(mPlanner._id);
            setResult(RESULT_OK);
            finish();
        }
    }

    private void save() {
        Planner plan = (mPlanner != null) ? mPlanner : new Planner();
        plan.title = mTitle.getText().toString();
        plan.location = mLocation.getText().toString();
        plan.description = mDescription.getText().toString();
        // An end picked without a start is dropped here: both times become -1.
        if (mStart < 0) {
            plan.dt_start = -1L;
            plan.dt_end = -1L;
        } else {
            // Without a picked end the event ends when it starts.
            plan.dt_start = mStart;
            // Example: a start picked for 10:00 with no end picked stores 10:00 as both start and
            // end.
            plan.dt_end = (mEnd < 0) ? mStart : mEnd;
        }

        // When editing, plan is the loaded object itself, so updatePlanner gets the row with its
        // original _id.
        if (mPlanner != null) {
            dbCtx.updatePlanner(plan);
        } else {
            dbCtx.savePlanner(plan);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Asks for the date, then the time, starting from the value already picked or from now.
     */
    private void pickDateTime(final boolean start) {
        long current = start ? mStart : mEnd;
        final Calendar cal = Calendar.getInstance();
        // A time still at -1 leaves the calendar at the current moment, so the dialogs open on
        // now.
        if (current >= 0) {
            cal.setTimeInMillis(current);
        }

        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the date changes here; the hour and minute already in cal become the time
                // dialog's starting values.
                cal.set(year, monthOfYear, dayOfMonth);
                new TimePickerDialog(EventActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, minute);
                        // Seconds and milliseconds are cleared, so a picked 14:30 is stored as
                        // exactly 14:30:00.000.
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        if (start) {
                            mStart = cal.getTimeInMillis();
                        } else {
                            mEnd = cal.getTimeInMillis();
                        }
                        updateDateButtons();
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updateDateButtons() {
        // A time of -1 shows the event_start or event_end label in place of a date.
        mStartButton.setText(mStart >= 0 ? DateUtils.formatDateTime(mStart) : getString(R.string.event_start));
        mEndButton.setText(mEnd >= 0 ? DateUtils.formatDateTime(mEnd) : getString(R.string.event_end));
    }
}
