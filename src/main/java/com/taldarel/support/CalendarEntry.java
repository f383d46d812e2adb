/*
 * Holds one scheduled calendar event read from a JSON object and carries out the user's actions on
 * it. The constructor copies the JSON fields and then turns date_string into a Date and two
 * display strings. setCommunicator must be called before checkIn, checkInUndo or viewCompanion,
 * since those read the user and launch screens through it. viewCompanion branches on the event
 * type to open a program, show an alert, open an attachment, or pick a tracking screen to update.
 * Check-ins are posted to the server on an AsyncTask that shows progress through the Communicator.
 */
package com.taldarel.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.taldarel.Adherence;
import com.taldarel.FoodDiary;
import com.taldarel.InstNut;
import com.taldarel.PDFViewer;
import com.taldarel.PTDUser;
import com.taldarel.ProgressPhotoSheet;
import com.taldarel.ResultsTrackingSheet;
import com.taldarel.ShowProgram;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarEntry {

    Context mContext;
    Communicator communicator;
    /**
     * Used by dealWithTime to parse date_string and by checkIn to format the current time in the
     * same schedule format.
     */
    TimeHelper timeHelper = new TimeHelper();
    FileHelper fileHelper;
    String title = "";
    String dateString = "";
    String notes = "";
    /**
     * Chooses the branch in viewCompanion: "Program", "Assessment", "Fill Form", "View Attachment"
     * or "Update Progress"; any other value does nothing there.
     */
    String type = "";
    /**
     * goAttachment acts only on "pdf", "text", "video" or "spreadsheet"; any other value opens
     * nothing.
     */
    String attachmentType = "";
    String filePath = "";
    int eventId = 0;
    /**
     * For a Program it becomes the program id on the user; for text and spreadsheet attachments it
     * is matched against the entry ids in the stored files.
     */
    int scheduledId = 0;
    int progNum = 0;
    /**
     * Seconds since the epoch, set by checkIn; checkInUndo resets it to 0.
     */
    long checkInTime = 0;
    Date date = new Date();
    String dateText = "";
    String timeText = "";
    List<Exception> exceptions = new ArrayList<>();

    /**
     * processJSONObject must run first, because dealWithTime parses the dateString that it fills
     * in.
     */
    public CalendarEntry(Context context, JSONObject entryObject) {

        mContext = context;
        fileHelper = new FileHelper(mContext);
        processJSONObject(entryObject);
        dealWithTime();

    }
    public Date getDate(){return date;}


    public String getType(){
        return type;
    }
    public String getDateText(){
        return dateText;
    }
    public String getTimeText(){
        return timeText;
    }
    public String getTitle(){return title;}
    public int getScheduledId(){return scheduledId;}
    public int getEventId(){return eventId;}
    public int getProgNum(){return progNum;}

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDateString(){return dateString;}
    public String getNotes(){return notes;}
    /**
     * Returns the stored whole seconds widened to double.
     */
    public double getCheckInTime(){return checkInTime;}

    public static SimpleDateFormat getSimpleDateFormatForDateString(){
       // Short weekday name, two-digit day of month and short month name in the default locale,
       // with no year or time.
       return new SimpleDateFormat("EEE dd MMM");
    }

    private void processJSONObject(JSONObject entryObject) {
        // optString returns "" for a missing key, so the string fields end up empty rather than
        // null.
        title = entryObject.optString("title");
        type = entryObject.optString("type");
        dateString = entryObject.optString("date_string");
        notes = entryObject.optString("notes");
        // The numeric fields are read as text, so JSON numbers and numeric strings both work. A
        // missing or non-numeric value makes parseInt or parseLong throw NumberFormatException,
        // which leaves the constructor.
        eventId = Integer.parseInt(entryObject.optString("event_id"));
        scheduledId = Integer.parseInt(entryObject.optString("scheduled_id"));
        progNum = Integer.parseInt(entryObject.optString("prog_num"));
        checkInTime = Long.parseLong(entryObject.optString("check_in_time"));
        attachmentType = entryObject.optString("attachment_type");
        filePath = entryObject.optString("file_path");

    }

    private void dealWithTime() {

        date = timeHelper.scheduleDateStringToDate(getDateString());

        SimpleDateFormat  forDateString =  getSimpleDateFormatForDateString();
        dateText = forDateString.format(date);
        // "hh" with "aaa" is a 12-hour clock with an AM/PM marker, so 14:05 becomes "02:05 PM".
        SimpleDateFormat forTimeString = new SimpleDateFormat("hh:mm aaa");
        timeText = forTimeString.format(date);

    }

    public String getTimeText24NoAMPM(){
        // Uses the 24-hour clock with no marker, so 14:05 stays "14:05".
        SimpleDateFormat  forTimeString =  new SimpleDateFormat("HH:mm");
        return forTimeString.format(date);
    }

    public void checkIn() {

        Date dateNow = new Date();
        String checkInTimeString = timeHelper.scheduleDatetoString(dateNow);
        // Stored in whole seconds: 1700000000123 ms becomes 1700000000. The string sent to the
        // server is built from the same time.
        checkInTime = ((dateNow.getTime()) / 1000);
        checkInToServer(checkInTimeString);

    }

    public void checkInUndo() {

        checkInTime = 0;
        // An empty check_in_time_string is posted for the same event_id; the local checkInTime is
        // already back to 0.
        String checkInTimeString = "";
        checkInToServer(checkInTimeString);

    }

    private void checkInToServer(String checkInTimeString) {

        // A LinkedHashMap keeps the parameters in insertion order for postToServer. The user,
        // token and ids all come from the communicator, so it must be set before this runs.
        Map<String, String> postData = new LinkedHashMap<String, String>();
        postData.put("rtype", "checkIn");
        postData.put("uid", Integer.toString(communicator.getPtdUser().getUserId()));
        postData.put("token", communicator.getPtdUser().getToken());
        postData.put("event_id", Integer.toString(eventId));
        postData.put("check_in_time_string", checkInTimeString);
        postData.put("cuid", Integer.toString(communicator.getPtdUser().getClientId()));
        postData.put("truid", Integer.toString(communicator.getPtdUser().getTrainerId()));

        // An AsyncTask can execute only once, so each check-in builds a new task.
        CheckInTask checkIn = new CheckInTask();
        checkIn.execute(postData);

    }
    public void viewCompanion(){

        PTDUser user = communicator.getPtdUser();

        // The four type checks exclude one another; "Update Progress" is tested separately after
        // them.
        if (type.equals("Program")) {

            Intent goViewCompanionIntent = new Intent(mContext, ShowProgram.class);
            // The program details travel to ShowProgram through the shared PTDUser rather than as
            // intent extras, and the program title is cleared.
            user.setProgramId(scheduledId);
            user.setProgramNumber(progNum);
            user.setProgramTitle("");
            user.setEventId(eventId);

            communicator.viewCompanion(goViewCompanionIntent);

        } else if (type.equals("Assessment")) {

            String title = "Assessments";
            String message = "Assessments must be completed on the main website";
            alertMessage(message, title);

        } else if (type.equals("Fill Form")) {

            String title = "Forms";
            String message = "Forms must be viewed on the main website";
            alertMessage(message, title);

        } else if (type.equals("View Attachment")) {
            goAttachment();
        }

        if(type.equals("Update Progress")){
            goUpdateProgress();
        }

    }

    private void goUpdateProgress(){

        // Only the text between the first and second colon is used. For example, "Update: Food
        // Diary / Progress Photos" yields ["Food Diary", "Progress Photos"] after trimming. A
        // title with no colon leaves one element, so index 1 throws
        // ArrayIndexOutOfBoundsException.
        String[] titleCuts = title.split(":");
        String[] thingsArrayNotTrimmed = titleCuts[1].split("/");

        final String[] thingsArray = new String[thingsArrayNotTrimmed.length];

        for(int i = 0; i < thingsArrayNotTrimmed.length; i++){
            thingsArray[i] = thingsArrayNotTrimmed[i].trim();
        }


        // A single item opens directly. Several items show a picker, and the chosen label goes
        // back through goUpdateThing.
        if(thingsArray.length == 1){
            goUpdateThing(thingsArray[0]);
        } else {

            List<String> thingList = Arrays.asList(thingsArray);
            final CharSequence[] cs = thingList.toArray(new CharSequence[thingList.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Update");
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goUpdateThing(cs[which].toString());
                }
            });
            builder.show();
        }

    }

    public void goUpdateThing(String toUpdate){


        // The labels must match exactly after trimming; any other text opens nothing.
        if(toUpdate.equals("Food Diary")){
            openFoodDiary();
        }else if(toUpdate.equals("Adherence Chart")){
            openAdheranceChart();
        }else if(toUpdate.equals("Progress Photos")){
            openProgressPhotos();
        }else if(toUpdate.equals("Results Tracking")){
            openResultsTracking();
        }

    }

    public void openFoodDiary(){
        Intent foodIntent = new Intent(mContext, FoodDiary.class);
        // The "dateSet" extra set to "no" is passed the same way to both FoodDiary and Adherence.
        foodIntent.putExtra("dateSet", "no");
        communicator.viewCompanion(foodIntent);
    }

    public void openAdheranceChart(){
        Intent adherenceIntent = new Intent(mContext, Adherence.class);
        adherenceIntent.putExtra("dateSet", "no");
        communicator.viewCompanion(adherenceIntent);
    }

    public void openProgressPhotos(){
        Intent photosIntent = new Intent(mContext, ProgressPhotoSheet.class);
        communicator.viewCompanion(photosIntent);
    }

    public void openResultsTracking(){
        Intent resultsIntent = new Intent(mContext, ResultsTrackingSheet.class);
        communicator.viewCompanion(resultsIntent);
    }

    private void goAttachment() {

        PTDUser user = communicator.getPtdUser();

        if (attachmentType.equals("pdf")) {
            // The last path segment of filePath is the local file name. If that name is found in
            // the PTDVideos folder the PDF opens from there as a file Uri; otherwise filePath
            // itself is passed as the URL.
            String[] parts = FileHelper.splitPath(filePath);
            String PDFFileName = parts[parts.length - 1];
            String PDFOnSD = "no";
            ArrayList<String> PDFFiles = getVideoFileList();
            for (String pd : PDFFiles) {
                if (pd.equals(PDFFileName)) {
                    PDFOnSD = "yes";
                }
            }
            String url;
            String fileOrUrl = "url";
            if (PDFOnSD.equals("yes")) {
                File sdCard = mContext.getExternalFilesDir(null);
                File theFile = new File(sdCard, File.separator + "PTDVideos/" + PDFFileName);
                url = Uri.fromFile(theFile).toString();
                fileOrUrl = "file";
            } else {
                url = filePath;
            }

            Intent InstrIntent = new Intent(mContext, PDFViewer.class);
            InstrIntent.putExtra("title", title);
            InstrIntent.putExtra("path", url);
            InstrIntent.putExtra("fileOrUrl", fileOrUrl);
            InstrIntent.putExtra("backTo", "sched");

            mContext.startActivity(InstrIntent);

        } else if (attachmentType.equals("text")) {

            // read the stored attachment data from file
            String fileName = "PTD_Text_Attachments_" + Integer.toString(user.getClientId()) + ".txt";
            // The file holds a JSON array of objects with title, content and id. Each entry whose
            // id equals scheduledId opens its own InstNut screen. Any read or parse failure, a
            // non-numeric id included, ends in the toast.
            String textAttachmentData = fileHelper.readFromFile(fileName);
            try {
                JSONArray textDataArray = new JSONArray(textAttachmentData);
                for (int i = 0; i < textDataArray.length(); i++) {

                    JSONObject jsonObject = textDataArray.getJSONObject(i);
                    TextAttachment attach = new TextAttachment();
                    attach.setTitle(jsonObject.optString("title"));
                    attach.setContent(jsonObject.optString("content"));
                    attach.setAttachmentId(Integer.parseInt(jsonObject.optString("id")));

                    if (attach.getAttachmentId() == scheduledId) {

                        Intent InstrIntent = new Intent(mContext, InstNut.class);
                        InstrIntent.putExtra("title", attach.getTitle());
                        InstrIntent.putExtra("data", attach.getContent());
                        InstrIntent.putExtra("backTo", "sched");
                        communicator.viewCompanion(InstrIntent);
                    }
                }
            } catch (Exception e) {
                String tMess = "There was a problem loading the text";
                Toast.makeText(mContext, tMess, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (attachmentType.equals("video")) {

            String[] parts = FileHelper.splitPath(filePath);
            String vFileName = parts[parts.length - 1];
            String vidOnSD = "no";
            ArrayList<String> videoFiles = getVideoFileList();
            for (String vd : videoFiles) {
                if (vd.equals(vFileName)) {
                    vidOnSD = "yes";
                }
            }

            // A local copy is matched by file name in PTDVideos, the same folder the PDF branch
            // searches.
            if (vidOnSD.equals("yes")) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                File sdCard = mContext.getExternalFilesDir(null);
                File theFile = new File(sdCard, File.separator + "PTDVideos/" + vFileName);

                // The local video is exposed through the FileProvider whose authority is the
                // package name plus ".provider". The read-permission flag lets the outside player
                // open that content Uri.
                Uri videoUri = FileProvider.getUriForFile(
                        mContext,
                        mContext.getApplicationContext()
                                .getPackageName() + ".provider", theFile);

                intent.setDataAndType(videoUri, "video/mp4");

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                mContext.startActivity(intent);

            } else {
                // With no local copy, the remote filePath is handed to any app that views
                // video/mp4.
                String url = filePath;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                mContext.startActivity(intent);
            }

        } else if (attachmentType.equals("spreadsheet")) {

            // Same per-client layout as the text attachments. Each entry whose id equals
            // scheduledId has its url opened with ACTION_VIEW, and any failure shows the toast.
            String fileName = "PTD_Spreadsheet_Attachments_" + Integer.toString(user.getClientId()) + ".txt";

            String spreadsheetsData = fileHelper.readFromFile(fileName);
            try {
                JSONArray spreadsheetsDataArray = new JSONArray(spreadsheetsData);
                for (int is = 0; is < spreadsheetsDataArray.length(); is++) {
                    JSONObject jsonObject = spreadsheetsDataArray.getJSONObject(is);
                    if (Integer.parseInt(jsonObject.optString("id")) == scheduledId) {
                        String url = jsonObject.optString("url");
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        mContext.startActivity(i);
                    }
                }
            }catch (Exception e) {
                String tMess = "There was a problem loading the spreadsheet";
                Toast.makeText(mContext, tMess, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public ArrayList<String> getVideoFileList() {
        ArrayList<String> filenames = new ArrayList<>();

        // When the folder does not exist, listFiles returns null and the method returns an empty
        // list.
        String path = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
        File f = new File(path);
        File file[] = f.listFiles();
        if (file != null) {
            for (File aFile : file) {
                filenames.add(aFile.getName());
            }
        }
        return filenames;
    }

    private void alertMessage(String message, String title) {

        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void setCommunicator(Communicator c){
        communicator = c;
    }

    /**
     * The hosting screen implements this. startProgress and stopProgress bracket the check-in
     * request, getPtdUser supplies the ids and token, and viewCompanion launches the given intent.
     */
    public interface Communicator {
        void startProgress();
        void stopProgress();
        PTDUser getPtdUser();
        void viewCompanion(Intent intent);
    }

    /**
     * The check-in post runs in doInBackground, while onPreExecute and onPostExecute run on the UI
     * thread around it to show and hide progress.
     */
    private class CheckInTask extends AsyncTask<Map<String, String>, String, String> {

        @Override
        protected String doInBackground(Map<String, String>... params) {

            String returnString = "";
            Map<String, String> postData = params[0];

            try {
                // Any exception is printed and leaves returnString as "", so onPostExecute always
                // receives a non-null string.
                returnString = fileHelper.postToServer(postData);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {

            for (Exception e : exceptions) {
                Log.e("Exception", "File write failed: " + e.toString());
            }

            communicator.stopProgress();

            // Only the result "noInternet" produces a message; any other response is ignored apart
            // from stopping the progress display.
            if (result.equals("noInternet")) {
                String TMess = "There was a problem with your intenet connection";
                Toast.makeText(mContext, TMess, Toast.LENGTH_LONG)
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
            communicator.startProgress();
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

    }

}
