/*
 * Builds the schedule screen from a JSON file of the current client's entries stored on the
 * device. showEntries reads the whole file into scheduleArray and wraps each object in a
 * CalendarEntry whose Communicator is this activity, then addRow builds one view per entry. The
 * check in button toggles the entry, writes the new check_in_time into the same JSONObject held in
 * scheduleArray, and rewrites the whole file, so the array and the file stay in step.
 * CalendarEntry drives the progress view and companion screens through the Communicator methods at
 * the end.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the entries of "PTD_Schedule_<clientId>.txt", as MainActivity writes it, one row per
 * CalendarEntry: date, time, title, notes and whether it is checked in, with a check in / undo
 * button. Tapping a row opens its companion through CalendarEntry.viewCompanion.
 */
public class ScheduleActivity extends AppCompatActivity implements CalendarEntry.Communicator {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;

    String fileName;
    /**
     * Held for the life of the screen; the row handlers change its objects in place and write all
     * of it back.
     */
    JSONArray scheduleArray;
    ViewGroup entriesHolder;
    View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);

            setContentView(R.layout.schedule_coaching);
            setTitle(R.string.schedule_coaching);
            new CustomColors(mContext).updateScreen(this);

            entriesHolder = (ViewGroup) findViewById(R.id.schedule_holder_coaching);
            progress = findViewById(R.id.schedule_progress_coaching);

            // For example, client 42 reads PTD_Schedule_42.txt.
            fileName = "PTD_Schedule_" + Integer.toString(user.getClientId()) + ".txt";

            showEntries();

        } catch (Exception e) {
            Log.e("Exception", "schedule: " + e.toString());
        }
    }

    public void showEntries() {

        // Old rows are removed even if the file then fails to read, which leaves the list empty.
        entriesHolder.removeAllViews();

        try {
            scheduleArray = new JSONArray(fileHelper.readFromFile(fileName));
        } catch (Exception e) {
            Log.e("Exception", "schedule data: " + e.toString());
            // A missing or unreadable file stops here with no rows and only a log line.
            return;
        }

        for (int i = 0; i < scheduleArray.length(); i++) {
            // Each entry fails on its own: a bad one is logged and skipped, and the rest still
            // show.
            try {
                JSONObject entryObject = scheduleArray.getJSONObject(i);
                CalendarEntry entry = new CalendarEntry(mContext, entryObject);
                // Registered before the row is built, so the entry can call back for progress and
                // companion screens.
                entry.setCommunicator(this);
                addRow(entry, entryObject);
            } catch (Exception e) {
                Log.e("Exception", "schedule entry: " + e.toString());
            }
        }
    }

    private void addRow(final CalendarEntry entry, final JSONObject entryObject) {

        // Inflated without attaching; the row joins the holder only after its text, handlers and
        // state are set.
        final View row = getLayoutInflater().inflate(R.layout.schedule_row_coaching, entriesHolder, false);

        ((TextView) row.findViewById(R.id.schedule_row_when_coaching))
                .setText(entry.getDateText() + "  " + entry.getTimeText());
        ((TextView) row.findViewById(R.id.schedule_row_title_coaching)).setText(entry.getTitle());
        ((TextView) row.findViewById(R.id.schedule_row_notes_coaching)).setText(entry.getNotes());

        Button checkInButton = (Button) row.findViewById(R.id.schedule_row_check_in_coaching);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive check-in time counts as checked in, so the button undoes it; zero or
                // less checks in.
                if (entry.getCheckInTime() > 0) {
                    entry.checkInUndo();
                } else {
                    entry.checkIn();
                }
                // The stored entry follows, so the row shows the same state when opened again.
                try {
                    // Stored as a whole-number string; the cast to long drops any fraction, so
                    // 12.7 would become "12".
                    entryObject.put("check_in_time", Long.toString((long) entry.getCheckInTime()));
                    // Writes the whole array, not just this entry, back over the file.
                    fileHelper.writeToFile(scheduleArray.toString(), fileName);
                } catch (Exception e) {
                    Log.e("Exception", "schedule file: " + e.toString());
                }
                // Refreshes only this row's labels, without rebuilding the list.
                showCheckIn(row, entry);
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entry.viewCompanion();
            }
        });

        // Sets the row's first status and button text before the row appears.
        showCheckIn(row, entry);
        entriesHolder.addView(row);
    }

    private void showCheckIn(View row, CalendarEntry entry) {
        boolean checkedIn = entry.getCheckInTime() > 0;
        ((TextView) row.findViewById(R.id.schedule_row_status_coaching))
                .setText(checkedIn ? R.string.checked_in_coaching : R.string.not_checked_in_coaching);
        ((Button) row.findViewById(R.id.schedule_row_check_in_coaching))
                .setText(checkedIn ? R.string.undo_check_in_coaching : R.string.check_in_coaching);
    }

    // CalendarEntry.Communicator

    @Override
    public void startProgress() {
        // CalendarEntry calls this and stopProgress around its own work; both act on the view
        // found in onCreate.
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopProgress() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public PTDUser getPtdUser() {
        // Hands CalendarEntry the user this screen created.
        return user;
    }

    @Override
    public void viewCompanion(Intent intent) {
        // CalendarEntry builds the intent, and this screen only starts it.
        startActivity(intent);
    }
}
