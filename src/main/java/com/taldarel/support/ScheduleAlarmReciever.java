/*
 * Turns an alarm broadcast into a status-bar notification. The title and content extras set by
 * ScheduleNotificationAlarmSetter.setAlarm become the notification's title and expandable text,
 * and tapping the notification opens ScheduleActivity.
 */
package com.taldarel.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.taldarel.R;
import com.taldarel.ScheduleActivity;

public class ScheduleAlarmReciever extends BroadcastReceiver {
	/**
	 * Every alarm posts under this fixed id, so a new reminder replaces the one already shown
	 * instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 2;
	Context mContext;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        
        // The context is kept in a field so makeNotification can reach it.
        mContext = context;
        //Build the Notification Here
        
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        
        makeNotification(title, content);
    }

	private void makeNotification(String title, String content) {
		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		  // BigTextStyle lets long notes expand, while setContentText gives the one-line collapsed
		  // text.
		  NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
		        .setSmallIcon(R.drawable.ic_notification)
		        .setContentTitle(title)
		        .setSound(notificationSound)
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
		        .setContentText(content)
		        .setAutoCancel(true)
		        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		    
		   Notification notification = mBuilder.build();
		   notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent intent = new Intent(mContext, ScheduleActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent to ScheduleActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The content intent is added after the first build, so the notify call below builds again
        // to include it.
        mBuilder.setContentIntent(contentIntent);
        
		    // Issue the notification here.
		  mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
