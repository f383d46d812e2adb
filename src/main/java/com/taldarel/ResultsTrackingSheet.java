/*
 * Shows one results tracking sheet fetched from the server. onCreate finds the client's sheet id
 * in shared preferences, builds the request fields and starts LoadTask. LoadTask shows a progress
 * view, posts off the main thread, and hides the progress again before handling the reply. A
 * "noInternet" reply gives a connection toast; any other reply goes to showSheet, which fills the
 * title and adds one two-line row per sheet row. Parse failures are only logged.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the client's results tracking sheet with getResultsSheet, whose reply is
 * {errors, title, rows: [{date, name, value}]}, and lists its rows under the title.
 */
public class ResultsTrackingSheet extends AppCompatActivity {

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;

    ViewGroup rowsHolder;
    /**
     * The progress indicator, visible while LoadTask runs.
     */
    View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup failures are only logged, so the screen may stay blank and no request is sent.
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);

            setContentView(R.layout.results_tracking_sheet_coaching);
            setTitle(R.string.results_tracking_coaching);
            new CustomColors(mContext).updateScreen(this);

            rowsHolder = (ViewGroup) findViewById(R.id.results_holder_coaching);
            progress = findViewById(R.id.results_progress_coaching);

            // The sheet id is the one MainActivity stored for this client.
            SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
            // A missing key gives sheet id 0, which is still sent as "0".
            int sheetId = prefs.getInt("RTIdForUser" + Integer.toString(user.getClientId()), 0);

            Map<String, String> postData = new LinkedHashMap<>();
            postData.put("rtype", "getResultsSheet");
            postData.put("uid", Integer.toString(user.getUserId()));
            postData.put("token", user.getToken());
            postData.put("cuid", Integer.toString(user.getClientId()));
            postData.put("sheet_id", Integer.toString(sheetId));

            // No connection check happens before the request; the reply text is checked in
            // onPostExecute instead.
            new LoadTask().execute(postData);

        } catch (Exception e) {
            Log.e("Exception", "results sheet: " + e.toString());
        }
    }

    public void showSheet(String result) {
        try {
            JSONObject sheet = new JSONObject(result);

            // Any entry in errors stops here, before the title or rows change.
            if (sheet.getJSONArray("errors").length() > 0) {
                Toast.makeText(mContext, "There was a problem loading the sheet", Toast.LENGTH_LONG).show();
                return;
            }

            TextView titleView = (TextView) findViewById(R.id.results_title_coaching);
            titleView.setText(sheet.optString("title"));

            // Cleared first, so a repeated call replaces the rows instead of appending to them.
            rowsHolder.removeAllViews();
            JSONArray rows = sheet.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Inflated with the holder as parent but not attached, so its layout params suit
                // the holder; addView attaches it below.
                View rowView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, rowsHolder, false);
                ((TextView) rowView.findViewById(android.R.id.text1))
                        .setText(row.optString("name") + ": " + row.optString("value"));
                ((TextView) rowView.findViewById(android.R.id.text2)).setText(row.optString("date"));
                rowsHolder.addView(rowView);
            }
        } catch (Exception e) {
            // A reply that is not JSON, or that lacks errors or rows, ends here with no toast.
            // Rows added before a bad row stay on screen.
            Log.e("Exception", "results sheet reply: " + e.toString());
        }
    }

    private class LoadTask extends AsyncTask<Map<String, String>, String, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            return fileHelper.postToServer(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Hidden for every reply before the reply is examined.
            progress.setVisibility(View.GONE);

            if ("noInternet".equals(result)) {
                Toast.makeText(mContext, "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
            } else {
                showSheet(result);
            }
        }
    }
}
