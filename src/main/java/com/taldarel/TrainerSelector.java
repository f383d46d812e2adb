/*
 * Decides which account the session opens before MainActivity starts. onCreate either forwards a
 * client who already has a client id, or shows the list and starts ClientsTask, which posts
 * getClients off the main thread and hands the reply to showClients on it. showClients fills the
 * clientNames and clientIds lists and the trainers list, which chooseClient and
 * trainerChooseTrainer later read by position. Each pick writes clientId and trainerId into user
 * before goMain, and an offline reply reopens the account stored last when there is one.
 */
package com.taldarel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started by Authenticate. A client with a client id goes straight on to MainActivity. A trainer
 * or admin picks whose account to open from the clients that checkClientContent lists, with
 * "My training" first when the trainer has trainers of their own; the pick sets clientId and
 * trainerId as MainActivity's client picker does.
 */
public class TrainerSelector extends AppCompatActivity {

    Context mContext;
    /**
     * Session values read for the request and changed by the pick; chooseClient and the dialog
     * write clientId and trainerId through it.
     */
    PTDUser user;
    FileHelper fileHelper;

    ListView clientListView;
    View progress;

    // names and ids share positions
    List<String> clientNames = new ArrayList<>();
    List<Integer> clientIds = new ArrayList<>();
    /**
     * The user's own trainers from "trainers_trainers", in reply order; the dialog lists their
     * names in this order, so a dialog index is also an index here.
     */
    ArrayList<Trainer> trainers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged, so the activity stays open with whatever was
        // built so far.
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);

            // Only a client already tied to a client id skips the picker; a client with no client
            // id sees the list like a trainer does. The return keeps a finishing activity from
            // loading the layout and sending the request.
            if (user.getType().equals("client") && user.getClientId() != 0) {
                goMain();
                return;
            }

            setContentView(R.layout.trainer_selector_coaching);
            setTitle(R.string.choose_account_coaching);
            new CustomColors(mContext).updateScreen(this);

            clientListView = (ListView) findViewById(R.id.selector_list_coaching);
            progress = findViewById(R.id.selector_progress_coaching);

            // The row position indexes clientIds because the adapter shows clientNames in the same
            // order.
            clientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    chooseClient(position);
                }
            });

            // The request runs on a worker thread because Android does not allow network work on
            // the main thread.
            new ClientsTask().execute();

        } catch (Exception e) {
            Log.e("Exception", "trainer selector: " + e.toString());
        }
    }

    public void goMain() {
        // finish() removes the selector, so Back from MainActivity does not come back here.
        Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * The same request MainActivity sends for the client's content; its reply lists the
     * trainer's clients and trainers.
     */
    public String getClients() {
        // LinkedHashMap keeps insertion order, which postToServer follows for the order of the
        // form fields.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("rtype", "checkClientContent");
        params.put("token", user.getToken());
        params.put("uid", Integer.toString(user.getUserId()));
        params.put("cuid", Integer.toString(user.getClientId()));
        params.put("truid", Integer.toString(user.getTrainerId()));
        params.put("bundle_id", getApplicationContext().getPackageName());
        params.put("app_of_trainer_id", Integer.toString(BuildConfig.CUSTTRAINERAPPID));
        params.put("dev", "dev");

        // Returns the reply body, or "noInternet" on any failure, which onPostExecute checks for.
        return fileHelper.postToServer(params);
    }

    public void showClients(String resultString) {

        // Clearing first keeps positions in step with a fresh reply if showClients runs again.
        clientNames.clear();
        clientIds.clear();
        trainers.clear();

        try {
            JSONObject mainCheck = new JSONObject(resultString);

            // As MainActivity.checkForProblems: a non-empty "errors" array ends the session.
            JSONArray errArray = new JSONArray(mainCheck.optString("errors"));
            // optString gives "" for a missing key and new JSONArray("") throws, so a reply
            // without "errors" ends in the catch with nothing listed.
            if (errArray.length() > 0) {
                Toast.makeText(getBaseContext(), "Unauthorized Login", Toast.LENGTH_LONG).show();
                // The return leaves the lists empty and skips the adapter, since the activity is
                // closing.
                startActivity(user.resetAndReauth());
                finish();
                return;
            }

            // Either key missing from the reply also throws into the catch before any row is
            // added.
            JSONArray clientArray = new JSONArray(mainCheck.optString("trainers_clients"));
            JSONArray trainersTrainersArray = new JSONArray(mainCheck.optString("trainers_trainers"));

            // add the trainer as a client if they have trainers of their own
            if (trainersTrainersArray.length() > 0) {
                // This entry takes position 0 with the user's own id, and chooseClient tells it
                // apart from real clients by comparing with getUserId.
                clientNames.add(getResources().getString(R.string.my_training));
                clientIds.add(user.getUserId());
            }

            // With two entries in trainers_trainers and clients [{"name":"Ann","id":"12"}], the
            // rows become "My training" and "Ann", with ids [user id, 12].
            for (int i = 0; i < clientArray.length(); i++) {
                JSONObject jsonObject = clientArray.getJSONObject(i);
                clientNames.add(jsonObject.optString("name"));
                // The id arrives as text and is parsed; a non-numeric id throws into the catch, so
                // no later entry is read.
                clientIds.add(Integer.parseInt(jsonObject.optString("id")));
            }

            for (int it = 0; it < trainersTrainersArray.length(); it++) {
                JSONObject jsonTrainerObject = trainersTrainersArray.getJSONObject(it);
                Trainer trainer = new Trainer();
                trainer.setName(jsonTrainerObject.optString("name"));
                trainer.setId(Integer.parseInt(jsonTrainerObject.optString("id")));
                trainers.add(trainer);
            }

        } catch (Exception e) {
            Log.e("Exception", "trainer selector reply: " + e.toString());
        }

        // Runs after the catch too, so a reply that fails to parse also shows this message over an
        // empty list.
        if (clientNames.isEmpty()) {
            Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG).show();
        }

        clientListView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, clientNames));
    }

    /**
     * As MainActivity's client picker: another client is opened with the user as trainer; the
     * user's own "My training" entry needs one of the user's own trainers, picked from a list
     * when there are several.
     */
    public void chooseClient(int position) {

        int selectedClientId = clientIds.get(position);

        // A client user, or any row but "My training", opens that client with the user as trainer;
        // "My training" asks which trainer when there are several. For user 7 with ids [7, 12],
        // position 1 sets clientId 12 and trainerId 7; position 0 with two trainers opens the
        // dialog.
        if (user.getType().equals("client") || selectedClientId != user.getUserId()) {
            user.setClientId(selectedClientId);
            user.setTrainerId(user.getUserId());
            goMain();
        } else if (trainers.size() > 1) {
            trainerChooseTrainer();
        } else {
            // The user trains under their one trainer here: trainerId becomes that trainer's id
            // and clientId the user's own.
            user.setTrainerId(trainers.get(0).getId());
            user.setClientId(user.getUserId());
            goMain();
        }
    }

    private void trainerChooseTrainer() {

        ArrayList<String> trainersList = new ArrayList<>();
        for (Trainer thisTrainer : trainers) {
            trainersList.add(thisTrainer.getName());
        }
        // The array keeps the order of trainers, so the dialog's which indexes that list directly.
        CharSequence[] trainersCS = trainersList.toArray(new CharSequence[trainersList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Trainer");
        builder.setItems(trainersCS, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Sets the same values as the one-trainer branch of chooseClient, with the trainer
                // picked in the dialog.
                user.setTrainerId(trainers.get(which).getId());
                user.setClientId(user.getUserId());
                goMain();
            }
        });
        // Dismissing the dialog changes nothing in user and leaves the list showing.
        builder.show();
    }

    private class ClientsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on the worker thread; the string it returns goes to onPostExecute.
            return getClients();
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, where showClients may touch the list view.
            progress.setVisibility(View.GONE);

            // "noInternet" is the marker postToServer returns for any exception while sending or
            // reading.
            if ("noInternet".equals(result)) {
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
                // Offline, the account opened last stays open.
                if (user.getClientId() != 0) {
                    // With no stored client id the selector stays on screen with an empty list.
                    goMain();
                }
            } else {
                showClients(result);
            }
        }
    }
}
