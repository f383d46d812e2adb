/*
 * Tests the coaching schedule for an account logged in before each test. It covers how entries
 * show, check-in and undo, opening each entry's companion by type, reminder alarms and the
 * notifications they raise, the service that notifies entries due soon, and settings that
 * reschedule alarms. row finds an entry by its texts, and alarmFor finds an alarm by the title or
 * content saved in its PendingIntent. The schedule is stored in PTD_Schedule_31.txt:
 * refetchAndOpen deletes that file and waits for it to be written again, and one test edits it
 * before running the notification service.
 */
package com.taldarel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;


import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: schedule, check-in, companions, reminders and settings, as Cleo (client 31). */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Set again for each test by logInAsCleo.
     */
    Application app;
    MainActivity home;

    @Before
    public void logInAsCleo() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.startServer();
        AppTestSupport.setNetwork(true);
        home = AppTestSupport.home("cleo@example.com", "client31");
    }

    private ScheduleActivity openSchedule() throws Exception {
        // Calls the home screen's schedule handler directly, with no view.
        home.goSchedule(null);
        return (ScheduleActivity) AppTestSupport.next(home);
    }

    /** The row whose title and notes are these. */
    private static View row(Activity schedule, String title, String notes) {
        ViewGroup rows = (ViewGroup) schedule.findViewById(R.id.schedule_holder_coaching);
        for (int i = 0; i < rows.getChildCount(); i++) {
            List<String> texts = AppTestSupport.texts(rows.getChildAt(i));
            // Empty notes match any row with the title; the first matching row is returned.
            if (texts.contains(title) && (notes.isEmpty() || texts.contains(notes))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.schedule_row_status_coaching)).getText().toString();
    }

    private List<ScheduledAlarm> alarms() {
        // The alarms currently held by Robolectric's shadow AlarmManager.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarm of the entry with this title (or these notes). */
    private ScheduledAlarm alarmFor(String titleOrNotes) {
        for (ScheduledAlarm alarm : alarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Something comes before the entry's name in an alarm's title, so the match is on the
            // ending after a space, or else on the exact content extra. It returns null when
            // nothing matches, which tests use to show an alarm is absent.
            if (fired.getStringExtra("title").endsWith(" " + titleOrNotes) || titleOrNotes.equals(fired.getStringExtra("content"))) {
                return alarm;
            }
        }
        return null;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void showsEntriesWithDateTimeTitleNotesAndCheckIn() throws Exception {
        ScheduleActivity schedule = openSchedule();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        View assessment = row(schedule, "Fitness Assessment", "Bring trainers");
        // The date uses the pattern "EEE dd MMM", followed by two spaces and the time; the
        // assessment is tomorrow at 10:00 AM.
        assertTrue(AppTestSupport.texts(assessment).contains(new SimpleDateFormat("EEE dd MMM").format(tomorrow.getTime()) + "  10:00 AM"));
        assertEquals("Not checked in", status(assessment));
        assertEquals("Checked in", status(row(schedule, "Strength Phase 1", "")));  // yesterday's, sorted first
    }

    /** Drops the stored schedule, fetches again from the home menu and opens the schedule. */
    private ScheduleActivity refetchAndOpen() throws Exception {
        // The file is deleted first so the wait below can only pass once a new fetch has written
        // it.
        app.deleteFile("PTD_Schedule_31.txt");
        // This home menu item starts the fetch.
        shadowOf(home).clickMenuItem(R.id.check_progd);
        AppTestSupport.waitUntil(() -> app.getFileStreamPath("PTD_Schedule_31.txt").exists());
        return openSchedule();
    }

    private void toggleCheckIn(ScheduleActivity schedule, String title) throws Exception {
        row(schedule, title, "").findViewById(R.id.schedule_row_check_in_coaching).performClick();
        View progress = schedule.findViewById(R.id.schedule_progress_coaching);
        // The progress view returns to GONE when the check-in request has finished.
        AppTestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void checkInAndUndoAreKeptByTheServer() throws Exception {
        ScheduleActivity schedule = openSchedule();
        toggleCheckIn(schedule, "Health Questionnaire");
        assertEquals("Checked in", status(row(schedule, "Health Questionnaire", "")));
        // The status is read from a freshly fetched schedule, so it reflects what the server kept.
        schedule = refetchAndOpen();
        assertEquals("Checked in", status(row(schedule, "Health Questionnaire", "")));
        toggleCheckIn(schedule, "Health Questionnaire");
        schedule = refetchAndOpen();
        assertEquals("Not checked in", status(row(schedule, "Health Questionnaire", "")));
    }

    @Test
    public void checkInWithoutServerSaysSo() throws Exception {
        ScheduleActivity schedule = openSchedule();
        // The click runs while the server is down, until the progress view is GONE.
        AppTestSupport.withoutServer(() -> row(schedule, "Fitness Assessment", "").findViewById(R.id.schedule_row_check_in_coaching).performClick(),
                () -> schedule.findViewById(R.id.schedule_progress_coaching).getVisibility() == View.GONE);
        assertEquals("There was a problem with your intenet connection", ShadowToast.getTextOfLatestToast());
    }

    private Intent tap(ScheduleActivity schedule, String title, String notes) {
        row(schedule, title, notes).performClick();
        // Returns null when the tap only shows a dialog and starts nothing.
        return shadowOf(schedule).getNextStartedActivity();
    }

    @Test
    public void companionOpensByType() throws Exception {
        ScheduleActivity schedule = openSchedule();

        Intent program = tap(schedule, "Strength Phase 1", "Upper body day");
        // Before starting ShowProgram, the program entry stores program 41, workout 2 and event 52
        // for the user.
        PTDUser user = new PTDUser(schedule);
        assertEquals(ShowProgram.class.getName(), program.getComponent().getClassName());
        assertEquals(41, user.getProgramId());
        assertEquals(2, user.getProgramNumber());
        assertEquals(52, user.getEventId());
        Activity phase = AppTestSupport.launch(program);
        // The launched phase shows workout 2, which contains Push Up.
        AppTestSupport.waitUntil(() -> AppTestSupport.texts(phase.getWindow().getDecorView()).contains("Push Up"));

        assertNull(tap(schedule, "Fitness Assessment", ""));
        assertTrue(AppTestSupport.texts(AppTestSupport.waitForDialog())
                .contains("Assessments must be completed on the main website"));
        tap(schedule, "Health Questionnaire", "");
        assertTrue(AppTestSupport.texts(AppTestSupport.waitForDialog())
                .contains("Forms must be viewed on the main website"));

        Intent pdf = tap(schedule, "Getting Started Guide", "");
        assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://custom-media.example/guide.pdf", pdf.getStringExtra("path"));
        // The PDF viewer is told to return to the schedule.
        assertEquals("sched", pdf.getStringExtra("backTo"));
        Intent text = tap(schedule, "Nutrition Basics", "");
        assertEquals(InstNut.class.getName(), text.getComponent().getClassName());
        assertTrue(text.getStringExtra("data").contains("protein with every meal"));
        Intent video = tap(schedule, "Welcome Video", "");
        assertEquals("http://custom-media.example/welcome.mp4 video/mp4", video.getDataString() + " " + video.getType());
        Intent sheet = tap(schedule, "Training Log", "");
        assertEquals(Intent.ACTION_VIEW, sheet.getAction());
        assertTrue(sheet.getDataString().endsWith("training-log.csv"));

        assertNull(tap(schedule, "Update: Food Diary / Adherence Chart", ""));
        Dialog chooser = AppTestSupport.waitForDialog();
        assertTrue(AppTestSupport.texts(chooser).contains("Food Diary"));
        // The second choice in the dialog opens Adherence with dateSet "no".
        shadowOf(((AlertDialog) chooser).getListView()).performItemClick(1);
        Intent adherence = shadowOf(schedule).getNextStartedActivity();
        assertEquals(Adherence.class.getName(), adherence.getComponent().getClassName());
        assertEquals("no", adherence.getStringExtra("dateSet"));
    }

    @Test
    public void reminderAlarmFiresNotificationThatOpensSchedule() throws Exception {
        assertNotNull(alarmFor("Fitness Assessment"));
        ScheduledAlarm alarm = alarmFor("Weekly Check-in Form");  // due in 40 minutes
        long inMinutes = (alarm.triggerAtTime - System.currentTimeMillis()) / 60000;
        // The entry is due in 40 minutes and the alarm fires 15 minutes before, so about 25
        // minutes remain. Whole-minute division rounds down and some time passes after login,
        // hence the range 23 to 25.
        assertTrue("fires 15 minutes before: " + inMinutes, inMinutes >= 23 && inMinutes <= 25);

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        AppTestSupport.waitUntil(() -> notifications().size() == 1);
        Notification shown = notifications().get(0);
        assertTrue(shown.extras.getString(Notification.EXTRA_TITLE).endsWith(" Weekly Check-in Form"));
        // Sending the notification's intent opens the schedule.
        shown.contentIntent.send();
        assertEquals(ScheduleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private List<String> notificationTexts() {
        List<String> texts = new java.util.ArrayList<>();
        for (Notification n : notifications()) {
            texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void entriesInsideTheirWindowAreNotifiedOnceEachByTheService() throws Exception {
        // An entry whose reminder time has already passed gets no alarm; the service started at
        // login handles it instead.
        assertNull("no alarm for a time already past", alarmFor("Starting soon"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleNotificationService.class.getName(), started.getComponent().getClassName());
        // a second entry in the same window, beside the server's
        FileHelper files = new FileHelper(app);
        JSONArray schedule = new JSONArray(files.readFromFile("PTD_Schedule_31.txt"));
        // The loop runs backwards from the last entry, so the copy that put appends is never
        // visited again.
        for (int i = schedule.length() - 1; i >= 0; i--) {
            if ("Starting soon".equals(schedule.getJSONObject(i).optString("notes"))) {
                // The copy gets its own event_id, 99, and different notes, so it counts as a
                // separate entry in the same window.
                schedule.put(new JSONObject(schedule.getJSONObject(i).toString()).put("event_id", "99").put("notes", "Also soon"));
            }
        }
        files.writeToFile(schedule.toString(), "PTD_Schedule_31.txt");

        // onHandleIntent is run directly with the intent that started the service.
        Robolectric.buildService(ScheduleNotificationService.class, started).create().get().onHandleIntent(started);
        assertTrue(notificationTexts().containsAll(java.util.Arrays.asList("Starting soon", "Also soon")));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Robolectric.buildService(ScheduleNotificationService.class, started).create().get().onHandleIntent(started);
        assertEquals(0, notifications().size());
    }

    @Test
    public void settingsChangesResetTheAlarms() throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Settings settings = (Settings) AppTestSupport.next(home);
        assertNotNull(alarmFor("Weekly Check-in Form"));

        // Turning alerts off removes every alarm; turning them on again schedules them again.
        settings.findViewById(R.id.alertsOnOff).performClick();
        assertEquals(0, alarms().size());
        settings.findViewById(R.id.alertsOnOff).performClick();
        assertNotNull(alarmFor("Weekly Check-in Form"));

        Spinner minutes = (Spinner) settings.findViewById(R.id.schedNotifTimeBeforeSpinner);
        minutes.setSelection(4);  // 60 Mins
        // 40 minutes is within 60, so that reminder time has already passed and its alarm is
        // dropped.
        AppTestSupport.waitUntil(() -> alarmFor("Weekly Check-in Form") == null);  // 40 minutes away: too late
        // The assessment is tomorrow at 10:00; 60 minutes earlier is 09:00 exactly, down to the
        // millisecond.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 1);
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTimeInMillis(), alarmFor("Fitness Assessment").triggerAtTime);
    }
}
