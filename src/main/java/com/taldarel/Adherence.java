/*
 * Shows and edits one day of an adherence chart kept in a local JSON file, and saves it first to
 * the server and then to that file. onCreate works out the day and the file name, then showDay
 * reads the file and builds one entry view per item, keeping entryViews and itemNames in step by
 * index. saveChart reads those views back through getDayData and posts them on a SaveTask. Only
 * the task's success path calls updateFile, which merges the day into the file so a later showDay
 * finds it. The menu hands day picking to FoodDiary.pickDay, which opens a fresh screen for the
 * chosen day.
 */
package com.taldarel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.views.AdherenceChartEntryView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one day of the stored adherence chart, "PTD_adherance_chart_<id>.txt" as MainActivity
 * writes it: {items: [names], days: {"yyyy-MM-dd": {"<name>": code}}}, one AdherenceChartEntryView
 * per item. Save posts the day's codes with saveAdherenceChart and then writes them to the file.
 * The day is today when the "dateSet" extra is "no", else the "date" extra.
 */
public class Adherence extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;

    /**
     * Read from preferences in onCreate; it is 0 when nothing was stored, which names the file
     * PTD_adherance_chart_0.txt.
     */
    int adheranceChartId;
    String fileName;
    /**
     * Used in three ways: as the key into "days", as the posted "date" and as the header text.
     */
    String shownDate;
    ViewGroup entriesHolder;
    /**
     * showDay fills entryViews and itemNames together, so index i in one matches index i in the
     * other; getDayData relies on that pairing.
     */
    List<AdherenceChartEntryView> entryViews = new ArrayList<>();
    List<String> itemNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);

            setContentView(R.layout.adherence_coaching);
            setTitle(R.string.adherence_chart_coaching);
            new CustomColors(mContext).updateScreen(this);

            entriesHolder = (ViewGroup) findViewById(R.id.adherence_holder_coaching);

            shownDate = FoodDiary.dayToShow(getIntent());

            // The chart id is the one MainActivity stored for this client.
            SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
            // The key joins the client id, so client 42 reads "ACIdForUser42".
            adheranceChartId = prefs.getInt("ACIdForUser" + Integer.toString(user.getClientId()), 0);
            fileName = "PTD_adherance_chart_" + adheranceChartId + ".txt";

            showDay();

        } catch (Exception e) {
            Log.e("Exception", "adherence: " + e.toString());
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
            FoodDiary.pickDay(this, shownDate);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showDay() {

        TextView dateView = (TextView) findViewById(R.id.adherence_date_coaching);
        dateView.setText(shownDate);

        // Clearing both lists along with the views keeps a second showDay from pairing stale views
        // with new names.
        entriesHolder.removeAllViews();
        entryViews.clear();
        itemNames.clear();

        JSONArray items = null;
        JSONObject dayCodes = null;
        try {
            // Any failure to read or parse the file leaves items null, so the screen shows no
            // entries instead of failing.
            JSONObject chart = new JSONObject(fileHelper.readFromFile(fileName));
            items = chart.optJSONArray("items");
            JSONObject days = chart.optJSONObject("days");
            if (days != null) {
                dayCodes = days.optJSONObject(shownDate);
            }
        } catch (Exception e) {
            Log.e("Exception", "adherence data: " + e.toString());
        }

        // With no items list there is nothing to build, though the date header has already been
        // set.
        if (items == null) {
            return;
        }
        // A day with no saved codes still lists every item.
        if (dayCodes == null) {
            dayCodes = new JSONObject();
        }

        for (int i = 0; i < items.length(); i++) {
            String name = items.optString(i);
            AdherenceChartEntryView entryView = new AdherenceChartEntryView(mContext);
            entryView.setName(name);
            // An item with no code for the day gets "", so a new day starts blank.
            entryView.setData(dayCodes.optString(name, ""));
            entriesHolder.addView(entryView);
            entryViews.add(entryView);
            itemNames.add(name);
        }
    }

    /**
     * The day's object: each item's name with the code its view holds.
     */
    public JSONObject getDayData() throws Exception {
        JSONObject dayData = new JSONObject();
        for (int i = 0; i < entryViews.size(); i++) {
            // If two items share a name, the later view's code overwrites the earlier one under
            // that key.
            dayData.put(itemNames.get(i), entryViews.get(i).getData());
        }
        return dayData;
    }

    /**
     * Matches android:onClick on the Save button.
     */
    public void saveChart(View view) {
        try {
            JSONObject dayData = getDayData();

            // LinkedHashMap keeps the parameters in the order they are put.
            Map<String, String> postData = new LinkedHashMap<>();
            postData.put("rtype", "saveAdherenceChart");
            postData.put("uid", Integer.toString(user.getUserId()));
            postData.put("token", user.getToken());
            postData.put("cuid", Integer.toString(user.getClientId()));
            postData.put("chart_id", Integer.toString(adheranceChartId));
            postData.put("date", shownDate);
            // The whole day goes as one JSON string of the form {"<name>":"<code>", ...}.
            postData.put("data", dayData.toString());

            new SaveTask(dayData).execute(postData);
        } catch (Exception e) {
            Log.e("Exception", "adherence save: " + e.toString());
        }
    }

    /**
     * Writes the saved day into the stored chart, so the day shows it when opened again.
     */
    public void updateFile(JSONObject dayData) {
        try {
            // The file is read again here instead of reusing what showDay read, so other days stay
            // as stored; if reading or parsing fails, nothing is written.
            JSONObject chart = new JSONObject(fileHelper.readFromFile(fileName));
            JSONObject days = chart.optJSONObject("days");
            if (days == null) {
                days = new JSONObject();
                chart.put("days", days);
            }
            // put replaces any earlier entry for the same day.
            days.put(shownDate, dayData);
            fileHelper.writeToFile(chart.toString(), fileName);
        } catch (Exception e) {
            Log.e("Exception", "adherence file: " + e.toString());
        }
    }

    /**
     * Posts off the UI thread. The file is updated only when the server took the day: a reply
     * with an empty "errors" array.
     */
    private class SaveTask extends AsyncTask<Map<String, String>, String, String> {

        JSONObject dayData;
        ProgressDialog dialog;

        SaveTask(JSONObject dayData) {
            this.dayData = dayData;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(Adherence.this, "", "Saving", true);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            return fileHelper.postToServer(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // onPreExecute runs before this on the UI thread, so dialog is set by now.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            boolean saved = false;
            try {
                // A reply that is not JSON, or has no "errors" array, throws here and leaves saved
                // false.
                JSONArray errors = new JSONObject(result).getJSONArray("errors");
                saved = errors.length() == 0;
            } catch (Exception e) {
                Log.e("Exception", "adherence reply: " + e.toString());
            }

            if (saved) {
                updateFile(dayData);
                Toast.makeText(mContext, "Saved", Toast.LENGTH_SHORT).show();
            } else if ("noInternet".equals(result)) {
                Toast.makeText(mContext, "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, "There was a problem saving", Toast.LENGTH_LONG).show();
            }
        }
    }
}
