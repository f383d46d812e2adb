/*
 * Runs on the IntentService worker thread for each push that GcmBroadcastReceiver hands over. A
 * push with message text is first stored through FileHelper and then shown as a notification. The
 * wake lock the receiver took is released last, on every path. The stored files and the
 * notification meet again in ShowMessages.
 */
package com.taldarel;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.taldarel.support.FileHelper;
import com.taldarel.support.TimeHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps each push message (extras "title" and "message") as a saved message that ShowMessages
 * lists, and posts a notification whose tap opens ShowMessages.
 */
public class GcmIntentService extends IntentService {

    /**
     * A fixed id, so each new push replaces the notification already showing instead of adding a
     * second one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * The saved array that lists every stored message's file name; a reader must use this same
     * name to find them.
     */
    String messagesFilenamesArrayName = "messagesArray";

    public GcmIntentService() {
        // IntentService uses this name for its worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String message = intent.getStringExtra("message");
        // A push with no "message" extra stores and shows nothing, but still reaches the wake lock
        // release below.
        if (message != null) {
            String title = intent.getStringExtra("title");
            if (title == null) {
                title = getString(R.string.app_name);
            }
            saveMessage(title, message);
            makeNotification(title, message);
        }
        // Runs on every path, including the empty one; without it the wake lock held since
        // startWakefulService would stay held.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /** Written as ShowMessages reads it: a map file under a new name, the name added to messagesArray. */
    private void saveMessage(String title, String content) {
        FileHelper fileHelper = new FileHelper(this);
        Map<String, String> messageMap = new HashMap<String, String>();
        messageMap.put("title", title);
        messageMap.put("content", content);
        // The time is kept in two forms: a readable device-format string and epoch milliseconds
        // written as text.
        messageMap.put("timeString", new TimeHelper().currentDeviceDateTimeAsString());
        messageMap.put("timeMillis", Long.toString(System.currentTimeMillis()));
        // A random UUID makes each name new, so no message is dropped as a duplicate. The file is
        // written before its name is listed.
        String filename = "PTD_message_" + UUID.randomUUID().toString();
        fileHelper.writeMapToFile(messageMap, filename);
        fileHelper.addToSavedArrayNoDuplicate(filename, messagesFilenamesArrayName);
    }

    private void makeNotification(String title, String content) {
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        // BigTextStyle lets the expanded notification show the whole message, while setContentText
        // gives the one-line collapsed form. Auto-cancel removes the notification once it is
        // tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setSound(notificationSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(content))
                        .setContentText(content)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        Intent intent = new Intent(getBaseContext(), ShowMessages.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
        // instead of making a new one each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
