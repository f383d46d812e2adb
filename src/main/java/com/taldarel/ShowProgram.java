/*
 * Shows one program phase as a scrolling list of exercise rows, one workout at a time, built from
 * the phase JSON the server returns. On start it renders the cached copy from private storage,
 * then fetches a fresh copy in the background, re-renders it and writes it back to the cache.
 * Parsing fills shared fields (exercise JSON, workouts, sections, attachments, workout count).
 * fillProgramTable reads those fields, together with schedule events and per-event overrides, to
 * build each row. An explicit download runs a chain of tasks in which each stage starts the next
 * only on success: phase data, then exercise videos and thumbnails, then attachments. Tracking
 * records and notes are posted straight away when online, or written to files and queued for later
 * sending when offline.
 */
package com.taldarel;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;
import com.taldarel.support.OverrideEntry;
import com.taldarel.views.SectioHeaderView;
import com.taldarel.views.TimerView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each exercise row is given this activity through setCommunicator, so the row's opening, closing,
 * play, results and save actions come back to the public methods below.
 */
public class ShowProgram extends AppCompatActivity implements ExerciseView.Communicator {


    /**
     * Set to 1 only after a background fetch returns something other than the "noInternet"
     * sentinel, and reset to 0 when a fetch starts or fails.
     */
    int dataRetrievedOk=0;
    /**
     * dataDownloadedOk and vidsDownloadedOk both feed downloadOrUpdate, which switches the menu to
     * "update" once both stages have succeeded in this activity instance.
     */
    int dataDownloadedOk=0;
    int vidsDownloadedOk=0;
    int attachDownloadedOk=0;
    /**
     * Count of SaveRecordTask instances still running, so the shared progress overlay appears with
     * the first save and is hidden only when the last one finishes.
     */
    int savingRecordsInProgress = 0;

    Context mContext;
    /**
     * Holds "yes" or "no". It is set to "yes" in onCreate when the current program id is in the
     * client's saved list of downloaded programs.
     */
    String hasBeenDownloaded = "no";

    PTDUser user;
    String instructions="";
    /**
     * Number of workouts in the phase, read from the "ppw" field. It decides how many plain
     * workout entries (1..ppw) the workout spinner lists before the calendar events.
     */
    int ppw=1;
    /**
     * Raw "exercises" JSON, nested as workout number, then section letter, then exercise number.
     * It stays empty until a parse succeeds, and an empty value makes fillProgramTable render no
     * rows.
     */
    String justProgram = "";
    String workoutData = "";
    String sectionData = "";

    /**
     * Filled by parseAttachments. attachmentSpinnerItem.posInTypeArray indexes into these three
     * lists, so they must not change between building the spinner and handling a selection.
     */
    ArrayList<attachment> Pdfs = new ArrayList<>();
    ArrayList<attachment> Videos = new ArrayList<>();
    ArrayList<textAttachment> Texts = new ArrayList<>();

    ArrayList<Workout> workouts = new ArrayList<>();
    ArrayList<Section> sections = new ArrayList<>();

    /**
     * A flat list in the order PDFs, then videos, then texts. Its positions match the attachment
     * spinner's adapter positions one for one.
     */
    ArrayList<attachmentSpinnerItem> attachmentSpinnerItems = new ArrayList<>();
    /**
     * Positions 0..ppw-1 are plain workouts and the rest are calendar events in date order. The
     * spinner position picked by the user indexes straight into this list.
     */
    ArrayList<ProgSpinnerItem> progSpinnerItems = new ArrayList<>();

    /**
     * Keyed by event id and holding only "Program" entries for the current program id.
     * populateSpinner replaces it with a date-ordered LinkedHashMap.
     */
    Map<Integer, CalendarEntry> calendarEntries = new HashMap<>();

    /**
     * Overrides for the currently selected event, keyed by exercise entry id, and rebuilt on every
     * table fill.
     */
    SparseArray<OverrideEntry> overrides = new SparseArray<>();

    FileHelper fileHelper;

    /**
     * Stays false until the attachment spinner's first, automatic selection callback has passed,
     * so that callback does not open an attachment.
     */
    boolean attachmentsSpinnerSet = false;

    CustomColors colors;

    Toolbar progToolBar;
    NDSpinner attachmentsSpinner;
    ViewGroup progHolder;
    ViewGroup progressRotator;
    AppBarLayout toolbarAppBarLayout;
    NestedScrollView programScroll;
    TimerView timerView;
    FloatingActionButton fabTimer;


    /**
     * The last response from an explicit download. getExercisesToDownload parses it instead of
     * justProgram, so the video list matches the data just fetched.
     */
    String progDownload = null;

    /**
     * exceptions collects errors from getProgram and checkDownloadProbs. downloadExceptions collects file
     * download errors and is logged by the video and attachment tasks. Nothing here clears either
     * list, so earlier entries are logged again.
     */
    List<Exception> exceptions = new ArrayList<>();
    List<Exception> downloadExceptions = new ArrayList<>();

    List<String> idsAfter = new ArrayList<>();

    /**
     * Counts workout spinner selection callbacks. Only the first callback in the activity's life
     * is skipped.
     */
    int flagitemselected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything runs inside one try block, so a failure at any step is logged and the screen
        // stays as far as it got. Views are bound before the schedule is loaded and before any
        // rendering, because the later steps use them.
        try {
            super.onCreate(savedInstanceState);
            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);
            setContentView(R.layout.show_program_layout);
            attachmentsSpinner = (NDSpinner) findViewById(R.id.attachments_spinner);
            progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
            progHolder = (ViewGroup) findViewById(R.id.prog_holder);
            progToolBar = (Toolbar) findViewById(R.id.progToolbar);
            toolbarAppBarLayout = (AppBarLayout) findViewById(R.id.toolbarAppBarLayout);
            programScroll = (NestedScrollView) findViewById(R.id.programScroll);
            timerView = (TimerView) findViewById(R.id.timerView);
            fabTimer = (FloatingActionButton) findViewById(R.id.fabTimer);
            // Calendar entries must be in place before any updateUI call, because populateSpinner
            // and setWorkoutTitleBar both read them.
            dealWithCalendarEvents();
            updateTitle();

            setColors();


            setUpToolbar();

            String arrayName = "recordProgramsFor" + Integer.toString(user.getClientId());
            // These are the program ids already saved for this client. A match switches the menu
            // from "download" to "update".
            String[] idsOfRecProgsForClient = fileHelper.loadArray(arrayName);

            for (String pid : idsOfRecProgsForClient) {
                if (pid.equals(Integer.toString(user.getProgramId()))) {
                    hasBeenDownloaded = "yes";
                }
            }

            // load program
            String fileName = "PTD_program_" + Integer.toString(user.getProgramId()) + ".txt";

            // The file name comes from the program id (program 42 gives PTD_program_42.txt), the
            // same name saveDownloadData writes. readFromFile returns "prob" when the file is
            // missing or unreadable, and then nothing is shown until the network result arrives.
            String loadedprogram = readFromFile(fileName);

            if (!loadedprogram.equals("prob")) {
                updateUI(loadedprogram);
            }

            // then get program
            if (fileHelper.haveNetworkConnection()) {

                // The refresh runs whenever a connection exists, even when the cached copy was
                // already rendered. Its result re-renders the screen and, unless it reports
                // errors, overwrites the cache file.
                AsyncTaskRunner runner = new AsyncTaskRunner();
                runner.execute();

            } else {

                String TMess = "You need an internet connection to load the program phase";
                // The two long toasts are queued one after the other, so the second appears when
                // the first ends.
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
                TMess = "When you get online you can download the program to your device to use at anytime";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Log.e("Exception", "1: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.show_prog_menu, menu);
        // The menu is rebuilt each time populateMenu invalidates it, so these items follow the
        // latest parsed state. Instructions appear only when non-empty, attachments only when at
        // least one list has entries. The third argument of menu.add (2, 6, 10) sets each item's
        // place in the menu.
        String dOrU = downloadOrUpdate();

        if (!instructions.equals("")) {
            menu.add(0, R.id.menu_instructions, 6, R.string.instructions).setIcon(R.drawable.ic_menu_paste_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        if (!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty()) {
            menu.add(0, R.id.menu_attachments, 2, R.string.attachments).setIcon(R.drawable.ic_action_attachment).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        if (dOrU.equals("download")) {
            menu.add(0, R.id.menu_download, 10, R.string.download_phase).setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.add(0, R.id.menu_download, 10, R.string.update_phase).setIcon(R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        MenuItem item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item counts as handled if either the superclass or MenuItemClicked reports it
        // handled.
        boolean returnBool = super.onOptionsItemSelected(item);
        boolean fromFunction = this.MenuItemClicked(item);
        if (fromFunction) {
            returnBool = true;
        }
        return returnBool;
    }

    /**
     * Sets up the second, workout-level toolbar with its own menu. The note button starts hidden,
     * and setWorkoutTitleBar shows it once the selected workout has a note.
     */
    public void setUpToolbar() {
        progToolBar.inflateMenu(R.menu.choose_program_number_toolbar);
        progToolBar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean handled = true;
                        if (item.getItemId() == R.id.choose_workout_number) {
                            workSpinner();
                        } else if (item.getItemId() == R.id.view_note) {
                            goWorkoutNote();
                        } else {
                            handled = false;
                        }
                        return handled;
                    }
                });
        hideNoteButtonOnWorkoutBar();
    }

    /**
     * getWorkout never returns null, so a workout with no stored entry yields an empty note and
     * this does nothing.
     */
    private void goWorkoutNote() {
        Workout thisWorkout = getWorkout(user.getProgramNumber());
        if (!thisWorkout.getNote().equals("")) {
            Intent InstrIntent = new Intent(this, InstNut.class);
            InstrIntent.putExtra("title", thisWorkout.getTitle());
            InstrIntent.putExtra("data", thisWorkout.getNote());
            InstrIntent.putExtra("backTo", "prog");
            startActivity(InstrIntent);
        }
    }

    private void hideNoteButtonOnWorkoutBar() {
        progToolBar.getMenu().findItem(R.id.view_note).setVisible(false);
    }

    private void showNoteButtonOnWorkoutBar() {
        progToolBar.getMenu().findItem(R.id.view_note).setVisible(true);
    }

    /**
     * Returns the workout's title, with a fallback label built from the number when the title is
     * blank; number 2 gives "Workout 2".
     */
    private String getWorkoutTitle(int progNum) {
        Workout thisWorkout = getWorkout(progNum);
        String retText = thisWorkout.getTitle();
        if (retText.equals("")) {
            retText = "Workout " + Integer.toString(progNum);
        }
        return retText;
    }

    /**
     * When an event is selected (eventId above 0) the title comes from that calendar entry. If the
     * entry is no longer present, progTitleForEvent returns "" and the plain workout title is used
     * instead.
     */
    public void setWorkoutTitleBar() {
        Workout thisWorkout = getWorkout(user.getProgramNumber());
        String progTitleText = "";
        if (user.eventId > 0) {
            progTitleText = progTitleForEvent(user.eventId);
        }
        if (progTitleText.equals("")) {
            progTitleText = getWorkoutTitle(user.getProgramNumber());

        }
        progToolBar.setTitle(progTitleText);
        if (thisWorkout.note.equals("")) {
            hideNoteButtonOnWorkoutBar();
        } else {
            showNoteButtonOnWorkoutBar();
        }
    }

    /**
     * Builds "<date text> - <24h time> - <workout title>". For an event pointing at untitled
     * workout 3 this ends in "Workout 3". It returns "" for an unknown event id, and callers treat
     * "" as "use the workout title".
     */
    public String progTitleForEvent(int eventId) {
        String progTitleText = "";
        CalendarEntry thisEvent = calendarEntries.get(eventId);
        if (thisEvent != null) {
            progTitleText = thisEvent.getDateText() + " - " + thisEvent.getTimeText24NoAMPM() + " - ";
            String workoutTitle = getWorkout(thisEvent.getProgNum()).getTitle();
            if (workoutTitle.equals("")) {
                progTitleText = progTitleText + "Workout " + Integer.toString(thisEvent.getProgNum());
            } else {
                progTitleText = progTitleText + workoutTitle;
            }
        }
        return progTitleText;
    }

    public void populateMenu() {
        // Invalidating makes the framework call onCreateOptionsMenu again with the current
        // attachment, instruction and download state.
        invalidateOptionsMenu();
    }

    /**
     * Returns true only for the items it fully handles. Logout starts the re-authentication intent
     * and finishes this activity. Download and update show the same confirmation flow with
     * different wording, and both check for a network connection again when the user presses Ok.
     */
    public boolean MenuItemClicked(MenuItem item) {

        int itemId = item.getItemId();
        boolean returnBool = false;

        try {
            if (itemId == R.id.action_home) {
                goHome();
                returnBool = true;

            } else if (itemId == R.id.action_logout) {

                startActivity(user.resetAndReauth());
                finish();

            } else if (itemId == R.id.menu_attachments) {

                workAttachmentsSpinner();

            } else if (itemId == R.id.menu_instructions) {

                Intent InstrIntent = new Intent(this, InstNut.class);
                InstrIntent.putExtra("title", getString(R.string.instructions));
                InstrIntent.putExtra("data", instructions);
                InstrIntent.putExtra("backTo", "prog");
                startActivity(InstrIntent);
                returnBool = true;

            } else if (itemId == R.id.menu_download) {

                // The label check is repeated here so the dialog text matches the menu item the
                // user saw.
                if (downloadOrUpdate().equals("download")) {

                    new AlertDialog.Builder(this)
                            .setTitle("Confirm download")
                            .setMessage("Click ok to save this program phase to your device. You can then use it even when you are not connected to the interent.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (fileHelper.haveNetworkConnection()) {

                                        downloadThePhase();

                                    } else {

                                        String TMess = "You need an internet connection to download the program phase";
                                        Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {

                    new AlertDialog.Builder(this)
                            .setTitle("Confirm download")
                            .setMessage("Click Ok to check for any changes your trainer may have made and to update the program phase on your device.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (fileHelper.haveNetworkConnection()) {

                                        downloadThePhase();

                                    } else {

                                        String TMess = "You need an internet connection to download the program phase";
                                        Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
                returnBool = true;
            } else {

                returnBool = super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            Log.e("Exception", "2: " + e.toString());
        }

        return returnBool;
    }

    /**
     * Reads the client's saved schedule and keeps only "Program" entries whose scheduled id equals
     * the current program id. An entry that fails to parse ends the loop, but entries already
     * added are kept. A repeated event id replaces the earlier entry.
     */
    private void dealWithCalendarEvents() {
        calendarEntries.clear();
        String fileName = "PTD_Schedule_" + Integer.toString(user.getClientId()) + ".txt";
        String loadedSchedule = fileHelper.readFromFile(fileName);
        if (!loadedSchedule.equals("prob")) {

            try {
                JSONArray schedEntryArray = new JSONArray(loadedSchedule);

                for (int i = 0; i < schedEntryArray.length(); i++) {

                    JSONObject entryObject = schedEntryArray.getJSONObject(i);
                    CalendarEntry theEntry = new CalendarEntry(mContext, entryObject);
                    if (theEntry.getType().equals("Program")) {
                        if ((theEntry.getScheduledId() == user.getProgramId())) {
                            calendarEntries.put(theEntry.getEventId(), theEntry);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("Exception", "3: " + e.toString());
            }
        }
    }

    /**
     * Keeps only overrides whose event id equals the user's current event id, keyed by entry id so
     * fillProgramTable can look them up per row. With a plain workout selected the event id is 0,
     * so only overrides stored with event id 0 apply.
     */
    private void getOverrides() {
        overrides.clear();
        String fileName = "PTD_OverrideData_" + Integer.toString(user.getClientId()) + ".txt";
        String loadedOverrides = fileHelper.readFromFile(fileName);
        if (!loadedOverrides.equals("prob")) {
            try {
                JSONArray overridesJSONArray = new JSONArray(loadedOverrides);

                for (int i = 0; i < overridesJSONArray.length(); i++) {

                    JSONObject overrideObject = overridesJSONArray.getJSONObject(i);
                    OverrideEntry theOverride = new OverrideEntry(overrideObject);
                    if (theOverride.getEventId() == user.getEventId()) {
                        overrides.put(theOverride.getEntryId(), theOverride);
                    }

                }
            } catch (Exception e) {
                Log.e("Exception", "4: " + e.toString());
            }

        }
    }

    public void goSelectClient() {

        Intent mainIntent = new Intent(this, TrainerSelector.class);
        startActivity(mainIntent);

    }

    /**
     * Renders one workout. The JSON is read as phase[workout number][section letter][exercise
     * number], with section letters assigned by 1-based position (section 1 is "A", 2 is "B") and
     * exercise keys "1".."n". Any missing or malformed level throws, is logged, and leaves the
     * rows added so far. A missing workout therefore leaves an empty table, because the holder has
     * already been cleared.
     */
    public void fillProgramTable(int progNumber) {
        try {

            setWorkoutTitleBar();
            getOverrides();

            // The file list is read once per fill and then compared against every row's thumbnail
            // name.
            ArrayList<String> thumbFiles = getVideoFileList();

            progHolder.removeAllViews();
            // Maps section index to letter. A workout with more than 26 sections would index past
            // the array, throw, and stop the fill.
            char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

            JSONObject phaseObject = new JSONObject(justProgram);
            JSONObject programObject = new JSONObject(phaseObject.optString(Integer.toString(progNumber)));
            // The section count is the number of keys in the workout object, so the letters must
            // be consecutive from "A"; a gap would make a later letter lookup fail.
            int numABC = programObject.length();


            for (int i = 1; i <= numABC; i++) {

                String letter = Character.toString(alphabet[i - 1]);
                Section sectData = getSection(progNumber, i);
                SectioHeaderView sectHead = new SectioHeaderView(this, sectData);
                progHolder.addView(sectHead);
                // For i = 3 this looks up key "C". The section header for the same index was added
                // just before, so each header sits above its own exercises.
                JSONObject ABCObject = new JSONObject(programObject.optString(letter));
                int exCount = ABCObject.length();

                for (int ei = 1; ei <= exCount; ei++) {
                    int excersiseNumber = ei;

                    JSONObject exerciseObject = new JSONObject(ABCObject.optString(Integer.toString(excersiseNumber)));

                    String exerciseId = exerciseObject.optString("excersise_id");
                    String entryId = exerciseObject.optString("entry_id");
                    String sets = exerciseObject.optString("sets");
                    String reps = exerciseObject.optString("reps");
                    String tempo = exerciseObject.optString("tempo");
                    String rest = exerciseObject.optString("rest");
                    String intensity = exerciseObject.optString("intensity");
                    String time = exerciseObject.optString("time");
                    String excersiseName = exerciseObject.optString("excersise_name");
                    String note = exerciseObject.optString("note");
                    String custom = exerciseObject.optString("custom");
                    String customVid = exerciseObject.optString("custom_vid");
                    String savedResults = exerciseObject.optString("saved_results");
                    String recordsetsJSONString = exerciseObject.optString("recordsets");
                    // recordsets, last_record and last_record_note must each hold valid JSON text.
                    // A missing one gives "", which fails to parse and ends the fill at this row.
                    JSONArray recordsets = new JSONArray(recordsetsJSONString);
                    String lastRecordsJSONString = exerciseObject.optString("last_record");
                    JSONObject lastRecords = new JSONObject(lastRecordsJSONString);
                    String lastRecordNoteJSONString = exerciseObject.optString("last_record_note");
                    JSONObject lastRecordNote = new JSONObject(lastRecordNoteJSONString);


                    String thumbFilename;
                    String videoFilename;

                    // Explicit filenames win when the exercise provides them. Otherwise they are
                    // derived from the exercise id: custom exercise 17 gives cvd17_thumb_00001.png
                    // and cvd17.mp4, library exercise 17 gives vd17m_thumb.png and vd17mlow.mp4.
                    // ExerciseForDownload uses the same rule, so downloaded files are found here
                    // by name.
                    if (exerciseObject.has("thumb_filename")) {
                        thumbFilename = exerciseObject.optString("thumb_filename");
                        videoFilename = exerciseObject.optString("video_filename");
                    } else {
                        if (custom.equals("1")) {
                            thumbFilename = "cvd" + exerciseId + "_thumb_00001.png";
                            videoFilename = "cvd" + exerciseId + ".mp4";
                        } else {
                            thumbFilename = "vd" + exerciseId + "m_thumb.png";
                            videoFilename = "vd" + exerciseId + "mlow.mp4";
                        }
                    }

                    // entry_id must be numeric or parseInt throws and ends the fill. An override
                    // replaces only the prescription values, not the name or note, and the
                    // replaced values also go into the exercise intent below.
                    if (overrides.get(Integer.parseInt(entryId)) != null) {
                        OverrideEntry thisOverride = overrides.get(Integer.parseInt(entryId));
                        sets = thisOverride.getSets();
                        reps = thisOverride.getReps();
                        tempo = thisOverride.getTempo();
                        rest = thisOverride.getRest();
                        time = thisOverride.getTime();
                        intensity = thisOverride.getIntensity();
                    }


                    ExerciseView newRow = new ExerciseView(this);

                    // Builds the row label such as "B2". resultsOpened and resultsClosed find rows
                    // by this label, and it is unique because each letter and number pair occurs
                    // once per workout.
                    String numLet = letter + excersiseNumber;

                    newRow.setNumberLetter(numLet);
                    newRow.setEntryIdExerciseId(entryId, exerciseId);
                    newRow.setCommunicator(this);

                    ImageView imageView = new ImageView(this);
                    String thumbSrc;

                    // The remote thumbnail base depends only on the custom flag, matching
                    // ExerciseForDownload.getThumbSrc.
                    if (custom.equals("1")) {
                        thumbSrc = "http://custom-media.example/" + thumbFilename;
                    } else {
                        thumbSrc = "http://library-media.example/" + thumbFilename;
                    }

                    String thumbOnSD = "no";

                    for (String th : thumbFiles) {
                        if (th.equals(thumbFilename)) {
                            thumbOnSD = "yes";
                        }
                    }

                    // Thumbnail source in priority order: a bundled placeholder for a custom
                    // exercise without a video, then a file already in the PTDVideos folder, then
                    // a fetch from the remote URL.
                    if (custom.equals("1") && customVid.equals("0")) {

                        int id = R.drawable.no_vid_thumb;

                        newRow.setThumbResource(id);

                    } else if (thumbOnSD.equals("yes")) {

                        // The same folder the download tasks write to, so a downloaded thumbnail
                        // is used without a network request.
                        String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";

                        Bitmap bmp = BitmapFactory.decodeFile(RootDir + "/" + thumbFilename);
                        newRow.setThumbBitmap(bmp);

                    } else {

                        newRow.setThumbFromUrl(thumbSrc, thumbFilename);

                    }

                    newRow.setExerciseName(excersiseName, true);
                    newRow.setCustom(custom, customVid);
                    newRow.setSets(sets);
                    newRow.setReps(reps);
                    newRow.setRest(rest);
                    newRow.setTempo(tempo);
                    newRow.setTime(time);
                    newRow.setIntensity(intensity);
                    newRow.setRecordsFromJSON(lastRecords, recordsets);
                    newRow.setRecordNote(lastRecordNote);
                    // Called after the records and note have been set on the row.
                    newRow.checkForSaveLaters();

                    // The exercise screen receives the values after any override, plus the JSON
                    // strings exactly as read, so it can show the same records without parsing
                    // this phase again.
                    Intent progIntent = new Intent(mContext, ShowExercise.class);
                    progIntent.putExtra("exerciseId", exerciseId);
                    progIntent.putExtra("entryId", entryId);
                    progIntent.putExtra("sets", sets);
                    progIntent.putExtra("reps", reps);
                    progIntent.putExtra("tempo", tempo);
                    progIntent.putExtra("rest", rest);
                    progIntent.putExtra("intensity", intensity);
                    progIntent.putExtra("time", time);
                    progIntent.putExtra("excersiseName", excersiseName);
                    progIntent.putExtra("note", note);
                    progIntent.putExtra("custom", custom);
                    progIntent.putExtra("customVid", customVid);
                    progIntent.putExtra("thumbFilename", thumbFilename);
                    progIntent.putExtra("videoFilename", videoFilename);
                    progIntent.putExtra("lastRecordsJSON", lastRecordsJSONString);
                    progIntent.putExtra("recordsetsJSON", recordsetsJSONString);
                    progIntent.putExtra("lastRecordNoteJSON", lastRecordNoteJSONString);

                    newRow.setGoExerciseIntent(progIntent);

                    // Results are looked up by exercise id, so the same exercise in several
                    // sections opens the same results.
                    Intent resultsIntent = new Intent(mContext, ResultsMain.class);
                    resultsIntent.putExtra("backTo", "prog");
                    resultsIntent.putExtra("extraExerciseType", "exerciseId");
                    resultsIntent.putExtra("title", excersiseName);
                    resultsIntent.putExtra("theId", exerciseId);
                    newRow.setGoResultsIntent(resultsIntent);

                    progHolder.addView(newRow);

                    // check if this is the last exercise of the last ABC
                    if (!((i == numABC) && (ei == exCount))) {
                        // Only the very last row of the workout goes without bottom spacing; every
                        // other row, including the last one in each earlier section, gets it.
                        newRow.setHasBottomSpace(true);

                    }
                }
            }
        } catch (Exception e) {
            Log.e("Exception", "5: " + e.toString());
        }

    }

    /**
     * Dims every other row and closes any that are open, then centres the sending row. The scroll
     * runs in a posted Runnable so it reads row positions after the current layout pass.
     */
    public void resultsOpened(String numLet, String type, int theId) {

        ExerciseView sendingView = null;

        for (int i = 0; i < progHolder.getChildCount(); i++) {

            View thisView = progHolder.getChildAt(i);

            if (thisView instanceof ExerciseView) {

                ExerciseView thisExerciseView = (ExerciseView) thisView;

                if (thisExerciseView.numLet.equals(numLet)) {

                    sendingView = thisExerciseView;

                } else {

                    thisExerciseView.dim();
                    if (thisExerciseView.getIsOpen()) {

                        thisExerciseView.closeSesameInBackground();

                    }
                }
            }
        }


        final ExerciseView gotSendingView = sendingView;
        if (sendingView != null) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {

                    int vTop = gotSendingView.getTop();
                    int vBottom = gotSendingView.getBottom();

                    // scroll so the opened row is centred in the scroll view
                    int sHeight = programScroll.getHeight();
                    // The row's midpoint is placed at the middle of the scroll view. Example: top
                    // 800, bottom 1000, view height 600 gives (1800 - 600) / 2 = 600, so midpoint
                    // 900 sits 300 pixels down a 600-pixel view.
                    int scrollTo = (vTop + vBottom - sHeight) / 2;
                    ObjectAnimator.ofInt(programScroll, "scrollY", scrollTo)
                            .setDuration(1000)
                            .start();

                    // The app bar is collapsed only when the target scroll position is beyond the
                    // toolbar's height, so rows near the top leave it expanded.
                    if (scrollTo > progToolBar.getHeight()) {
                        toolbarAppBarLayout.setExpanded(false);
                    }
                }
            });
        }
    }

    /**
     * The reverse of resultsOpened: every row is undimmed, the sending row is centred with the
     * same formula, and the app bar is always re-expanded.
     */
    public void resultsClosed(String numLet, String type, int theId) {

        ExerciseView sendingView = null;

        for (int i = 0; i < progHolder.getChildCount(); i++) {

            View thisView = progHolder.getChildAt(i);

            if (thisView instanceof ExerciseView) {

                ExerciseView thisExerciseView = (ExerciseView) thisView;

                thisExerciseView.unDim();

                if (thisExerciseView.numLet.equals(numLet)) {

                    sendingView = thisExerciseView;

                }
            }
        }


        final ExerciseView gotSendingView = sendingView;
        if (sendingView != null) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {

                    int vTop = gotSendingView.getTop();
                    int vBottom = gotSendingView.getBottom();

                    int sHeight = programScroll.getHeight();
                    int scrollTo = (vTop + vBottom - sHeight) / 2;

                    ObjectAnimator.ofInt(programScroll, "scrollY", scrollTo)
                            .setDuration(1000)
                            .start();
                    toolbarAppBarLayout.setExpanded(true);
                }
            });
        }


    }

    public void playExercise(Intent goExercise) {
        startActivity(goExercise);
    }

    public void goResults(Intent resultsIntent) {
        startActivity(resultsIntent);
    }

    /**
     * The extra keys are written into the caller's own map.
     * Online, the map is posted in a background task. Offline, it is written to a file named from
     * the set id and queued for later sending.
     */
    public void saveRecord(Map<String, String> saveParams) {

        String rType = "saveTrackingRecord";

        saveParams.put("save_phase_id", Integer.toString(user.getProgramId()));
        saveParams.put("rtype", rType);
        saveParams.put("uid", Integer.toString(user.getUserId()));
        saveParams.put("token", user.getToken());

        if (fileHelper.haveNetworkConnection()) {

            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveParams);

        } else {

            // save save data to file
            String saveFilenameStart = "recmaps" + saveParams.get("set_id") + "e";

            // With set_id 5 the prefix is "recmaps5e", which saveRecordToSaveLater extends with
            // the entry, type, extra id and day.
            saveRecordToSaveLater(saveParams, saveFilenameStart);
        }
    }


    /**
     * Needs a "date" value in "dd MMM yyyy" form and rewrites it as yyyyMMdd. The file name is
     * prefix + entry_id + type + extra_id + "d" + the eight-digit day, so saves for the same
     * combination on the same day share one name. A missing or badly formed date throws before
     * anything is written, and the exception is only logged.
     */
    private void saveRecordToSaveLater(Map<String, String> params, String prefix) {

        try {
            DateFormat dayFormatter = new SimpleDateFormat("dd MMM yyyy");
            Date parsedDate = dayFormatter.parse(params.get("date"));

            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String dateString = dateFormat.format(parsedDate);

            String entryId = params.get("entry_id");
            String type = params.get("type");
            String extraId = params.get("extra_id");

            String filename = prefix + entryId + type + extraId + "d" + dateString;
            fileHelper.writeMapToFile(params, filename);

            String arrayName = "recordsToServer";
            // The file name is added to the "recordsToServer" list, which is how queued saves are
            // found later.
            fileHelper.addToSavedArrayNoDuplicate(filename, arrayName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }

    /**
     * Like saveRecord, but it also adds trainer and client ids and uses the fixed prefix
     * "notemape" for offline files.
     */
    public void saveNote(Map<String, String> saveParams) {

        String rType = "uploadTrackingNote";
        saveParams.put("rtype", rType);
        saveParams.put("uid", Integer.toString(user.getUserId()));
        saveParams.put("token", user.getToken());
        saveParams.put("save_phase_id", Integer.toString(user.getProgramId()));
        saveParams.put("trainer_id", Integer.toString(user.getTrainerId()));
        saveParams.put("client_id", Integer.toString(user.getClientId()));

        if (fileHelper.haveNetworkConnection()) {

            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveParams);

        } else {
            saveRecordToSaveLater(saveParams, "notemape");
        }
    }

    /**
     * Fills the shared fields from a server or cached response. justProgram is assigned after the
     * try block, so an errors response, a missing "errors" key or any parse failure leaves it
     * empty, and the next table fill shows no rows. Fields set before a failure keep their new
     * values.
     */
    public void parseProgData(String progData) {
        String justProgramPrep = "";
        try {
            JSONObject ProgramDataObject = new JSONObject(progData);
            JSONArray errorsArray = new JSONArray(ProgramDataObject.optString("errors"));

            if (errorsArray.length() > 0) {

                String probMessage = "There was a problem loading the program";

                Toast.makeText(getBaseContext(), probMessage, Toast.LENGTH_LONG).show();
                dataRetrievedOk = 0;

            } else {


                JSONObject programObj = new JSONObject(ProgramDataObject.optString("program"));
                instructions = programObj.optString("instructions");
                // ppw must be numeric. A failure here happens before the exercises are read, so
                // justProgram ends up empty.
                ppw = Integer.parseInt(programObj.optString("ppw"));
                user.setProgramTitle(programObj.optString("title"));
                user.setClientUserName(programObj.optString("first_name") + " " + programObj.optString("surname"));


                justProgramPrep = ProgramDataObject.optString("exercises");
                sectionData = ProgramDataObject.optString("sections");
                workoutData = ProgramDataObject.optString("workouts");

                // parseSections and parseWorkouts read the sectionData and workoutData fields set
                // just above, so this order is required.
                sections = parseSections();
                workouts = parseWorkouts();
                String attachments = ProgramDataObject.optString("attachments");
                parseAttachments(attachments);

            }
        } catch (Exception e) {
            Log.e("Exception", "6: " + e.toString());
        }
        justProgram = justProgramPrep;
    }

    /**
     * Shows the program title stored on the user, which parseProgData and setProgramTitle update.
     */
    public void updateTitle() {
        ActionBar actBar = getSupportActionBar();
        actBar.setTitle(user.getProgramTitle());
        colors.updateActionBar(actBar);
    }

    /**
     * Expects an object with "pdf", "video" and "text" arrays. Each list is cleared only just
     * before it is refilled, so if a later array is missing, the lists after it keep their
     * previous contents. For example, a missing "video" refills PDFs but leaves the old videos and
     * texts.
     */
    public void parseAttachments(String attachments) {

        try {
            JSONObject allAttachObject = new JSONObject(attachments);
            JSONArray pdfDataArray = new JSONArray(allAttachObject.optString("pdf"));

            Pdfs.clear();

            for (int i = 0; i < pdfDataArray.length(); i++) {

                JSONObject jsonObject = pdfDataArray.getJSONObject(i);

                attachment attach = new attachment();
                attach.setTitle(jsonObject.optString("title"));
                attach.setUrl(jsonObject.optString("url"));
                attach.setFileName(jsonObject.optString("file"));

                Pdfs.add(attach);

            }

            JSONArray vidDataArray = new JSONArray(allAttachObject.optString("video"));

            Videos.clear();

            for (int i = 0; i < vidDataArray.length(); i++) {

                JSONObject jsonObject = vidDataArray.getJSONObject(i);
                attachment attach = new attachment();
                attach.setTitle(jsonObject.optString("title"));
                attach.setUrl(jsonObject.optString("url"));
                attach.setFileName(jsonObject.optString("file"));

                Videos.add(attach);

            }

            JSONArray textDataArray = new JSONArray(allAttachObject.optString("text"));

            Texts.clear();

            for (int i = 0; i < textDataArray.length(); i++) {

                JSONObject jsonObject = textDataArray.getJSONObject(i);
                textAttachment attach = new textAttachment();
                attach.setTitle(jsonObject.optString("title"));
                attach.setContent(jsonObject.optString("content"));

                Texts.add(attach);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list, or an empty one when workoutData is empty. workout_number must be
     * numeric, and a bad entry ends parsing while keeping the entries already added.
     */
    private ArrayList<Workout> parseWorkouts() {

        ArrayList<Workout> woutret = new ArrayList<Workout>();

        try {

            if (!workoutData.equals("")) {

                JSONArray woutDataArray = new JSONArray(workoutData);
                for (int i = 0; i < woutDataArray.length(); i++) {

                    JSONObject jsonObject = woutDataArray.getJSONObject(i);

                    Workout newWout = new Workout();
                    newWout.setTitle(jsonObject.optString("title"));
                    newWout.setNote(jsonObject.optString("note"));
                    newWout.setWorkoutNum(Integer.parseInt(jsonObject.optString("workout_number")));
                    woutret.add(newWout);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return woutret;
    }

    /**
     * Never returns null. With no match it returns a new Workout with an empty title and note;
     * with duplicate numbers the last match wins.
     */
    private Workout getWorkout(int workoutNum) {

        Workout retWout = new Workout();

        for (int i = 0; i < workouts.size(); i++) {
            if (workouts.get(i).getWorkoutNum() == workoutNum) {
                retWout = workouts.get(i);
            }
        }

        retWout.setWorkoutNum(workoutNum);

        return retWout;
    }

    /**
     * Same pattern as parseWorkouts. workout_number, section_number and rounds_select must all be
     * numeric, or parsing stops at that entry.
     */
    private ArrayList<Section> parseSections() {

        ArrayList<Section> sectRet = new ArrayList<Section>();

        try {

            if (!sectionData.equals("")) {

                JSONArray sectDataArray = new JSONArray(sectionData);
                for (int i = 0; i < sectDataArray.length(); i++) {

                    JSONObject jsonObject = sectDataArray.getJSONObject(i);

                    Section newSect = new Section();
                    newSect.setTitle(jsonObject.optString("title"));
                    newSect.setNote(jsonObject.optString("note"));
                    newSect.setRounds(jsonObject.optString("rounds"));
                    newSect.setWorkoutNum(Integer.parseInt(jsonObject.optString("workout_number")));
                    newSect.setSectionNum(Integer.parseInt(jsonObject.optString("section_number")));
                    newSect.setRoundsSelect(Integer.parseInt(jsonObject.optString("rounds_select")));
                    sectRet.add(newSect);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sectRet;
    }

    /**
     * Returns the matching section or a blank one carrying the requested numbers, so a header can
     * always be drawn. With duplicates the last match wins.
     */
    private Section getSection(int workoutNum, int sectionNum) {

        Section retSect = new Section();

        for (int i = 0; i < sections.size(); i++) {
            if ((sections.get(i).getWorkoutNum() == workoutNum) && (sections.get(i).getSectionNum() == sectionNum)) {
                retSect = sections.get(i);
            }
        }

        retSect.setSectionNum(sectionNum);
        retSect.setWorkoutNum(workoutNum);

        return retSect;
    }

    /**
     * Orders events by date, oldest first. The LinkedHashMap keeps that order when iterated.
     * Collections.sort is stable, so events with equal dates keep the order the source map gave
     * them.
     */
    private static Map<Integer, CalendarEntry> sortCalendarEntries(Map<Integer, CalendarEntry> unsortMap) {

        // Convert Map to List
        List<Map.Entry<Integer, CalendarEntry>> list =
                new LinkedList<>(unsortMap.entrySet());

        // Sort list with comparator, to compare the Map values
        Collections.sort(list, new Comparator<Map.Entry<Integer, CalendarEntry>>() {
            // Compares the entries' getDate values, so both must be non-null.
            public int compare(Map.Entry<Integer, CalendarEntry> o1,
                               Map.Entry<Integer, CalendarEntry> o2) {
                return (o1.getValue()).getDate().compareTo(o2.getValue().getDate());
            }
        });

        // Convert sorted map back to a Map
        Map<Integer, CalendarEntry> sortedMap = new LinkedHashMap<>();
        for (Iterator<Map.Entry<Integer, CalendarEntry>> it = list.iterator(); it.hasNext(); ) {
            Map.Entry<Integer, CalendarEntry> entry = it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    /**
     * Lists plain workouts first, then events. The initial selection is the event matching the
     * user's current event id. Example: ppw 3 and events E1, E2 with E2 current gives items W1,
     * W2, W3, E1, E2, and item count 5 at E2, so index 4. When there are no events, the user's
     * program number minus one is used; when events exist but none match, index 0.
     */
    public void populateSpinner() {
        try {
            List<String> progList = new ArrayList<>();
            int itemCount = 0;
            int initialValue = 0;

            progSpinnerItems.clear();

            for (int i = 1; i <= ppw; i++) {
                itemCount++;
                ProgSpinnerItem thisItem = new ProgSpinnerItem();
                thisItem.setProgNum(i);
                thisItem.setText(getWorkoutTitle(i));
                progSpinnerItems.add(thisItem);
            }


            // The field is replaced with the sorted copy, so later iterations anywhere in the
            // activity also see events in date order.
            calendarEntries = sortCalendarEntries(calendarEntries);

            for (Map.Entry<Integer, CalendarEntry> entry : calendarEntries.entrySet()) {

                CalendarEntry value = entry.getValue();

                itemCount++;
                ProgSpinnerItem thisItem = new ProgSpinnerItem();
                thisItem.setProgNum(value.getProgNum());
                thisItem.setEventId(value.getEventId());
                thisItem.setText(progTitleForEvent(value.getEventId()));

                progSpinnerItems.add(thisItem);

                if (value.getEventId() == user.getEventId()) {
                    initialValue = itemCount - 1;
                }
            }

            for (int i = 0; i < progSpinnerItems.size(); i++) {
                progList.add(progSpinnerItems.get(i).getText());
            }

            Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, progList);
            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // attaching data adapter to spinner
            spinner.setAdapter(dataAdapter);

            if (calendarEntries.size() == 0) {
                initialValue = user.getProgramNumber() - 1;
            }
            // setSpinnerButtonText calls getSelectedItem().toString(), so an empty adapter makes
            // it throw, and the exception is printed and swallowed here.
            spinner.setSelection(initialValue);
            setSpinnerButtonText();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void workSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
        // Opens the workout dropdown from the workout toolbar's menu item.
        spinner.performClick();
    }

    public void setSpinnerButtonText() {
        Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
        String curPosStr = spinner.getSelectedItem().toString();
    }

    public void spinnerListenAndLoad() {
        Spinner spinner = (Spinner) findViewById(R.id.prog_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // the first selection comes from setting up the spinner, not from the user
                if (flagitemselected > 0) {
                    // flagitemselected is never reset, so every later selection, including one
                    // caused by a new adapter after the network refresh, reloads the table.
                    goProgramSpinner(position);
                }
                flagitemselected++;
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Selecting a plain workout sets the event id to 0, ProgSpinnerItem's default. That makes the
     * title bar use the workout title and makes getOverrides match only overrides stored with
     * event id 0.
     */
    public void goProgramSpinner(int position) {

        ProgSpinnerItem item = progSpinnerItems.get(position);

        user.setProgramNumber(item.getProgNum());
        user.setEventId(item.getEventId());

        setSpinnerButtonText();
        fillProgramTable(user.getProgramNumber());

    }

    /**
     * Runs on a background thread. The "prog" request carries the session token and the user,
     * client, trainer and program ids. Any exception becomes the "noInternet" sentinel that the
     * task callbacks check.
     */
    public String getProgram(String progId, int userId, String token) {
        String rType = "prog";

        String returnString = "";

        try {
            Map<String, String> params = new LinkedHashMap<>();

            params.put("rtype", rType);
            params.put("token", token);
            params.put("uid", Integer.toString(userId));
            params.put("cuid", Integer.toString(user.getClientId()));
            params.put("truid", Integer.toString(user.getTrainerId()));
            params.put("programId", progId);

            returnString = fileHelper.postToServer(params);

        } catch (Exception e) {
            e.printStackTrace();
            exceptions.add(e);
            returnString = "noInternet";
        }

        return returnString;

    }

    /**
     * Accepts an optional minus sign, digits and an optional fraction with digits on both sides:
     * "-3.5" matches, "3." and ".5" do not.
     */
    public static boolean isNumeric(String str) {

        return str.matches("-?\\d+(\\.\\d+)?");

    }

    /**
     * Returns "download" unless both the data and video stages succeeded in this instance or the
     * program was found in the saved list. Any other value, here "upload", selects the update
     * label and dialog.
     */
    public String downloadOrUpdate() {
        String dOru = "download";
        if (((dataDownloadedOk != 0) && (vidsDownloadedOk != 0)) || (hasBeenDownloaded.equals("yes"))) {
            dOru = "upload";
        }
        return dOru;
    }

    /**
     * Adds a retry view to the given layout. Tapping it removes the view and runs the runner
     * passed in. An AsyncTask can execute only once, so callers must pass a new instance.
     */
    public void internetProblem(final ViewGroup theLayout, final AsyncTaskRunner thisRunner) {

        String toastMess = "There was a problem with your internet connection";
        Toast.makeText(getBaseContext(), toastMess, Toast.LENGTH_LONG).show();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View retryLayout = inflater.inflate(R.layout.retry_layout, null);

        theLayout.addView(retryLayout);
        retryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                theLayout.removeView(retryLayout);
                thisRunner.execute();
            }
        });
    }


    /**
     * Starts the download chain: phase data, then videos and thumbnails, then attachments, each
     * stage launched from the previous stage's onPostExecute.
     */
    public void downloadThePhase() {

        AsyncDownloadAndSaveData newDataDlSave = new AsyncDownloadAndSaveData();
        newDataDlSave.execute();
    }

    /**
     * Walks every workout from 1 to ppw in progDownload. It keeps library exercises, and custom
     * ones only when they have a video, then removes repeats by exercise id, keeping the first. An
     * exercise used in workout 1 A1 and workout 2 B3 is fetched once. Any parse error skips the
     * repeat removal too, and the result is an empty list.
     */
    public ArrayList<ExerciseForDownload> getExercisesToDownload() {

        ArrayList<ExerciseForDownload> exercises = new ArrayList<>();
        ArrayList<ExerciseForDownload> uniqueExercises = new ArrayList<>();

        try {
            JSONObject ProgramDataObject = new JSONObject(progDownload);
            String justProgramData = ProgramDataObject.optString("exercises");

            JSONObject programObj = new JSONObject(ProgramDataObject.optString("program"));
            int numProgsData = Integer.parseInt(programObj.optString("ppw"));

            char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

            JSONObject phaseObject = new JSONObject(justProgramData);

            for (int di = 1; di <= numProgsData; di++) {

                JSONObject programObject = new JSONObject(phaseObject.optString(Integer.toString(di)));
                int numABC = programObject.length();

                for (int i = 1; i <= numABC; i++) {

                    String letter = Character.toString(alphabet[i - 1]);

                    JSONObject ABCObject = new JSONObject(programObject.optString(letter));
                    int exCount = ABCObject.length();

                    for (int ei = 1; ei <= exCount; ei++) {

                        int excersiseNumber = ei;

                        JSONObject exerciseObject = new JSONObject(ABCObject.optString(Integer.toString(excersiseNumber)));

                        ExerciseForDownload thisExercise = new ExerciseForDownload(exerciseObject);

                        if (!thisExercise.getCustom() || thisExercise.getHasCustomVid()) {
                            exercises.add(thisExercise);
                        }
                    }
                }
            }

            ArrayList<Integer> exIdsIn = new ArrayList<>();
            for (ExerciseForDownload ex : exercises) {
                if (!exIdsIn.contains(ex.getExId())) {
                    uniqueExercises.add(ex);
                    exIdsIn.add(ex.getExId());
                }
            }

        } catch (Exception e) {
            Log.e("Exception", "8: " + e.toString());
        }
        return uniqueExercises;

    }


    /**
     * Turns DownloadVideoFile's "prob" result into this method's "prob"; every other result gives
     * "noProbs".
     */
    public String downloadVideos(ExerciseForDownload exToDl) {

        String returnString = "noProbs";

        String url = exToDl.getVideoSrc();
        String filename = exToDl.getVideoFilename();

        String dlRes = DownloadVideoFile(url, filename);

        if (dlRes.equals("prob")) {

            returnString = "prob";
        }
        return returnString;
    }

    /**
     * Linear scan that returns true when any name equals the given one.
     */
    boolean vidIsInArrayList(ArrayList<String> filenames, String filename) {

        boolean found = false;

        for (String fn : filenames) {
            if (fn.equals(filename)) {
                found = true;
            }
        }
        return found;
    }


    /**
     * Returns bare file names, not paths, from the PTDVideos folder, or an empty list when the
     * folder does not exist and listFiles returns null. Thumbnails, videos and PDF attachments are
     * all checked against this one folder.
     */
    public ArrayList<String> getVideoFileList() {
        ArrayList<String> fileNames = new ArrayList<>();

        String path = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        File f = new File(path);
        File file[] = f.listFiles();
        if (file != null) {
            for (int i = 0; i < file.length; i++) {
                fileNames.add(file[i].getName());
            }
        }
        return fileNames;
    }

    /**
     * Returns 1 when the response carries a non-empty errors array or cannot be parsed, including
     * when the "errors" key is missing, and 0 otherwise. Both cases reset dataDownloadedOk.
     */
    public int checkDownloadProbs(String downloadedProg) {
        int probs = 0;

        try {

            JSONObject downloadedDataObject = new JSONObject(downloadedProg);
            JSONArray errorsArray = new JSONArray(downloadedDataObject.optString("errors"));

            if (errorsArray.length() > 0) {

                probs = 1;
                String probMessage = "There was a problem downloading the program";

                Toast.makeText(getBaseContext(), probMessage, Toast.LENGTH_LONG).show();
                dataDownloadedOk = 0;

            }
        } catch (Exception e) {
            e.printStackTrace();
            exceptions.add(e);
            probs = 1;
            dataDownloadedOk = 0;
        }
        return probs;
    }

    public void saveDownloadData(String dlData) {

        try {

            // save program phase data
            String fileName = "PTD_program_" + Integer.toString(user.getProgramId()) + ".txt";
            // The same file name onCreate reads, so the next start renders this response first.
            writeToFile(dlData, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", "9: " + e.toString());
        }
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name in the app's private storage.
     */
    private void writeToFile(String data, String filename) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "10: " + e.toString());
        }
    }

    /**
     * Lines are joined without separators, which keeps JSON text parseable because line breaks
     * only occur between tokens. Returns "prob" when the file is missing or unreadable; callers
     * compare against that sentinel.
     */
    private String readFromFile(String filename) {

        String ret;

        try {
            InputStream inputStream = openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();

            } else {
                ret = "";
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
            ret = "prob";
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
            ret = "prob";
        }
        return ret;
    }


    /**
     * The order matters. Parsing fills ppw, workouts and sections before the spinner and table
     * need them; populateSpinner sorts calendar events before the table fill reads the title; and
     * the menu and attachment spinner are rebuilt last from the new attachment lists.
     */
    public void updateUI(String downloadresult) {
        parseProgData(downloadresult);
        setProgramTitle(downloadresult);
        updateTitle();
        populateSpinner();
        spinnerListenAndLoad();
        fillProgramTable(user.getProgramNumber());
        populateMenu();
        populateAttachmentsSpinner();
    }

    /**
     * Sets the program title from the response on its own. A failure is recorded in downloadExceptions,
     * which the download tasks log later.
     */
    private void setProgramTitle(String downloadedResult) {
        try {
            JSONObject ProgramDataObject = new JSONObject(downloadedResult);
            JSONObject programObj = new JSONObject(ProgramDataObject.optString("program"));
            String progTitle = programObj.optString("title");
            user.setProgramTitle(progTitle);

        } catch (Exception e) {
            e.printStackTrace();
            downloadExceptions.add(e);
        }
    }

    /**
     * Collects the URLs in the same order as the Pdfs list.
     */
    public ArrayList<String> getPDFAttachmentsUrls() {

        ArrayList<String> pdfUrls = new ArrayList<>();

        for (attachment thisPdf : Pdfs) {
            String theUrl = thisPdf.getUrl();
            pdfUrls.add(theUrl);
        }
        return pdfUrls;

    }

    /**
     * Collects the URLs in the same order as the Videos list.
     */
    public ArrayList<String> getVidAttachmentsUrls() {
        ArrayList<String> vidUrls = new ArrayList<>();
        for (attachment thisVid : Videos) {
            String theUrl = thisVid.getUrl();
            vidUrls.add(theUrl);
        }
        return vidUrls;
    }

    /**
     * Creates one level of folder under the app's external files directory, fetches the URL with
     * GET and streams it to disk in 1 KB chunks. On any failure it returns "prob" and deletes the
     * file of that name, including a copy left by an earlier successful run.
     */
    public String DownloadVideoFile(String fileURL, String fileName) {

        String retStr = "noProbs";

        String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";

        try {
            File RootFile = new File(RootDir);
            RootFile.mkdir();
            URL u = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.connect();


            // fileInFolder returns null for names that would resolve outside the folder, so those
            // names are refused before any file is opened.
            File outFile = fileInFolder(RootDir, fileName);
            if (outFile == null) {
                throw new IOException("Invalid file name: " + fileName);
            }
            FileOutputStream f = new FileOutputStream(outFile);

            InputStream in = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
            }
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
            downloadExceptions.add(e);
            retStr = "prob";
            File file = fileInFolder(RootDir, fileName);
            if (file != null) {
                file.delete();
            }
        }
        return retStr;
    }

    /**
     * Both paths are made canonical, and the target must begin with the folder path plus a
     * separator. A name such as "../x", an absolute path, or an empty name that resolves to the
     * folder itself is therefore refused with null.
     */
    private File fileInFolder(String folder, String name) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            if (target.getPath().startsWith(base.getPath() + File.separator)) {
                return target;
            }
        } catch (IOException e) {
            Log.e("Exception", "15: " + e.toString());
        }
        return null;
    }

    /**
     * Fetches the image, decodes it and re-encodes it as PNG, a lossless format that ignores the
     * quality setting. The output file is opened before encoding, so a response that does not
     * decode (a null bitmap) throws afterwards, and the catch deletes the empty file.
     */
    public String downloadThumbnail(ExerciseForDownload exToDl) {

        String returnString = "noProbs";
        String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        String thumbUrl = exToDl.getThumbSrc();
        String thumbFilename = exToDl.getThumbFilename();


        try {

            File RootFile = new File(RootDir);
            RootFile.mkdir();
            File thumbFile = fileInFolder(RootDir, thumbFilename);
            if (thumbFile == null) {
                throw new IOException("Invalid file name: " + thumbFilename);
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(thumbUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());

            FileOutputStream stream = new FileOutputStream(thumbFile);

            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            myBitmap.compress(Bitmap.CompressFormat.PNG, 85, outstream);
            byte[] byteArray = outstream.toByteArray();
            stream.write(byteArray);
            stream.close();

        } catch (Exception e) {
            e.printStackTrace();
            downloadExceptions.add(e);
            returnString = "prob";
            File file = fileInFolder(RootDir, thumbFilename);
            if (file != null) {
                file.delete();
            }
        }

        return returnString;
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2.
     */
    private int round(double d) {
        double dAbs = Math.abs(d);
        int i = (int) dAbs;
        double result = dAbs - i;
        if (result < 0.5) {
            return d < 0 ? -i : i;
        } else {
            return d < 0 ? -(i + 1) : i + 1;
        }
    }

    /**
     * Moves the program id to the end of the client's saved list, dropping earlier copies, and
     * saves the program title in shared preferences under "p<id>title". The client name is stored
     * only when the client is not the logged-in user. commit writes synchronously on the calling
     * thread.
     */
    public void recordProgramDownloaded(int sProgId) {

        String StrProgId = Integer.toString(sProgId);

        String arrayName = "recordProgramsFor" + Integer.toString(user.getClientId());

        ArrayList<String> helper = new ArrayList<String>();

        String[] loadedArray = fileHelper.loadArray(arrayName);

        for (String la : loadedArray) {
            if (!la.equals(StrProgId)) {
                helper.add(la);
            }
        }

        helper.add(StrProgId);

        String[] toSaveArray = new String[helper.size()];
        helper.toArray(toSaveArray);
        fileHelper.saveArray(toSaveArray, arrayName);


        SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("p" + StrProgId + "title", user.getProgramTitle());

        if (user.getClientId() != user.getUserId()) {
            edit.putString("p" + StrProgId + "clientName", user.getClientUserName());
        }
        edit.commit();

    }

    /**
     * Same move-to-end update as above, here for the client id in the "downloadedClients" list.
     */
    public void saveClientNameId() {

        String arrayName = "downloadedClients";
        String clientIdAsString = Integer.toString(user.getClientId());

        ArrayList<String> helper = new ArrayList<String>();

        String[] loadedArray = fileHelper.loadArray(arrayName);

        for (String la : loadedArray) {
            if (!la.equals(clientIdAsString)) {
                helper.add(la);
            }
        }

        helper.add(clientIdAsString);

        String[] toSaveArray = new String[helper.size()];
        helper.toArray(toSaveArray);
        fileHelper.saveArray(toSaveArray, arrayName);
    }

    public void goHome() {
        Intent byIntent = new Intent(this, MainActivity.class);
        startActivity(byIntent);
    }

    /**
     * Needs progressRotator and fabTimer already bound, which is why onCreate calls this after the
     * findViewById calls.
     */
    public void setColors() {
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar);

        colors.setOverflowButtonColor(this);

        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.mainBackground);
        colors.updateBackgroundImage(backgroundView);

        colors.updateProgressRotator(progressRotator);

        colors.updateFloatingActionButton(fabTimer);

    }

    /**
     * Inline text attachment; its content is shown directly in InstNut rather than fetched as a
     * file.
     */
    public class textAttachment {
        private String Content;
        private String Title;

        public String getTitle() {
            return Title;
        }

        public void setTitle(String Title) {
            this.Title = Title;
        }

        public void setContent(String Content) {
            this.Content = Content;
        }

        public String getContent() {
            return Content;
        }

    }

    /**
     * File-backed attachment. fileName is both the name checked in the local folder and the name
     * the download is saved under.
     */
    public class attachment {
        private String Title;
        private String Url;
        private String fileName;

        public String getTitle() {
            return Title;
        }

        public void setTitle(String Title) {
            this.Title = Title;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public String getUrl() {
            return Url;
        }

        public void setUrl(String Url) {
            this.Url = Url;
        }


    }

    /**
     * Example: two PDFs, one video and one text give items pdf 0, pdf 1, video 0, text 0, so
     * spinner position 2 maps to Videos index 0. The adapter is replaced only when there is at
     * least one item, so an empty result leaves the previous adapter in place. The listener is
     * re-armed on every call.
     */
    public void populateAttachmentsSpinner() {

        attachmentSpinnerItems.clear();

        int pos=0;

        for(attachment thisPdf : Pdfs){

            attachmentSpinnerItem thisItem = new attachmentSpinnerItem();
            thisItem.setType("pdf");
            thisItem.setTitle(thisPdf.getTitle());
            thisItem.setPosInTypeArray(pos);
            attachmentSpinnerItems.add(thisItem);
            pos++;
        }

        pos=0;

        for(attachment thisVid : Videos){

            attachmentSpinnerItem thisItem = new attachmentSpinnerItem();
            thisItem.setType("video");
            thisItem.setTitle(thisVid.getTitle());
            thisItem.setPosInTypeArray(pos);
            attachmentSpinnerItems.add(thisItem);
            pos++;
        }

        pos=0;

        for(textAttachment thisText : Texts){

            attachmentSpinnerItem thisItem = new attachmentSpinnerItem();
            thisItem.setType("text");
            thisItem.setTitle(thisText.getTitle());
            thisItem.setPosInTypeArray(pos);
            attachmentSpinnerItems.add(thisItem);
            pos++;
        }


        attachmentsSpinnerSet = false;

        ArrayList<String> attachmentTitles = new ArrayList<>();

        for(attachmentSpinnerItem item : attachmentSpinnerItems){
            attachmentTitles.add(item.getTitle());

        }
        Log.d("PTD","Att items count "+Integer.toString(attachmentTitles.size()));
        if(attachmentTitles.size() > 0){

            AttachmentsAdapter dataAdapter = new AttachmentsAdapter(this, R.layout.attachments_spinner_item_layout, attachmentTitles);

            attachmentsSpinner.setAdapter(dataAdapter);
        } else {
            attachmentsSpinner.setAdapter(null);
        }

        attachmentsSpinnerListenAndLoad();
    }	public void workAttachmentsSpinner(){
        // Opens the attachment dropdown from the "attachments" menu item.
        attachmentsSpinner.performClick();
    }

    /**
     * Resets the guard so the callback caused by setting the adapter only arms the listener. Later
     * selections open a PDF from the local folder, or through an online viewer page wrapping the
     * remote URL. Texts open in InstNut, and videos play from the local folder or stream from
     * their URL.
     */
    public void attachmentsSpinnerListenAndLoad(){

        attachmentsSpinnerSet = false;
        attachmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Log.d("PTD","item selected first"+Integer.toString(position));
                // the first selection comes from setting the adapter and only arms the listener
                if (attachmentsSpinnerSet) {
                    Log.d("PTD","item selected"+Integer.toString(position));
                    // Positions come from attachmentSpinnerItems, which must stay aligned with the
                    // adapter built from the same list.
                    int spinnerCount = attachmentsSpinner.getAdapter().getCount();
                    if (spinnerCount > 0) {

                        attachmentSpinnerItem selectedAttachment = attachmentSpinnerItems.get(position);

                        if (selectedAttachment.getType().equals("pdf")) {

                            int pdfPosition = selectedAttachment.getPosInTypeArray();
                            String PDFFileName = Pdfs.get(pdfPosition).getFileName();
                            ArrayList<String> PDFFiles = getVideoFileList();
                            String PDFOnSD = "no";

                            for (String pd : PDFFiles) {
                                if (pd.equals(PDFFileName)) {
                                    PDFOnSD = "yes";
                                }
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            if (PDFOnSD.equals("yes")) {

                                File sdCard = mContext.getExternalFilesDir(null);
                                intent.setDataAndType(Uri.fromFile(new File(sdCard, File.separator + "PTDVideos/" + PDFFileName)), "application/pdf");

                            } else {

                                String Url = Pdfs.get(pdfPosition).getUrl();
                                intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + Url), "text/html");
                            }

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // Only the PDF path catches a missing handler app and shows a toast;
                            // the text and video paths call startActivity without a catch.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                String TMess = "You need to install a PDF viewer app to read PDF's";
                                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_SHORT).show();
                            }

                        } else if (selectedAttachment.getType().equals("text")) {

                            int textPosition = selectedAttachment.getPosInTypeArray();
                            String textContent = Texts.get(textPosition).getContent();
                            String textTitle = Texts.get(textPosition).getTitle();
                            Intent InstrIntent = new Intent(getBaseContext(), InstNut.class);
                            InstrIntent.putExtra("title", textTitle);
                            InstrIntent.putExtra("data", textContent);
                            InstrIntent.putExtra("backTo", "prog");
                            startActivity(InstrIntent);


                        } else if (selectedAttachment.getType().equals("video")) {

                            int videoPosition = selectedAttachment.getPosInTypeArray();
                            String vFileName = Videos.get(videoPosition).getFileName();
                            ArrayList<String> videoFiles = getVideoFileList();

                            String vidOnSD = "no";

                            for (String vd : videoFiles) {
                                if (vd.equals(vFileName)) {
                                    vidOnSD = "yes";
                                }
                            }

                            if (vidOnSD.equals("yes")) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                File sdCard = mContext.getExternalFilesDir(null);

                                intent.setDataAndType(Uri.fromFile(new File(sdCard, File.separator + "PTDVideos/" + vFileName)), "video/mp4");
                                startActivity(intent);

                            } else {
                                String url = Videos.get(videoPosition).getUrl();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), "video/mp4");
                                startActivity(intent);
                            }
                        }

                    } else {
                        String message = "You don't have any clients";
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
                attachmentsSpinnerSet = true;
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Inflates a new row for every call without reusing convertView. Title and icon are read from
     * attachmentSpinnerItems by position, not from the string list handed to the constructor, so
     * both must be built from the same items in the same order.
     */
    public class AttachmentsAdapter extends ArrayAdapter<String> {

        public AttachmentsAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);


        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {

            View row = getLayoutInflater().inflate(R.layout.attachments_spinner_item_layout, parent, false);

            TextView label = (TextView) row.findViewById(R.id.title);
            label.setText(attachmentSpinnerItems.get(position).getTitle());

            int attachmentImage;

            ImageView icon = (ImageView) row.findViewById(R.id.attachmentsSpinnerImage);

            String attachmentType = attachmentSpinnerItems.get(position).getType();

            // The icon is chosen by type. A type other than pdf, video or text leaves the layout's
            // default image.
            if (attachmentType == "pdf") {
                attachmentImage = R.drawable.pdf_icon;
                icon.setImageResource(attachmentImage);
            } else if (attachmentType == "video") {
                attachmentImage = R.drawable.video_icon;
                icon.setImageResource(attachmentImage);
            } else if (attachmentType == "text") {
                attachmentImage = R.drawable.text_icon;
                icon.setImageResource(attachmentImage);
            }

            return row;
        }
    }

    /**
     * posInTypeArray is an index into Pdfs, Videos or Texts, depending on type.
     */
    public class attachmentSpinnerItem {
        private String type;

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        private String title;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        private int posInTypeArray;


        public void setPosInTypeArray(int pos) {
            posInTypeArray = pos;
        }

        public int getPosInTypeArray() {
            return posInTypeArray;
        }


    }


    /**
     * The overlay is shared by the program fetch and the record saves. SaveRecordTask's counter
     * decides when it may be hidden.
     */
    public void startProgress(){
        progressRotator.setVisibility(View.VISIBLE);
    }	public void stopProgress(){
        progressRotator.setVisibility(View.GONE);
    }

    public void fabTimerClicked(View view){
        // The timer view is told when it is opened or closed, so it can react to its own
        // visibility.
        if(timerView.getVisibility() == View.GONE){
            timerView.setVisibility(View.VISIBLE);
            timerView.opened();
        }else{
            timerView.setVisibility(View.GONE);
            timerView.closed();
        }

    }

    /**
     * All fields have defaults, so the blank instance getWorkout returns behaves as an untitled
     * workout with no note.
     */
    private class Workout {

        private String title = "";
        private String note = "";
        private int workoutNum = 0;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public int getWorkoutNum() {
            return workoutNum;
        }

        public void setWorkoutNum(int workoutNum) {
            this.workoutNum = workoutNum;
        }
    }


    /**
     * eventId 0 marks a plain workout entry; any other value is a calendar event id.
     */
    class ProgSpinnerItem {

        int progNum = 0;
        int eventId = 0;
        String text = "";

        public int getProgNum() {
            return progNum;
        }

        public void setProgNum(int progNum) {
            this.progNum = progNum;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

    /**
     * Background refresh started from onCreate. onPreExecute and onPostExecute run on the UI
     * thread. A "noInternet" result shows a retry view that carries a new runner; anything else is
     * rendered and written to the cache.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        /**
         * This list hides the activity's field of the same name. getProgram records into the
         * activity's list, so this one only receives exceptions that escape getProgram.
         */
        List<Exception> exceptions = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {
            String returnString = "";

            try {
                returnString = getProgram(Integer.toString(user.getProgramId()), user.getUserId(), user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }

            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            stopProgress();

            for (Exception e : exceptions) {
                Log.e("Exception", "7: " + e.toString());
            }

            if (result.equals("noInternet")) {

                ViewGroup theLayout = (ViewGroup) findViewById(R.id.prog_holder);
                AsyncTaskRunner newRunner = new AsyncTaskRunner();
                internetProblem(theLayout, newRunner);

                dataRetrievedOk = 0;

            } else {

                dataRetrievedOk = 1;

                updateUI(result);

                // parseProgData clears the flag for an errors reply, which keeps the cached copy.
                if (dataRetrievedOk == 1) {
                    saveDownloadData(result);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            startProgress();
            dataRetrievedOk = 0;
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

    /**
     * Posts one record or note map. The counter in onPreExecute and onPostExecute, both on the UI
     * thread, keeps the progress overlay visible while any save is running.
     */
    private class SaveRecordTask extends AsyncTask<Map<String, String>, String, String> {

        @Override
        protected String doInBackground(Map<String, String>... params) {
            String returnString = "";
            Map<String, String> saveData = params[0];

            try {

                returnString = fileHelper.postToServer(saveData);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("PTD"," 2 "+result);

            // This task has no list of its own, so it logs the activity's exceptions list.
            for (Exception e : exceptions) {
                Log.e("Exception", "14: " + e.toString());
            }

            savingRecordsInProgress -- ;

            if(savingRecordsInProgress == 0){
                stopProgress();
            }

            if (result.equals("noInternet")) {
                String TMess = "There was a problem with your intenet connection";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            if(savingRecordsInProgress == 0) {
                startProgress();
            }
            savingRecordsInProgress++;
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

    /**
     * First stage of the download chain, run behind a modal progress dialog. It fetches the phase,
     * keeps the response in progDownload, renders and caches it when there are no problems, and
     * then starts the video stage.
     */
    private class AsyncDownloadAndSaveData extends AsyncTask<String, String, String> {

        List<Exception> exceptions = new ArrayList<>();

        ProgressDialog dialog;

        @Override
        protected String doInBackground(String... params) {
            String returnString = "";

            try {
                returnString = getProgram(Integer.toString(user.getProgramId()), user.getUserId(), user.getToken());
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }

            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {

            for (Exception e : exceptions) {
                Log.e("Exception", "11: " + e.toString());
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result.equals("noInternet")) {

                String TMess = "There was a problem with your internet connection try again later";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
                dataDownloadedOk = 0;

            } else {

                dataDownloadedOk = 1;

                progDownload = result;

                int anyProbs = checkDownloadProbs(result);

                if (anyProbs == 0) {
                    updateUI(result);
                    dataDownloadedOk = 1;
                    saveDownloadData(result);
                }

                // The flag was set to 1 above, and checkDownloadProbs resets it for an errors
                // array or a reply it cannot parse, so this flag alone decides whether the video
                // stage starts.
                if (dataDownloadedOk == 1) {
                    ArrayList<ExerciseForDownload> exercisesToDownload = getExercisesToDownload();

                    AsyncDownloadAndSaveVideos newVidDl = new AsyncDownloadAndSaveVideos();
                    newVidDl.execute(exercisesToDownload);
                }

            }
        }

        @Override
        protected void onPreExecute() {

            String dialogText = "Please wait while the program phase is downloaded and saved";
            dialog = ProgressDialog.show(ShowProgram.this, "Downloading phase", dialogText, true);
            dataDownloadedOk = 0;
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Reads the id, custom flag and custom-video flag from one exercise object. It uses the same
     * filename rule as fillProgramTable, so downloaded files match the names the table looks for.
     * excersise_id must be numeric or the constructor throws.
     */
    public class ExerciseForDownload {

        int exId = 0;
        Boolean custom = false;
        Boolean hasCustomVid = false;

        String thumbFilename = "";
        String videoFilename = "";

        public ExerciseForDownload(JSONObject exerciseObject) {

            exId = Integer.parseInt(exerciseObject.optString("excersise_id"));
            if (exerciseObject.optString("custom").equals("1")) {
                custom = true;
            } else {
                custom = false;
            }

            if (exerciseObject.optString("custom_vid").equals("1")) {
                hasCustomVid = true;
            } else {
                hasCustomVid = false;
            }

            if (exerciseObject.has("thumb_filename")) {
                thumbFilename = exerciseObject.optString("thumb_filename");
                videoFilename = exerciseObject.optString("video_filename");
            } else {
                if (custom) {
                    thumbFilename = "cvd" + exId + "_thumb_00001.png";
                    videoFilename = "cvd" + exId + ".mp4";
                } else {
                    thumbFilename = "vd" + exId + "m_thumb.png";
                    videoFilename = "vd" + exId + "mlow.mp4";
                }
            }
        }

        /**
         * The remote base depends on the custom flag, matching the thumbnail URL built in
         * fillProgramTable.
         */
        public String getThumbSrc() {
            String thumbSrc;
            if (custom) {
                thumbSrc = "http://custom-media.example/" + thumbFilename;
            } else {
                thumbSrc = "http://library-media.example/" + thumbFilename;
            }

            return thumbSrc;
        }

        /**
         * Same base choice as getThumbSrc, applied to the video filename.
         */
        public String getVideoSrc() {
            String videoPath;
            if (custom) {
                videoPath = "http://custom-media.example/" + videoFilename;
            } else {
                videoPath = "http://library-media.example/" + videoFilename;
            }
            return videoPath;
        }

        public int getExId() {
            return exId;
        }

        public Boolean getCustom() {
            return custom;
        }

        public Boolean getHasCustomVid() {
            return hasCustomVid;
        }

        public String getThumbFilename() {
            return thumbFilename;
        }

        public String getVideoFilename() {
            return videoFilename;
        }
    }

    /**
     * The dialog is created with the task. The task is built in the previous stage's
     * onPostExecute, so this happens on the UI thread. Unlike the attachment stage, there is no
     * check for files already on disk: every listed video and thumbnail is fetched again.
     */
    private class AsyncDownloadAndSaveVideos extends AsyncTask<ArrayList<ExerciseForDownload>, Integer, String> {


        ProgressDialog dialog = new ProgressDialog(ShowProgram.this);

        @Override
        protected String doInBackground(ArrayList<ExerciseForDownload>... exToDL) {

            String returnString = "noProbs";
            ArrayList<ExerciseForDownload> exercisesToDownload = exToDL[0];
            int numEx = exercisesToDownload.size();
            int loopCount = 1;

            publishProgress(3);
            try {

                for (ExerciseForDownload theEx : exercisesToDownload) {

                    // 100 / numEx is integer division. With 3 exercises each step adds 33, so
                    // progress reads 33, 66, 99, then 100 at the end. With more than 100 exercises
                    // each step adds 0 until the final 100. With no exercises the loop never runs,
                    // so there is no division by zero.
                    double progrd = (100 / numEx) * loopCount;
                    int progr = round(progrd);

                    String dlRes = downloadVideos(theEx);

                    if (dlRes.equals("prob")) {
                        returnString = "prob";
                    }

                    dlRes = downloadThumbnail(theEx);

                    // A failed thumbnail also deletes the video just fetched for that exercise, so
                    // the folder is not left with a video lacking its thumbnail. The loop
                    // continues with the next exercise, and the overall result becomes "prob".
                    if (dlRes.equals("prob")) {

                        returnString = "prob";

                        String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
                        String fileName = theEx.getVideoFilename();
                        File file = fileInFolder(RootDir, fileName);
                        if (file != null) {
                            file.delete();
                        }
                    }

                    publishProgress(progr);

                    loopCount++;

                }

            } catch (Exception e) {
                e.printStackTrace();
                downloadExceptions.add(e);
            }

            publishProgress(100);
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {

            for (Exception e : downloadExceptions) {
                Log.e("Exception", "12: " + e.toString());
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Only full success starts the attachment stage. On failure the chain stops here, and
            // the program is not recorded as downloaded.
            if (result.equals("prob")) {

                String TMess = "There was a problem downloading one or more of your videos please try again later";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
                vidsDownloadedOk = 0;

            } else {

                vidsDownloadedOk = 1;

                AsyncDownloadAttachements newAttDl = new AsyncDownloadAttachements();
                newAttDl.execute();
            }
        }

        @Override
        protected void onPreExecute() {

            try {

                String dialogText = "Please wait while your videos are downloaded. This may take a few minutes.";
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setMax(100);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                dialog.setMessage(dialogText);
                dialog.setTitle("Downloading videos");
                dialog.show();
                vidsDownloadedOk = 0;
            } catch (Exception e) {
                e.printStackTrace();
                downloadExceptions.add(e);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            dialog.setProgress(progress[0]);
        }
    }

    /**
     * Last stage of the chain. It reads the folder listing once at the start and skips any PDF or
     * video attachment whose name is already there. On success it records the program and client
     * as downloaded, so downloadOrUpdate returns the update label on the next start.
     */
    private class AsyncDownloadAttachements extends AsyncTask<ArrayList<String>, String, String> {


        ProgressDialog dialog = new ProgressDialog(ShowProgram.this);

        @Override
        protected String doInBackground(ArrayList<String>... atachments) {

            String returnString = "noProbs";
            ArrayList<String> sdFiles;
            publishProgress(new String[]{"3", ""});

            sdFiles = getVideoFileList();

            try {

                for (attachment pdf : Pdfs) {
                    String pdfUrl = pdf.getUrl();
                    String pdfFilename = pdf.getFileName();
                    String pdfTitle = pdf.getTitle();

                    String retStr = "noProbs";

                    // This path ends with a separator. fileInFolder makes it canonical, so the
                    // check still compares against the plain folder path.
                    String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";

                    // check if file is already on sd card
                    String OnSD = "no";

                    for (String vd : sdFiles) {
                        if (vd.equals(pdfFilename)) {
                            OnSD = "yes";
                        }
                    }

                    if (OnSD.equals("no")) {
                        try {
                            URL url = new URL(pdfUrl);
                            URLConnection urlConnection = url.openConnection();
                            urlConnection.connect();

                            int lengthOfFile = urlConnection.getContentLength();
                            File file = new File(RootDir);
                            file.mkdirs();

                            File outputFile = fileInFolder(RootDir, pdfFilename);
                            if (outputFile == null) {
                                throw new IOException("Invalid file name: " + pdfFilename);
                            }
                            FileOutputStream fos = new FileOutputStream(outputFile);

                            InputStream is = url.openStream();
                            byte[] buffer = new byte[1024];
                            int len1 = 0;
                            long total = 0;
                            while ((len1 = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len1);
                                total += len1;
                                // Per-file progress is bytes so far over the reported length: 512
                                // of 2048 bytes gives 25. No progress is published when the server
                                // reports no length.
                                if (lengthOfFile > 0) {
                                    publishProgress(new String[]{Integer.toString((int) (total * 100 / lengthOfFile)), "PDF: " + pdfTitle});
                                }
                            }

                            fos.close();
                            is.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                            downloadExceptions.add(e);
                            retStr = "prob";
                            File file = fileInFolder(RootDir, pdfFilename);
                            if (file != null) {
                                file.delete();
                            }
                        }
                    }

                    // A failed PDF does not stop the loop; the remaining attachments are still
                    // fetched and the stage result becomes "prob".
                    if (retStr.equals("prob")) {
                        returnString = "prob";
                    }
                }

                for (attachment vid : Videos) {
                    String vidUrl = vid.getUrl();
                    String vidFilename = vid.getFileName();
                    String vidTitle = vid.getTitle();

                    String retStr = "noProbs";

                    String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";

                    // check if file is already on sd card
                    String OnSD = "no";

                    for (String vd : sdFiles) {
                        if (vd.equals(vidFilename)) {
                            OnSD = "yes";
                        }
                    }

                    if (OnSD.equals("no")) {
                        try {
                            File RootFile = new File(RootDir);
                            RootFile.mkdir();

                            if (!RootFile.exists()) {
                                RootFile.mkdir();
                            }

                            HttpURLConnection c = (HttpURLConnection) new URL(vidUrl).openConnection();
                            c.setRequestMethod("GET");
                            c.connect();

                            File outFile = fileInFolder(RootDir, vidFilename);
                            if (outFile == null) {
                                throw new IOException("Invalid file name: " + vidFilename);
                            }
                            FileOutputStream f = new FileOutputStream(outFile);

                            InputStream in = c.getInputStream();


                            // The length is read before streaming. The label sent with each
                            // progress update names the video being fetched.
                            int lengthOfFile = c.getContentLength();
                            byte[] buffer = new byte[1024];
                            long total = 0;
                            int len1 = 0;
                            while ((len1 = in.read(buffer)) > 0) {
                                f.write(buffer, 0, len1);
                                total += len1;
                                if (lengthOfFile > 0) {
                                    publishProgress(new String[]{Integer.toString((int) (total * 100 / lengthOfFile)), "Video: " + vidTitle});
                                }
                            }

                            f.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            downloadExceptions.add(e);
                            retStr = "prob";
                            File file = fileInFolder(RootDir, vidFilename);
                            if (file != null) {
                                file.delete();
                            }
                        }
                    }

                    if (retStr.equals("prob")) {
                        returnString = "prob";
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                downloadExceptions.add(e);
            }

            // The final 100 with an empty label resets the dialog message to the base text.
            publishProgress(new String[]{"100", ""});
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {

            for (Exception e : downloadExceptions) {
                Log.e("Exception", "13: " + e.toString());
            }

            for (String s : idsAfter) {
                Toast.makeText(getBaseContext(), s, Toast.LENGTH_LONG).show();
            }

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result.equals("prob")) {

                String TMess = "There was a problem downloading your attachments please try again later";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
                attachDownloadedOk = 0;

            } else {

                attachDownloadedOk = 1;
                String TMess = "Program phase downloaded";
                Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
                recordProgramDownloaded(user.getProgramId());
                saveClientNameId();
            }
        }

        @Override
        protected void onPreExecute() {

            try {

                String dialogText = "Please wait while your attachements are downloaded. This may take a few minutes.";
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setProgress(0);
                dialog.setMax(100);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(dialogText);
                dialog.setTitle("Downloading Attachments");
                dialog.show();
                attachDownloadedOk = 0;

            } catch (Exception e) {
                e.printStackTrace();
                downloadExceptions.add(e);
            }
        }

        /**
         * progress[0] is the percentage as text and progress[1] is the label added below the base
         * message; an empty label shows only the base text.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            String title = progress[1];

            dialog.setProgress(Integer.parseInt(progress[0]));
            String dialogText = "Please wait while your attachements are downloaded. This may take a few minutes.\n\n" + title;
            dialog.setMessage(dialogText);
        }
    }

}
