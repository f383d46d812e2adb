/*
 * Builds one exercise row from a layout, fills it through setters from the host, and hands every
 * user action back to the host through Communicator. Each prescription setter rebuilds the single
 * values line. setRecordsFromJSON builds a label and input pair for each record set and keeps them
 * in recordInputs. Save turns filled inputs and the note into maps for the host, shows them as the
 * new last values, then calls checkForSaveLaters, which lists this entry's items from the shared
 * "recordsToServer" queue and sends them when online. The static sendingNow set is shared by all
 * rows, so a queued file is posted at most once at a time.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.taldarel.support.FileHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One exercise row: thumbnail, number-letter, name and prescription values. A tap on the row
 * plays the exercise through the host. The results panel holds one input per record set with its
 * last value, a note field, Save and History, and lists this entry's saves still queued for the
 * server.
 */
public class ExerciseView extends LinearLayout {

    /**
     * The host screen; the row's opening, closing, play, results and save actions go to it.
     */
    public interface Communicator {
        /**
         * This class always passes "exerciseId" as the type, and the id is exerciseId parsed, or
         * 0.
         */
        void resultsOpened(String numLet, String type, int theId);

        void resultsClosed(String numLet, String type, int theId);

        void playExercise(Intent goExercise);

        void goResults(Intent goResults);

        void saveRecord(Map<String, String> saveData);

        void saveNote(Map<String, String> saveData);
    }

    /**
     * Queued files being sent right now, so rows built again while a send runs do not send the
     * same file twice.
     */
    private static final Set<String> sendingNow = new HashSet<>();

    /**
     * Passed back in resultsOpened and resultsClosed so the host knows which row changed.
     */
    public String numLet = "";

    String entryId = "";
    String exerciseId = "";
    String sets = "";
    String reps = "";
    String rest = "";
    String tempo = "";
    String time = "";
    String intensity = "";

    /**
     * Only openSesame sets this true; closeSesame and closeSesameInBackground set it false.
     */
    boolean isOpen = false;
    Communicator communicator;
    Intent goExerciseIntent;
    Intent goResultsIntent;
    FileHelper fileHelper;

    ImageView thumbView;
    TextView numLetView;
    TextView nameView;
    TextView valuesView;
    ViewGroup resultsPanel;
    ViewGroup recordInputsHolder;
    TextView lastNoteView;
    EditText noteInput;
    ViewGroup saveLatersHolder;
    View bottomSpace;

    ArrayList<RecordInput> recordInputs = new ArrayList<>();

    public ExerciseView(Context context) {
        super(context);
        fileHelper = new FileHelper(context);
        setOrientation(LinearLayout.VERTICAL);
        // attachToRoot true puts the layout's views inside this LinearLayout, so the findViewById
        // calls below search them.
        LayoutInflater.from(context).inflate(R.layout.exercise_view_program, this, true);

        thumbView = (ImageView) findViewById(R.id.ev_thumb);
        numLetView = (TextView) findViewById(R.id.ev_num_let);
        nameView = (TextView) findViewById(R.id.ev_name);
        valuesView = (TextView) findViewById(R.id.ev_values);
        resultsPanel = (ViewGroup) findViewById(R.id.ev_results_panel);
        recordInputsHolder = (ViewGroup) findViewById(R.id.ev_record_inputs);
        lastNoteView = (TextView) findViewById(R.id.ev_last_note);
        noteInput = (EditText) findViewById(R.id.ev_note_input);
        saveLatersHolder = (ViewGroup) findViewById(R.id.ev_save_laters);
        bottomSpace = findViewById(R.id.ev_bottom_space);

        findViewById(R.id.ev_header).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null checks make a row with no intent or host ignore taps.
                if (goExerciseIntent != null && communicator != null) {
                    communicator.playExercise(goExerciseIntent);
                }
            }
        });
        findViewById(R.id.ev_results_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpen) {
                    closeSesame();
                } else {
                    openSesame();
                }
            }
        });
        findViewById(R.id.ev_save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClicked();
            }
        });
        findViewById(R.id.ev_history).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goResultsIntent != null && communicator != null) {
                    communicator.goResults(goResultsIntent);
                }
            }
        });
    }

    public void setCommunicator(Communicator c) {
        communicator = c;
    }

    /**
     * On the exercise screen the video sits above the row, so the thumbnail is hidden.
     */
    public void setOnShowExercise(boolean onShowExercise) {
        thumbView.setVisibility(onShowExercise ? View.GONE : View.VISIBLE);
    }

    public void setNumberLetter(String numLet) {
        this.numLet = numLet;
        numLetView.setText(numLet);
    }

    public void setEntryIdExerciseId(String entryId, String exerciseId) {
        this.entryId = entryId;
        this.exerciseId = exerciseId;
    }

    public void setThumbResource(int resId) {
        thumbView.setImageResource(resId);
    }

    public void setThumbBitmap(Bitmap bmp) {
        thumbView.setImageBitmap(bmp);
    }

    public void setThumbFromUrl(String url, String filename) {
        Picasso.with(getContext()).load(url).into(thumbView);
    }

    /**
     * showAsLink underlines the name where a tap on the row plays the exercise.
     */
    public void setExerciseName(String name, boolean showAsLink) {
        nameView.setText(name);
        if (showAsLink) {
            nameView.setPaintFlags(nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    public void setCustom(String custom, String customVid) {
    }

    public void setSets(String sets) {
        this.sets = sets;
        showValues();
    }

    public void setReps(String reps) {
        this.reps = reps;
        showValues();
    }

    public void setRest(String rest) {
        this.rest = rest;
        showValues();
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
        showValues();
    }

    public void setTime(String time) {
        this.time = time;
        showValues();
    }

    public void setIntensity(String intensity) {
        this.intensity = intensity;
        showValues();
    }

    /**
     * Rebuilt from all six fields on every setter call, so the setters may come in any order.
     */
    private void showValues() {
        StringBuilder text = new StringBuilder();
        addValue(text, "Sets", sets);
        addValue(text, "Reps", reps);
        addValue(text, "Tempo", tempo);
        addValue(text, "Rest", rest);
        addValue(text, "Time", time);
        addValue(text, "Intensity", intensity);
        valuesView.setText(text.toString());
    }

    private void addValue(StringBuilder text, String label, String value) {
        // Null or empty values are left out, and the three-space gap goes only between shown
        // parts; sets "3" and rest "60" give "Sets: 3   Rest: 60".
        if (value != null && !value.equals("")) {
            if (text.length() > 0) {
                text.append("   ");
            }
            text.append(label).append(": ").append(value);
        }
    }

    /**
     * One input per record set ({set_id, type, extra_id, title}), labelled with the set's last
     * saved value from lastRecords ({"set_id": {value, date}}).
     */
    public void setRecordsFromJSON(JSONObject lastRecords, JSONArray recordsets) {
        // Clearing first lets the host call this again without doubling the inputs.
        recordInputsHolder.removeAllViews();
        recordInputs.clear();
        for (int i = 0; i < recordsets.length(); i++) {
            JSONObject set = recordsets.optJSONObject(i);
            RecordInput input = new RecordInput();
            input.setId = set.optString("set_id");
            input.type = set.optString("type");
            input.extraId = set.optString("extra_id");
            input.title = set.optString("title");

            input.label = new TextView(getContext());
            // A set id missing from lastRecords gets a label of just its title.
            JSONObject last = lastRecords.optJSONObject(input.setId);
            if (last != null) {
                showLast(input, last.optString("value"), last.optString("date"));
            } else {
                input.label.setText(input.title);
            }
            input.valueInput = new EditText(getContext());
            input.valueInput.setSingleLine(true);
            input.valueInput.setHint(input.title);

            recordInputsHolder.addView(input.label);
            recordInputsHolder.addView(input.valueInput);
            recordInputs.add(input);
        }
    }

    private void showLast(RecordInput input, String value, String date) {
        // With title "Weight" and value "80", this shows "Weight (last: 80, " followed by the date
        // and ")".
        input.label.setText(input.title + " (last: " + value + ", " + date + ")");
    }

    /**
     * lastRecordNote is {note, date}; an empty note hides the line.
     */
    public void setRecordNote(JSONObject lastRecordNote) {
        // optString yields "" for a missing note, and showLastNote then hides the line.
        showLastNote(lastRecordNote.optString("note"), lastRecordNote.optString("date"));
    }

    private void showLastNote(String note, String date) {
        if (note.equals("")) {
            lastNoteView.setVisibility(View.GONE);
        } else {
            lastNoteView.setText("Last note (" + date + "): " + note);
            lastNoteView.setVisibility(View.VISIBLE);
        }
    }

    public void setGoExerciseIntent(Intent intent) {
        goExerciseIntent = intent;
    }

    public void setGoResultsIntent(Intent intent) {
        goResultsIntent = intent;
    }

    public void setHasBottomSpace(boolean hasBottomSpace) {
        bottomSpace.setVisibility(hasBottomSpace ? View.VISIBLE : View.GONE);
    }

    public boolean getIsOpen() {
        return isOpen;
    }

    private void openSesame() {
        resultsPanel.setVisibility(View.VISIBLE);
        isOpen = true;
        unDim();
        if (communicator != null) {
            // parseId turns an empty or non-numeric exerciseId into 0.
            communicator.resultsOpened(numLet, "exerciseId", parseId(exerciseId));
        }
    }

    private void closeSesame() {
        closeSesameInBackground();
        if (communicator != null) {
            communicator.resultsClosed(numLet, "exerciseId", parseId(exerciseId));
        }
    }

    /**
     * Closes the panel without telling the host, as when another row opens.
     */
    public void closeSesameInBackground() {
        resultsPanel.setVisibility(View.GONE);
        isOpen = false;
    }

    public void dim() {
        // Fades the whole row to 40% opacity; openSesame restores full opacity.
        setAlpha(0.4f);
    }

    public void unDim() {
        setAlpha(1f);
    }

    private int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Each filled input goes to the host's saveRecord as {set_id, entry_id, type, extra_id, date,
     * value}; a filled note goes to saveNote as {entry_id, type, extra_id, date, note}. The date is
     * today as "dd MMM yyyy".
     */
    private void saveClicked() {
        if (communicator == null) {
            return;
        }
        // SimpleDateFormat without a locale uses the device default, so the month abbreviation
        // follows the device language.
        String today = new SimpleDateFormat("dd MMM yyyy").format(new Date());

        for (RecordInput input : recordInputs) {
            // Input that is only whitespace counts as empty and is not saved.
            String value = input.valueInput.getText().toString().trim();
            if (!value.equals("")) {
                Map<String, String> saveData = new HashMap<>();
                saveData.put("set_id", input.setId);
                saveData.put("entry_id", entryId);
                saveData.put("type", input.type);
                saveData.put("extra_id", input.extraId);
                saveData.put("date", today);
                saveData.put("value", value);
                // Each filled set goes out as its own map and call, so three filled inputs mean
                // three saveRecord calls.
                communicator.saveRecord(saveData);
                // The label shows the new value at once, before any server reply. The input is
                // then cleared so a second Save does not send it again.
                showLast(input, value, today);
                input.valueInput.setText("");
            }
        }

        String note = noteInput.getText().toString().trim();
        if (!note.equals("")) {
            Map<String, String> saveData = new HashMap<>();
            saveData.put("entry_id", entryId);
            // A note belongs to the exercise, not to a record set, so it has no set_id; savedText
            // tells notes apart by the "note" key.
            saveData.put("type", "exerciseId");
            saveData.put("extra_id", exerciseId);
            saveData.put("date", today);
            saveData.put("note", note);
            communicator.saveNote(saveData);
            showLastNote(note, today);
            noteInput.setText("");
        }

        // Runs after the host calls, so anything they added to the queue shows up in the list.
        checkForSaveLaters();
    }

    /**
     * Lists this entry's saves that the host queued in "recordsToServer" while offline, and when
     * online sends each one, removing it from the queue once the server accepts it.
     */
    public void checkForSaveLaters() {
        saveLatersHolder.removeAllViews();
        String arrayName = "recordsToServer";
        // The queue holds file names, and each file holds one saved map.
        String[] queued = fileHelper.loadArray(arrayName);
        boolean online = fileHelper.haveNetworkConnection();

        for (String filename : queued) {
            Map<String, String> saved = fileHelper.readMapFromFile(filename);
            // Unreadable files and other entries' saves are skipped, so each row lists only its
            // own.
            if (saved == null || !entryId.equals(saved.get("entry_id"))) {
                continue;
            }
            TextView line = new TextView(getContext());
            line.setText("Waiting to send: " + savedText(saved));
            saveLatersHolder.addView(line);

            // Marking the file before execute stops another row, or another check, from starting a
            // second post of it until this one finishes.
            if (online && !sendingNow.contains(filename)) {
                sendingNow.add(filename);
                SendSaveLaterTask task = new SendSaveLaterTask(filename, line);
                task.execute(saved);
            }
        }
        // The list is hidden when this entry has nothing queued.
        saveLatersHolder.setVisibility(saveLatersHolder.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private String savedText(Map<String, String> saved) {
        if (saved.containsKey("note")) {
            return saved.get("date") + " note: " + saved.get("note");
        }
        String title = "";
        for (RecordInput input : recordInputs) {
            // There is no break, so if set ids repeat, the last match's title wins; an unknown set
            // id leaves the title empty.
            if (input.setId.equals(saved.get("set_id"))) {
                title = input.title;
            }
        }
        return saved.get("date") + " " + title + ": " + saved.get("value");
    }

    class RecordInput {
        String setId;
        String type;
        String extraId;
        String title;
        TextView label;
        EditText valueInput;
    }

    /**
     * Posts one queued map. A reply with an empty errors array takes the file off the queue and
     * deletes it; anything else leaves it queued for the next check.
     */
    private class SendSaveLaterTask extends AsyncTask<Map<String, String>, String, String> {

        String filename;
        TextView line;

        SendSaveLaterTask(String filename, TextView line) {
            this.filename = filename;
            this.line = line;
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            return fileHelper.postToServer(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Removed first, whatever the reply, so a failed send can be retried on the next
            // check.
            sendingNow.remove(filename);
            try {
                JSONObject reply = new JSONObject(result);
                JSONArray errors = reply.getJSONArray("errors");
                if (errors.length() == 0) {
                    fileHelper.removeFromArray("recordsToServer", filename);
                    // The queue holds the name without ".ser", and the file on disk has that
                    // suffix appended.
                    fileHelper.deleteFile(filename + ".ser");
                    saveLatersHolder.removeView(line);
                    if (saveLatersHolder.getChildCount() == 0) {
                        saveLatersHolder.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                // A reply that is not JSON ends up here and leaves the file queued.
                e.printStackTrace();
            }
        }
    }
}
