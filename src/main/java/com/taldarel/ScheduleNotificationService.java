/*
 * Runs as an IntentService that posts a notification for each schedule entry starting within the
 * user's alert window. Each intent reloads the user, the current time, the stored list of
 * already-notified event ids and the two alert settings that Settings writes to the shared
 * preferences file. When alerts are on, it parses the user's saved schedule file into
 * CalendarEntry objects, checks each one against the window and notifies only the ids not yet in
 * the list. Each notified id is appended to that list, which is capped at 250 and saved after
 * every notification, so an event alerts once across runs.
 */
package com.taldarel;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.taldarel.support.CalendarEntry;
import com.taldarel.support.FileHelper;
import com.taldarel.support.TimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleNotificationService extends IntentService {

    Context mContext;

    FileHelper fileHelper;
    TimeHelper timeHelper;

    PTDUser user;

    /**
     * Defaults match Settings: alerts on and 15 minutes ahead when nothing is stored.
     */
    Boolean alertsOnOff = true;
    int minsAlertBeforeSched = 15;
    /**
     * Captured once per intent, so every entry in a run is compared against the same instant.
     */
    Date dateNow;
    List<CalendarEntry> notificationMessages = new ArrayList<CalendarEntry>();

    private NotificationManager mNotificationManager;
    public static final int NOTIFICATION_ID = 2;
    NotificationCompat.Builder builder;

    /**
     * Ids are kept as strings because FileHelper loads and saves string arrays; the list is
     * replaced from the file on each intent.
     */
    List<String> notifiedEventIds = new ArrayList<String>();
    String notifiedEventIdsArrayName = "notifiedEvents";

    public ScheduleNotificationService() {
        super("ScheduleNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // onHandleIntent runs on the service's worker thread, one intent at a time, so the file
        // reads and writes here stay off the main thread.
        mContext = this;

        timeHelper = new TimeHelper();
        fileHelper = new FileHelper(mContext);

        user = new PTDUser(mContext);
        dateNow = new Date();

        String[] notifiedEventIdStrings = fileHelper.loadArray(notifiedEventIdsArrayName);
        notifiedEventIds = new ArrayList<String>(Arrays.asList(notifiedEventIdStrings));

        loadSettings();
        if (alertsOnOff) {
            checkScheduleAndSendNotifications();
        }
    }

    private void loadSettings() {
        alertsOnOff = getPrefs(mContext).getBoolean("alertsOnOff", true);
        minsAlertBeforeSched = getPrefs(mContext).getInt("minsAlertBeforeSched", 15);
    }

    private void checkScheduleAndSendNotifications()
    {
        scheduleFileToArrayList();

        for (int i = 0; i < notificationMessages.size(); i++) {
            CalendarEntry thisEntry = notificationMessages.get(i);
            Date entryDate = thisEntry.getDate();
            // Start of the alert window. With the default 15 minutes this is 15*60*1000 = 900000
            // ms before the entry, so an entry at 10:00 can alert from just after 9:45.
            Date canFirstNotif = new Date(entryDate.getTime() - minsAlertBeforeSched*60*1000); //mins minus time before sched in milisecs

            // Both bounds are strict, so a run exactly at the window start or at the start time
            // sends nothing; each entry is tested on its own.
            if (dateNow.before(entryDate) && dateNow.after(canFirstNotif)
                    && !notifiedEventIds.contains(Integer.toString(thisEntry.getEventId()))) {
                //if now is before the start time and after can first notif and event id is not in notified list
                sendNotifForEvent(thisEntry);
            }
        }
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
    }

    private void sendNotifForEvent(CalendarEntry thisEntry)
    {
        String title = thisEntry.getTimeText24NoAMPM() + " " + thisEntry.getTitle();

        String content = thisEntry.getNotes();

        String eventIdAsString = Integer.toString(thisEntry.getEventId());

        makeNotification(title, content, eventIdAsString);

        // Recorded after posting, so a later run inside the same window skips this event.
        notifiedEventIds.add(eventIdAsString); //add to sent id list

        //cap list size at 250
        if (notifiedEventIds.size() > 250) {
            // Ids are appended in notify order, so index 0 is the oldest: a 251st id pushes the
            // list back to 250.
            notifiedEventIds.remove(0); //remove first (earliest) entry if size over 250
        }

        //save list back to persistent memory:
        String[] toSave = notifiedEventIds.toArray(new String[notifiedEventIds.size()]);
        // Saved after every notification rather than once per run, so ids already sent stay on
        // disk even if the run stops partway.
        fileHelper.saveArray(toSave, notifiedEventIdsArrayName);
    }


    //Schedule
    private void scheduleFileToArrayList() {
        //PTD_Schedule_1.txt, 1 is user id:
        String fileName = "PTD_Schedule_" + Integer.toString(user.getUserId()) + ".txt";
        // The name comes from the user id, so userId 7 reads "PTD_Schedule_7.txt"; readFromFile
        // answers "prob" or "none" instead of JSON when there is nothing to parse.
        String loadedSchedule = fileHelper.readFromFile(fileName);
        if (!loadedSchedule.equals("prob")) {

            if (loadedSchedule.equals("prob") || loadedSchedule.equals("none")) {
                //Nothing to parse
            } else {
                try {
                    JSONArray schedEntryArray = new JSONArray(loadedSchedule);
                    for (int i = 0; i < schedEntryArray.length(); i++) {
                        JSONObject entryObject = schedEntryArray.getJSONObject(i);
                        // A parse error ends the loop but keeps the entries added before it.
                        CalendarEntry theEntry = new CalendarEntry(mContext, entryObject);
                        notificationMessages.add(theEntry);
                    }
                } catch (Exception e) {
                    Log.e("Exception", "File write failed3: " + e.toString());
                }
            }
        }

        // Orders entries latest first. Since each entry is tested on its own, this only changes
        // the order in which notifications are posted and ids are appended.
        Collections.sort(notificationMessages, new CalendarEntryTimeComparator()); //may not be needed, just in case
    }

    //Sort comparator:
    public class CalendarEntryTimeComparator implements Comparator<CalendarEntry> {
        @Override
        public int compare(CalendarEntry o1, CalendarEntry o2) {
            //descending:

            Date date1 = o1.getDate(); //date of entry 1
            Date date2 = o2.getDate(); //date of entry 2

            // Reversed arguments give descending order, so an entry at 11:00 sorts before one at
            // 10:00.
            return date2.compareTo(date1);
        }
    }

    private void makeNotification(String title, String content, String eventId) {

        Uri notificationSound;
        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setSound(notificationSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(content))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);

        Notification notif = mBuilder.build();
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        //pending intent:
        Intent intent = new Intent(getBaseContext(), ScheduleActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every alert shares one PendingIntent that
        // opens ScheduleActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notify call builds again from this builder, so the notification it posts carries
        // this tap action.
        mBuilder.setContentIntent(contentIntent);

        // Tagged with the event id, so each event's alert stays beside the others.
        mNotificationManager.notify(eventId, NOTIFICATION_ID, mBuilder.build());

    }
}
