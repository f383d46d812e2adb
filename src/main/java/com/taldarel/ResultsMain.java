/*
 * Lists one exercise's tracking records fetched from the server. If FileHelper reports a
 * connection, onCreate starts GetRecordsTask, which posts the request off the main thread and
 * passes the reply to showRecords on the main thread. showRecords parses the reply, sorts the
 * records by date, newest first, through parseDate, and fills the list with one text line per
 * record. The empty view shows whenever no rows are set. Server errors and unreadable replies each
 * end in a toast.
 */
package com.taldarel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved records of one exercise ("theId"), fetched with getTrackingRecords and listed newest
 * first. The up arrow returns to the screen that "backTo" names.
 */
public class ResultsMain extends AppCompatActivity {

    String backTo;
    /**
     * Taken from the "theId" extra and sent as exercise_id.
     */
    String exerciseId;
    PTDUser user;
    FileHelper fileHelper;
    ListView resultsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_main_program);

        user = new PTDUser(this);
        fileHelper = new FileHelper(this);

        Intent intent = getIntent();
        backTo = intent.getStringExtra("backTo");
        exerciseId = intent.getStringExtra("theId");

        setTitle(intent.getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        new CustomColors(this).updateScreen(this);

        resultsList = (ListView) findViewById(R.id.results_list);
        // The empty view stays visible until an adapter with rows is set, including when no
        // request is made.
        resultsList.setEmptyView(findViewById(R.id.results_empty));

        // Without a connection no request is sent and the list stays empty.
        if (fileHelper.haveNetworkConnection()) {
            new GetRecordsTask().execute();
        } else {
            String TMess = "You need an internet connection to see your results";
            Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows {errors, records: [{date, title, value}]} as one line per record, newest date first.
     */
    private void showRecords(String result) {
        try {
            JSONObject reply = new JSONObject(result);
            // getJSONArray throws if "errors" is absent, which reaches the catch below and shows
            // the connection toast.
            JSONArray errors = reply.getJSONArray("errors");
            if (errors.length() > 0) {
                String TMess = "There was a problem loading the results";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
                return;
            }
            JSONArray records = reply.getJSONArray("records");
            List<JSONObject> recordList = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                recordList.add(records.getJSONObject(i));
            }
            // Comparing o2 to o1 puts later dates first. Dates that fit neither form become epoch
            // zero and sink to the bottom.
            Collections.sort(recordList, new Comparator<JSONObject>() {
                public int compare(JSONObject o1, JSONObject o2) {
                    return parseDate(o2.optString("date")).compareTo(parseDate(o1.optString("date")));
                }
            });

            List<String> lines = new ArrayList<>();
            for (JSONObject record : recordList) {
                // Each line is the date, three spaces, the title, a colon and the value. For
                // example, title Bench with value 80 ends "   Bench: 80".
                lines.add(record.optString("date") + "   " + record.optString("title") + ": " + record.optString("value"));
            }
            resultsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        } catch (Exception e) {
            Log.e("Exception", "Results: " + e.toString());
            String TMess = "There was a problem with your internet connection";
            Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads "yyyy-MM-dd" or "dd MMM yyyy" (the form records are posted in); anything else sorts
     * last.
     */
    private static Date parseDate(String date) {
        // The forms are tried in order, and the first that parses wins. MMM matches month names in
        // the device's default locale.
        String[] formats = {"yyyy-MM-dd", "dd MMM yyyy"};
        for (String format : formats) {
            try {
                // parse reads a leading match and throws if there is none, which falls through to
                // the next form.
                return new SimpleDateFormat(format).parse(date);
            } catch (Exception e) {
                // try the next form
            }
        }
        // Epoch zero is below any real date, so these records come last in the descending sort.
        return new Date(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            InstNut.goBack(this, backTo);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetRecordsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // A LinkedHashMap keeps the fields in the order they are put here for anything that
            // iterates them.
            Map<String, String> postData = new LinkedHashMap<>();
            postData.put("rtype", "getTrackingRecords");
            postData.put("uid", Integer.toString(user.getUserId()));
            postData.put("token", user.getToken());
            postData.put("cuid", Integer.toString(user.getClientId()));
            postData.put("exercise_id", exerciseId);
            // The reply string goes unchanged to showRecords.
            return fileHelper.postToServer(postData);
        }

        @Override
        protected void onPostExecute(String result) {
            showRecords(result);
        }
    }
}
