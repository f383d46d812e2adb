/*
 * Displays one day's food entries from a locally stored JSON diary, and offers the static helpers
 * dayToShow and pickDay, which Adherence also uses. onCreate resolves the day from the intent and
 * calls showDay. showDay finds the diary file through a per-client preferences id, reads the day's
 * array and adds one two-line row per entry. pickDay never changes the current screen in place: it
 * starts a new instance of the caller's own class with the chosen day and finishes the old one.
 */
package com.taldarel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.taldarel.support.FileHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one day of the stored food diary, "PTD_food_diary_<id>.txt" as MainActivity writes it:
 * {"yyyy-MM-dd": [{meal, food}]}. The day is today when the "dateSet" extra is "no", else the
 * "date" extra. The menu picks another day and opens this screen again for it.
 */
public class FoodDiary extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;

    String shownDate;
    ViewGroup entriesHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);

            setContentView(R.layout.food_diary_coaching);
            setTitle(R.string.food_diary_coaching);
            new CustomColors(mContext).updateScreen(this);

            entriesHolder = (ViewGroup) findViewById(R.id.food_diary_holder_coaching);

            shownDate = dayToShow(getIntent());

            showDay();

        } catch (Exception e) {
            Log.e("Exception", "food diary: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pick_day_coaching, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pick_day_coaching) {
            pickDay(this, shownDate);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static SimpleDateFormat dayFormat() {
        // Returns a new SimpleDateFormat on each call, so callers never share one; the fixed
        // locale makes the "yyyy-MM-dd" keys come out the same on any device.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    }

    public void showDay() {

        TextView dateView = (TextView) findViewById(R.id.food_diary_date_coaching);
        dateView.setText(shownDate);

        entriesHolder.removeAllViews();

        // The sheet id is the one MainActivity stored for this client.
        SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // Client 42 reads "FDIdForUser42"; with nothing stored the id is 0 and the file is
        // PTD_food_diary_0.txt.
        int foodDiaryId = prefs.getInt("FDIdForUser" + Integer.toString(user.getClientId()), 0);
        String fileName = "PTD_food_diary_" + Integer.toString(foodDiaryId) + ".txt";
        String data = fileHelper.readFromFile(fileName);

        JSONArray dayEntries = null;
        try {
            // A missing day gives null from optJSONArray, and data that cannot be parsed throws,
            // which also leaves it null.
            dayEntries = new JSONObject(data).optJSONArray(shownDate);
        } catch (Exception e) {
            Log.e("Exception", "food diary data: " + e.toString());
        }

        // A missing day and an empty array both show the single no-entries line.
        if (dayEntries == null || dayEntries.length() == 0) {
            TextView none = new TextView(mContext);
            none.setText(R.string.no_entries_coaching);
            entriesHolder.addView(none);
            return;
        }

        for (int i = 0; i < dayEntries.length(); i++) {
            JSONObject entry = dayEntries.optJSONObject(i);
            // attachToRoot false lets the row take the holder's layout params, and addView below
            // attaches it once.
            View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, entriesHolder, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(entry.optString("meal"));
            ((TextView) row.findViewById(android.R.id.text2)).setText(entry.optString("food"));
            entriesHolder.addView(row);
        }
    }

    /** The day to show: today when the "dateSet" extra is "no", else the "date" extra. */
    public static String dayToShow(Intent intent) {
        if ("no".equals(intent.getStringExtra("dateSet"))) {
            return dayFormat().format(new Date());
        }
        // Any other dateSet value, including a missing one, uses the "date" extra as given, which
        // may be null.
        return intent.getStringExtra("date");
    }

    /** Picks another day and shows it on a new screen of the same kind, which replaces this one. */
    public static void pickDay(final Activity screen, String shownDate) {

        Calendar c = Calendar.getInstance();
        try {
            // parse throws on a null or badly formed day, and the catch then leaves c at the
            // current time.
            c.setTime(dayFormat().parse(shownDate));
        } catch (Exception e) {
            // an unreadable day starts the picker on today
        }

        new DatePickerDialog(screen, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // The picker's month is zero-based, as Calendar expects, so it goes straight into
                // set; March arrives as 2 and formats as "-03-".
                picked.set(year, month, dayOfMonth);

                // screen.getClass() makes the new screen the same kind as the caller, so Adherence
                // reopens as Adherence.
                Intent dayIntent = new Intent(screen, screen.getClass());
                // dateSet "yes" makes dayToShow read the "date" extra on the new screen.
                dayIntent.putExtra("dateSet", "yes");
                dayIntent.putExtra("date", dayFormat().format(picked.getTime()));
                screen.startActivity(dayIntent);
                // Finishing the old screen keeps one day screen on the back stack, instead of one
                // per pick.
                screen.finish();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
}
