/*
 * Shows one exercise from a training program. It reads the exercise's details and JSON records
 * from the launching intent, builds an ExerciseView for sets, reps and record entry, sizes and
 * fills the video area, and shows the trainer's note. The video plays from a copy in app-specific
 * external storage when one exists and streams otherwise, and a custom exercise without video gets
 * a text panel instead. ExerciseView calls back through the Communicator methods: records and
 * notes are posted on a background task when a network is reported, or written to files and queued
 * under a saved list when not. A counter of running uploads drives the progress rotator.
 */
package com.taldarel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;
import com.taldarel.views.TimerView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class
    ShowExercise
        extends AppCompatActivity
        implements MediaPlayer.OnPreparedListener, ExerciseView.Communicator {
    Context mContext;

    FileHelper fileHelper;
    PTDUser user;
  int exerciseId;
  int entryId;
  /**
   * These strings are kept as they arrive in the intent extras and are handed to ExerciseView
   * unchanged in setUpExerciseView.
   */
  String sets=null;
  String reps=null;
  String tempo=null;
  String rest=null;
  String time=null;
  String intensity=null;
    /**
     * These three are parsed from JSON string extras in onCreate and passed to ExerciseView as the
     * last records, the record sets and the last record note.
     */
    JSONObject lastRecordNote;
    JSONObject lastRecords;
    JSONArray recordsets;
  String excersiseName = null;
  String note=null;
  /**
   * The value "1" marks a custom exercise. It picks the streaming host in setUpVideo and, together
   * with customVid, decides whether the video area is replaced by text.
   */
  String custom=null;
    TextView noteView;
    String thumbFilename=null;
    String videoFilename=null;

    CustomColors colors;

    private String compVideoPath;

    /**
     * Counts SaveRecordTask uploads that have started but not finished. It is only changed in
     * onPreExecute and onPostExecute, which AsyncTask runs on the UI thread.
     */
    int savingRecordsInProgress=0;
    ProgressDialog progDailog;
    List<Exception> exceptions=new ArrayList<>();
    ViewGroup scrollInside;
    ViewGroup progressRotator;

    TimerView timerView;

    FloatingActionButton fabTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup is inside one try block. A missing or non-numeric id extra at parseInt, or a
        // malformed JSON extra, logs the exception and skips every later step, leaving the screen
        // partly built.
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            fileHelper=new FileHelper(mContext);

            colors = new CustomColors(mContext);


            setContentView(R.layout.show_exercise_layout);

        /* TextView for the exercise note */
            noteView = (TextView) findViewById(R.id.noteView);

            // These views must be found before setColors, which tints progressRotator and
            // fabTimer, and before setUpExerciseView, which adds its panel into scrollInside.
            scrollInside=(ViewGroup)findViewById(R.id.exercise_scroll_inside);
            progressRotator=(ViewGroup)findViewById(R.id.rotator_holder);

            timerView=(TimerView)findViewById(R.id.timerView);
            fabTimer=(FloatingActionButton)findViewById(R.id.fabTimer);

        /*######################## Extras from the calling activity ########################*/
            //Getting the intent sent from previous activity, then get extras
            //directly from Intent
            Intent exDeats = getIntent();

        /* sets,reps, rest, tempo, intensity and time passed on to the exercise view */
            exerciseId = Integer.parseInt(exDeats.getStringExtra("exerciseId"));
            // Both ids arrive as string extras and are parsed here. They are turned back into
            // strings when handed to ExerciseView and the results intent.
            entryId = Integer.parseInt(exDeats.getStringExtra("entryId"));

            sets = exDeats.getStringExtra("sets");
            reps = exDeats.getStringExtra("reps");
            tempo = exDeats.getStringExtra("tempo");
            rest = exDeats.getStringExtra("rest");
            intensity = exDeats.getStringExtra("intensity");
            time = exDeats.getStringExtra("time");

            excersiseName = exDeats.getStringExtra("excersiseName");

            note = exDeats.getStringExtra("note");


            custom = exDeats.getStringExtra("custom");
            // customVid is read along with custom before setUpExerciseView and setUpVideo, which
            // both use it.
            customVid = exDeats.getStringExtra("customVid");
            thumbFilename = exDeats.getStringExtra("thumbFilename");
            videoFilename = exDeats.getStringExtra("videoFilename");


            // The three JSON extras are parsed eagerly. A missing or malformed one throws and ends
            // onCreate before the title, colours, exercise view or video are set up.
            recordsets   = new JSONArray(exDeats.getStringExtra("recordsetsJSON"));
            lastRecordNote   = new JSONObject(exDeats.getStringExtra("lastRecordNoteJSON"));
            lastRecords   = new JSONObject(exDeats.getStringExtra("lastRecordsJSON"));


            setTitle(excersiseName);

            setColors();

            // Runs only after every extra and view is stored in a field, since it copies them into
            // the new ExerciseView.
            setUpExerciseView();

            //trying to remove some html leaving just the text as the text view being used
            //does not handle the style tags
            String html=Html.fromHtml(note).toString();

            // The note goes through Html.fromHtml twice. The first pass turns markup into plain
            // text and decodes entities, and this second pass parses that text again, so tags that
            // were entity-encoded in the note are rendered too.
            noteView.setText(Html.fromHtml(html));

            // Runs last because it reads custom, customVid and videoFilename set above.
            setUpVideo();

        } catch (Exception e) {
            Log.e("Exception", "Show ex on create: " + e.toString());
        }
    }

    /**
     * Inflates the logout menu, then adds home and back-to-program items, both with order 1, and
     * tints each icon with the user's custom colours.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.just_logout, menu);
    /* add menu item (home button) */
        menu.add(0, R.id.action_home, 1, R.string.home)
                .setIcon(R.drawable.ic_menu_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    /* set home icon color */
        MenuItem item;

        item = menu.findItem(R.id.action_home);
        colors.menuItemColor(item);


            /*add menu item (back to program button) */
        menu.add(0, R.id.back_to_program, 1, R.string.back_to_program)
                .setIcon(R.drawable.ic_menu_paste_holo_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    /* set back to program icon color */
        item = menu.findItem(R.id.back_to_program);
        colors.menuItemColor(item);

        return super.onCreateOptionsMenu(menu);
    }

    /* These set tasks for the menu items*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout starts the re-authentication intent from PTDUser and finishes this activity so it
        // is not left on the back stack. Home and program open their screens without finishing
        // this one.
        switch (item.getItemId()) {
            case R.id.action_logout:
                startActivity(user.resetAndReauth());
                finish();
                return true;
            case R.id.action_home:
                goHome();
                return true;
            case R.id.back_to_program:
                goProgram();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*set home button */
    public void goHome() {
        Intent homeIntent = new Intent(this,
                MainActivity.class);
        startActivity(homeIntent);
    }

    /*set up function for go back to program button */
    public void goProgram() {
        // Starts ShowProgram with no extras, and this activity stays on the back stack beneath it.
        Intent progIntent = new Intent(this, ShowProgram.class);
        startActivity(progIntent);

    }


    /**
     * Set from the "customVid" extra. When custom is "1", the value "0" makes setUpVideo show a
     * text panel instead of a video.
     */
    String customVid;

    /**
     * Sizes the container first, then picks a source. A local file with the same videoFilename in
     * the PTDVideos folder is played if present; otherwise the video is streamed from the host
     * chosen by custom.
     */
    public void setUpVideo() {


      /* size the video container to the screen */
        setVideoPlayerSize();

        String videoPath;
        // Any value of custom other than "1" uses the standard exercise video host.
        if(custom.equals("1")){
            videoPath = "http://custex.fitapp.example/" + videoFilename;
        }else{
            videoPath = "http://exvideos.fitapp.example/" + videoFilename;
        }
            /*Now need to parse this again as a URI so can be loaded into
             video player
            */
        Uri vidPathUri = Uri.parse(videoPath);
        getVideoFileList();


        String vidOnSD="no";
        // Local copies are looked for in the PTDVideos folder of app-specific external storage,
        // under the same file name used on the server.
        String RootDir = mContext.getExternalFilesDir(null)+File.separator+"PTDVideos";
        String savedVideoFilePath=RootDir+"/"+videoFilename;
        // vidOnSD holds "yes" or "no" and is only consulted in the branch that plays a video.
        if(fileHelper.fileExists(savedVideoFilePath))vidOnSD="yes";

      /*find video view*/
        VideoView mVideoView = (VideoView) findViewById(R.id.videoView);

    /* if custom exercise with no video, need to show this and not the video*/
                                                                              if( custom.equals("1") && customVid.equals("0")){
                                                                              /* show alt message */
                                                                                        //find view already set in xml show_exercise_layout : videoview_container
                                                                              ViewGroup vidHolder = (ViewGroup) findViewById(R.id.videoViewContainer);


                                                                               //create the linear layout to add to the view
                                                                                  LinearLayout lLayout = new LinearLayout(this);
                                                                                       // In this branch a white, full-size vertical panel
                                                                                       // holding two centred lines of text takes the
                                                                                       // video's place.
                                                                                       lLayout.setOrientation(LinearLayout.VERTICAL);
                                                                            /* background color */
                                                                                        lLayout.setBackgroundColor(Color.WHITE);
                                                                            /* the box fills the container */
                                                                                        lLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                                                                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                                    LinearLayout.LayoutParams.MATCH_PARENT));
                                                                                        lLayout.setGravity(Gravity.CENTER);

                                                                                                           //create first text view
                                                                                    TextView noCustVid = new TextView(this);
                                                                                    String noVidText = "This is a custom exercise uploaded by your trainer";
                                                                                           /* size of the line this is set to wrap_content, so fit to content*/
                                                                                    noCustVid.setLayoutParams(new LinearLayout.LayoutParams(
                                                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                                                                    noCustVid.setText(noVidText);
                                                                                    noCustVid.setTextColor(Color.BLACK);
                                                                                    noCustVid.setTextSize(12);
                                                                                    noCustVid.setPadding(10, 0, 0, 10);
                                                                                    lLayout.addView(noCustVid);    //add view

                                                                                                           //create second text view
                                                                                    TextView noCustVidLow = new TextView(this);
                                                                                    String noVidTextLow = "It has no video";
                                                                                           /* size of the line this is set to wrap_content, so fit to content*/
                                                                                    noCustVidLow.setLayoutParams(new LinearLayout.LayoutParams(
                                                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                                                                                    noCustVidLow.setText(noVidTextLow);
                                                                                    noCustVidLow.setTextColor(Color.BLACK);
                                                                                    noCustVidLow.setTextSize(12);
                                                                                    noCustVidLow.setPadding(0, 0, 0, 10);
                                                                                    lLayout.addView(noCustVidLow);  //add second text view to the linear layout

                                                                                    vidHolder.addView(lLayout);     //add the layout to the container
                                                                                    // Removing the VideoView after adding the panel
                                                                                    // leaves only the text in the container. No source
                                                                                    // is ever set, so onPrepared is not called on this
                                                                                    // screen.
                                                                                    vidHolder.removeView(mVideoView);   //remove the view


                                                                          }else {

      /* set up media controller */
                                                                                                MediaController videoMediaController = new MediaController(this);
                                                                          /* set video color to black */
                                                                                                mVideoView.setBackgroundColor(Color.BLACK);
                                                                          /* check to see if it is on the device already*/
                                                                                    if (vidOnSD.equals("yes")) {
                                                                          /* if it is on the device, use saved video */
                                                                                                    mVideoView.setVideoPath(savedVideoFilePath);

                                                                          /* if it is not found on device, stream it */
                                                                                                } else {
                                                                                                    // Streaming is used only when no local copy was
                                                                                                    // found. The black background set above stays until
                                                                                                    // onPrepared makes it transparent.
                                                                                                    mVideoView.setVideoURI(vidPathUri);
                                                                                                }
                                                                          /* add media controller */
                                                                                            videoMediaController.setMediaPlayer(mVideoView);
                                                                                            mVideoView.setMediaController(videoMediaController);

                                                                          /*set on prepared listener */
                                                                                            mVideoView.setOnPreparedListener(this);

                                                                        }
                                                                    }

    /* set up sets, reps, rest, intensity, tempo, exercise name and get last records*/
    public void
    setUpExerciseView() {
        // Builds the sets/reps/record panel in ShowExercise mode from the raw extras and last
        // records. This activity is registered as its Communicator, so its saves arrive at
        // saveRecord and saveNote and its results action arrives at goResults.
        ExerciseView setsRepsRecordView=new ExerciseView(this);

        setsRepsRecordView.setOnShowExercise(true);

        setsRepsRecordView.setEntryIdExerciseId(Integer.toString(entryId),Integer.toString(exerciseId));

        setsRepsRecordView.setExerciseName(excersiseName,false);
        setsRepsRecordView.setSets(sets);
        setsRepsRecordView.setCustom(custom,customVid);
        setsRepsRecordView.setReps(reps);
        setsRepsRecordView.setRest(rest);
        setsRepsRecordView.setTempo(tempo);
        setsRepsRecordView.setTime(time);
        setsRepsRecordView.setIntensity(intensity);
        setsRepsRecordView.setRecordsFromJSON(lastRecords,recordsets);
        setsRepsRecordView.setRecordNote(lastRecordNote);
        setsRepsRecordView.setCommunicator(this);
        setsRepsRecordView.checkForSaveLaters();
        // The results intent is only built here. It is started later when ExerciseView hands it
        // back through goResults, and it carries the exercise name as "title" and the exercise id
        // as a string under "theId".
        Intent resultsIntent = new Intent(mContext, ResultsMain.class);
        resultsIntent.putExtra("backTo", "prog");
        resultsIntent.putExtra("extraExerciseType", "exerciseId");
        resultsIntent.putExtra("title", excersiseName);
        resultsIntent.putExtra("theId", Integer.toString(exerciseId));


        setsRepsRecordView.setGoResultsIntent(resultsIntent);


        // Index 0 puts the panel first inside the scroll content, above whatever the layout
        // already holds there.
        scrollInside.addView(setsRepsRecordView,0);
    }



    public void addLoadVideoText(){

    }

    public void removeLoadVideoText(){

    }

    /**
     * Runs once the player has loaded the source. It clears the black placeholder background,
     * loops the clip and starts playback without waiting for the user.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
    /* make background transparent*/
        VideoView mVideoView = (VideoView) findViewById(R.id.videoView);
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
    /* set loop is true */
        mp.setLooping(true);
    /* set video playing here*/
        mp.start();
        removeLoadVideoText();

    }// end of video on prepared function

    /**
     * Fits the video container to the screen. When half the width is below 40% of the height, the
     * box takes the full width and its height follows from the aspect constant; otherwise the
     * height is 40% of the screen and the width follows. In both cases a fixed 30 pixels is left
     * out of the scaling and added back.
     */
    @SuppressLint("NewApi")
    public void setVideoPlayerSize() {
        Display display = getWindowManager().getDefaultDisplay();
        int width, height;

        // Display.getSize exists only from API 13, so older devices fall back to the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();  // deprecated
        }


        int newWidth;
        int newHeight;
        double aspect=1.77866;
        // For a 1080x1920 screen, 540 < 768, so newWidth is 1080 and newHeight is round(1050 /
        // 1.77866 + 30) = round(620.34) = 620. width / 2 is integer division, so an odd width
        // drops its half before the comparison.
        if (width / 2 < height * 0.4) {
            newWidth = width;
            double heightHolder=(width-30) / aspect + 30.0;
            newHeight = round(heightHolder);

        } else {

            // For a 1920x1080 screen, 960 is not below 432, so newHeight is round(432.0) = 432 and
            // newWidth is round(402 * 1.77866 + 30) = round(745.02) = 745.
            double heightHolder=height*0.4;
            newHeight = round(heightHolder);
            heightHolder=(newHeight-30) * aspect + 30.0;
            newWidth = round(heightHolder);

        }

        /* Layout parameters for the container */
        ViewGroup vidlayout = (ViewGroup) findViewById(R.id.videoViewContainer);


            /* set size of the layout according to screen size with small border */
        vidlayout.setLayoutParams(new AppBarLayout.LayoutParams(
                newWidth, newHeight));
    }

    /**
     * Rounds half away from zero by working on the absolute value and restoring the sign: 2.5
     * gives 3, 2.49 gives 2 and -2.5 gives -3.
     */
    private int round(double d){
        double dAbs = Math.abs(d);
        int i = (int) dAbs;
        double result = dAbs - i;
        if(result<0.5){
            return d<0 ? -i : i;
        }else{
            return d<0 ? -(i+1) : i+1;
        }
    }


    /**
     * Accepts an optional leading minus, then digits, then an optional fractional part that must
     * have digits after the point. "-12.5" and "7" match, while "12.", ".5", "+3" and "" do not. A
     * null argument throws NullPointerException.
     */
    public static boolean isNumeric(String str)
    {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }




    /**
     * Returns the bare names of entries in the PTDVideos folder. listFiles returns null when the
     * folder is missing or unreadable, and the list is then empty.
     */
    public ArrayList<String> getVideoFileList() {

        ArrayList<String> fileNames = new ArrayList<String>();
        String path = mContext.getExternalFilesDir(null)+File.separator+"PTDVideos";
        File directory = new File(path);
        File[] files = directory.listFiles();
        if(files != null) {
            for (int i = 0; i < files.length; i++) {
                fileNames.add(files[i].getName());
            }
        }

        return fileNames;
    }



    /**
     * Relies on progressRotator and fabTimer already being found, so it must run after the
     * findViewById calls in onCreate.
     */
    public void setColors(){
        //action bar
        ActionBar actBar =  getSupportActionBar();
        colors.updateActionBar(actBar);
        colors.setOverflowButtonColor(this);
        ViewGroup backgroundView=(ViewGroup)findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);

        colors.updateProgressRotator(progressRotator);
        colors.updateFloatingActionButton(fabTimer);
    }


    @Override
    public void resultsOpened(String numLet, String type, int theId) {

    }

    @Override
    public void resultsClosed(String numLet, String type, int theId) {

    }

    @Override
    public void playExercise(Intent goExercise) {

    }

    @Override
    public void goResults(Intent goResults) {
        startActivity(goResults);
    }



    /**
     * Adds the program id, request type, user id and token to the map ExerciseView supplied, so
     * the caller's map gains these keys. The map is then either posted on a SaveRecordTask when a
     * connection is reported, or stored for later under a name starting with "recmaps", the set id
     * and "e".
     */
    @Override
    public void saveRecord(Map<String, String> saveData) {
        saveData.put("save_phase_id",Integer.toString(user.getProgramId()));
        String rType="saveTrackingRecord";
        saveData.put("rtype",rType);
        saveData.put("uid", Integer.toString(user.getUserId()));
        saveData.put("token", user.getToken());

        if(fileHelper.haveNetworkConnection()) {
            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveData);
        }else{
            String saveFilenameStart="recmaps"+saveData.get("set_id")+"e";
            saveRecordToSaveLater(saveData,saveFilenameStart);
        }
    }

    /**
     * Builds a file name from the prefix, entry_id, type, extra_id, "d" and the date converted
     * from "dd MMM yyyy" to yyyyMMdd. It writes the map to that file and adds the name to the
     * "recordsToServer" list without repeats. For set 3, entry 12, type w and extra 5, the name is
     * "recmaps3e12w5d" followed by the eight date digits, so the same fields on the same day give
     * the same name.
     */
    private void saveRecordToSaveLater(Map<String,String> saveData, String saveFilenameStart){
        try {
            DateFormat dayFormatter = new SimpleDateFormat("dd MMM yyyy");
            // The month name is parsed in the default locale. A date that does not parse throws,
            // is caught below, and nothing is written or queued.
            Date parsedDate= dayFormatter.parse(saveData.get("date"));
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String dateString=dateFormat.format(parsedDate);
            String entryId=saveData.get("entry_id");
            String type=saveData.get("type");
            String extraId=saveData.get("extra_id");
            String filename = saveFilenameStart+entryId+type+extraId+"d"+dateString;
            fileHelper.writeMapToFile(saveData, filename);
            String arrayName="recordsToServer";
            fileHelper.addToSavedArrayNoDuplicate(filename,arrayName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PTD", "Exception Caught: " + e.toString());
        }
    }


    /**
     * Follows the same path as saveRecord, but uses the note request type and adds the trainer and
     * client ids. Offline notes use the fixed prefix "notemape", so their file name depends only
     * on entry_id, type, extra_id and date.
     */
    @Override
    public void saveNote(Map<String, String> saveData) {
        String rType="uploadTrackingNote";
        saveData.put("rtype",rType);
        saveData.put("uid", Integer.toString(user.getUserId()));
        saveData.put("token", user.getToken());
        saveData.put("save_phase_id",Integer.toString(user.getProgramId()));
        saveData.put("trainer_id",Integer.toString(user.getTrainerId()));
        saveData.put("client_id",Integer.toString(user.getClientId()));

        if(fileHelper.haveNetworkConnection()) {
            SaveRecordTask saveRecordTask = new SaveRecordTask();
            saveRecordTask.execute(saveData);
        }else{
            String saveFilenameStart="notemape";
            saveRecordToSaveLater(saveData,saveFilenameStart);
        }
    }

    public String tryThis(){
        return "hi";
    }



    /**
     * Posts one map to the server off the UI thread. onPreExecute and onPostExecute share
     * savingRecordsInProgress, so the rotator appears with the first of several overlapping
     * uploads and hides only when the last one finishes.
     */
    private class SaveRecordTask extends AsyncTask<Map<String, String>, String , String> {
        @Override
        protected String doInBackground(Map<String, String>... params) {
            // Starts as an empty string so that an exception from postToServer yields "" rather
            // than null, and the equals call in onPostExecute still works.
            String returnString="";
            Map<String, String> saveData=params[0];
            try {
                returnString=fileHelper.postToServer(saveData);

            }catch (Exception e) {
                e.printStackTrace();
            }
            return returnString;

        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected void onPostExecute(String result) {

            for(Exception e : exceptions){
                Log.e("Exception", "File write failed: " + e.toString());
            }


            // The counter is decremented before the result is checked, so the rotator is released
            // even when the post failed.
            savingRecordsInProgress--;
            if(savingRecordsInProgress==0){stopProgress();}

            // Only the literal reply "noInternet" produces a message. Any other result, including
            // "" after an exception, passes silently.
            if(result.equals("noInternet")){
                String TMess="There was a problem with your intenet connection";
                Toast.makeText(getBaseContext(),
                        TMess, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. Checking for zero before incrementing
            // shows the rotator only for the first of overlapping uploads.
            if(savingRecordsInProgress==0){startProgress();}
            savingRecordsInProgress++;
        }
    }


    public void startProgress(){
        progressRotator.setVisibility(View.VISIBLE);
    }

    public void stopProgress(){
        progressRotator.setVisibility(View.GONE);
    }


    /**
     * Toggles the timer panel. A GONE timer becomes visible and is told it opened; any other
     * visibility, including INVISIBLE, becomes GONE and the timer is told it closed.
     */
    public void fabTimerClicked(View view){
        if(timerView.getVisibility()==View.GONE) {
            timerView.setVisibility(View.VISIBLE);
            timerView.opened();
        }else{
            timerView.setVisibility(View.GONE);
            timerView.closed();
        }
    }

}
