/*
 * Reschedules reminder alarms for the current user's calendar entries. setAllAlarms runs a fixed
 * sequence: read the on/off and lead-time preferences, cancel the alarms whose ids were saved last
 * time, and parse the user's schedule file into CalendarEntry objects. It then sets an RTC_WAKEUP
 * alarm lead-time minutes before each entry whose alarm time is still ahead. The ids of the alarms
 * set are saved for the next run's cancel, and ScheduleNotificationService is started at the end.
 * Each alarm is a broadcast to ScheduleAlarmReciever, keyed by event id.
 */
package com.taldarel.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.taldarel.PTDUser;
import com.taldarel.ScheduleNotificationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleNotificationAlarmSetter {
	
	Context mContext;
	FileHelper fileHelper;
	PTDUser user;
	
	Boolean alertsOnOff = true;
	int minsAlertBeforeSched = 15;
	List<CalendarEntry> eventsToAlarm = new ArrayList<CalendarEntry>();
	/**
	 * Captured once in the constructor, so every comparison uses this moment rather than the time
	 * setAllAlarms runs.
	 */
	Date dateNow;
	
	/**
	 * Name under which FileHelper stores the event ids of the alarms currently set.
	 */
	String eventAlarmsSetSavedArrayName = "eventAlarmsSetSavedArray";
	
	public ScheduleNotificationAlarmSetter(Context context){
		mContext = context;
		fileHelper = new FileHelper(mContext);
		user = new PTDUser(mContext);
		dateNow = new Date();
	}
	
	public void setAllAlarms(){
		
		loadSettings();
		// Cancelling must come before scheduling, because it reads the ids saved by the previous
		// run, and the save below overwrites them.
		cancelAllAlarms();
		
		scheduleFileToArrayList();
		//eventsToAlarm = event holder
		List<String> eventsAlarmSet = new ArrayList<String>();

		// With alerts off nothing is scheduled and an empty list is saved, so the alarms cancelled
		// above stay cancelled.
		if (alertsOnOff){
			//schedule each event, save its id to cancel later if schedule is changed.
			for (int i = 0; i < eventsToAlarm.size(); i++){
				CalendarEntry thisEntry = eventsToAlarm.get(i);
				//if dateNow is after scheduled date - minAlert then don't.
				
				Date entryDate = thisEntry.getDate();
				// Example: the default 15 minutes gives 15*60*1000 = 900000 ms before the entry's
				// time.
				Date alarmDate = new Date(entryDate.getTime() - (minsAlertBeforeSched * 60 * 1000));
				
				// The test is strict, so an alarm time equal to or earlier than dateNow gets no
				// alarm and no saved id.
				if ( dateNow.before (alarmDate)){
					setAlarm(thisEntry);
					//add the eventId to the list of set alarms
					eventsAlarmSet.add(String.valueOf(thisEntry.eventId));
				}
			}
		}
		String[] eventsAlarmSetArr = eventsAlarmSet.toArray(new String[eventsAlarmSet.size()]);
        fileHelper.saveArray(eventsAlarmSetArr, eventAlarmsSetSavedArrayName);
		// Entries already inside their reminder window get no alarm; the service notifies them.
		mContext.startService(new Intent(mContext, ScheduleNotificationService.class));
	}
	
	
	private void scheduleFileToArrayList(){
		// Each user has their own file; for example, user 42 reads "PTD_Schedule_42.txt".
		String fileName = "PTD_Schedule_" + Integer.toString(user.getUserId()) + ".txt";
		String loadedSchedule = fileHelper.readFromFile(fileName);
		
		// These two return values are treated as having no schedule, which leaves eventsToAlarm as
		// it was.
		if (!loadedSchedule.equals("prob") && !loadedSchedule.equals("none")){
			
		//create json array from loadedSchedule string
			
		try {
			// The file is read as a JSON array of entry objects. A failure part-way keeps the
			// entries already added, stops the loop, and is only logged.
			JSONArray schedEntryArray = new JSONArray(loadedSchedule);
		for (int i = 0; i < schedEntryArray.length(); i++){
			JSONObject entryObject = schedEntryArray.getJSONObject(i);
			CalendarEntry theEntry = new CalendarEntry(mContext, entryObject);
			eventsToAlarm.add(theEntry);
		}
					
		} catch(Exception e) {
	           Log.e("Exception", "File write failed3: " + e.toString());
	        }
		}
		
	}
	
	private void setAlarm(CalendarEntry thisEntry){
		
		// The notification title is the entry's 24-hour time followed by its title, and the body
		// is the entry's notes.
		String title = thisEntry.getTimeText24NoAMPM()+ " " + 
				thisEntry.getTitle();
		String content = thisEntry.getNotes();
		Date entryDate = thisEntry.getDate();
		Date alarmDate = new Date(entryDate.getTime() - (minsAlertBeforeSched * 60 * 1000));
	
        Intent alarmIntent = new Intent(mContext, ScheduleAlarmReciever.class);
        alarmIntent.putExtra("title", title);
        alarmIntent.putExtra("content", content);
        // Using the event id as request code gives one PendingIntent per event;
        // FLAG_UPDATE_CURRENT replaces the extras when that id is set again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, thisEntry.getEventId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // From API 19 set() is inexact, so the system may deliver the alarm somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP,alarmDate.getTime(), pendingIntent); 
  		
	}
	
	private void loadSettings(){
		// Restore preferences
        alertsOnOff = 
        		getPrefs(mContext).getBoolean("alertsOnOff", true);
        
        // These prefs share the "com.taldarel" file with Helper.getType.
        minsAlertBeforeSched = 
        		getPrefs(mContext).getInt("minsAlertBeforeSched", 15);
	}

	private SharedPreferences getPrefs(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.taldarel", Context.MODE_PRIVATE);
		return sharedPreferences;
	}
	
	private void cancelAllAlarms(){
		
		String[] setEventIds = fileHelper.loadArray(eventAlarmsSetSavedArrayName);
		for (int i = 0; i < setEventIds.length; i++){
			
			Intent alarmIntent = new Intent(mContext, ScheduleAlarmReciever.class);
	        // PendingIntent matching ignores extras, so this bare intent with the same request
	        // code finds the one setAlarm made, and cancel removes its alarm. Each saved id must
	        // parse as an int, or this throws NumberFormatException.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, Integer.parseInt(setEventIds[i]), alarmIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(pendingIntent); 
		}
	}
	
}
