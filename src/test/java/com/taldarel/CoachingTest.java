/*
 * Drives the coaching screens end to end under Robolectric. Before each test, cleo logs in through
 * the real login screen against the stub server, and the test starts from the home screen once its
 * fetch ends. A sheet opens by clicking the coaching button, picking a spinner entry and launching
 * the activity home starts. Helpers pick days through the date picker, set and read adherence
 * codes and press Save. Results are checked in shown texts, toasts, the chart's device file and
 * the server's checkClientContent reply.
 */
package com.taldarel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.taldarel.support.FileHelper;
import com.taldarel.views.AdherenceChartEntryView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.taldarel.AppTestSupport.next;
import static com.taldarel.AppTestSupport.texts;
import static com.taldarel.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The coaching sheets and the home attachments, reached from the home screen as cleo. */
@RunWith(RobolectricTestRunner.class)
public class CoachingTest {

    MainActivity home;

    @Before
    public void logIn() throws Exception {
        // A pick tells the listener once, at layout, as on a device (not also at once, as the shadow does).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The server must be up and the network connected before logging in, since home follows
        // the app to MainActivity and waits for its fetch.
        AppTestSupport.startServer();
        AppTestSupport.setNetwork(true);
        home = AppTestSupport.home("cleo@example.com", "client31");
    }

    @After
    public void realSpinnerOff() {
        // Cleared after each test so the mode set in logIn does not carry into later tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Picks an entry of a home spinner as its drop-down does. */
    static void pick(NDSpinner spinner, String title) throws Exception {
        // The condition is already true, so this idles the main looper once for 20 ms and returns
        // at once, letting pending adapter and layout work run; 200 is only an upper bound.
        waitUntil(() -> true, 200);
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Entries match by toString, so the title must equal exactly what the item prints.
            if (title.equals(item.toString())) {
                spinner.setSelection(i);
                // Idling lets the selection reach its listener at layout before the caller looks
                // for a started activity.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    Activity coaching(String title) throws Exception {
        // next waits for the activity home starts and launches it as the system would.
        home.findViewById(R.id.coaching_spinner_button).performClick();
        pick(home.coachingSpinner, title);
        return next(home);
    }

    static String day(int offset) {
        // ISO yyyy-MM-dd text of today plus offset; day(-1) is yesterday.
        return LocalDate.now().plusDays(offset).toString();
    }

    /** Picks a day in the screen's date picker from its menu; the screen opens again for that day. */
    static Activity pickDay(Activity screen, int offset) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.pick_day_coaching);
        DatePickerDialog picker = (DatePickerDialog) AppTestSupport.waitForDialog();
        LocalDate d = LocalDate.now().plusDays(offset);
        // DatePicker months count from 0 and LocalDate months from 1, so March, value 3, is set as
        // 2.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming restarts the screen for that day; callers must use the returned instance, not
        // the old one.
        return next(screen);
    }

    @Test
    public void foodDiaryShowsTodayThenAnotherDay() throws Exception {
        Activity diary = coaching("Food Diary");
        List<String> shown = texts(diary.findViewById(R.id.background_layout));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(day(0), "Breakfast", "Eggs on toast")));

        Activity yesterday = pickDay(diary, -1);
        shown = texts(yesterday.findViewById(R.id.background_layout));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(day(-1), "Porridge with berries", "Salmon, rice and greens")));
        // Yesterday's screen holds only that day's entries.
        assertFalse(shown.contains("Eggs on toast"));

        // Thirty days back has none, so the no_entries_coaching text shows.
        Activity empty = pickDay(yesterday, -30);
        assertTrue(texts(empty.findViewById(R.id.background_layout)).contains(empty.getString(R.string.no_entries_coaching)));
    }

    @Test
    public void adherenceSavesAChangedCodeToServerAndFile() throws Exception {
        Activity today = coaching("Adherence Chart");
        // Yesterday holds saved codes, read in item order Water, Sleep, Protein.
        Adherence chart = (Adherence) pickDay(today, -1);
        assertEquals(Arrays.asList("Water", "Sleep", "Protein"), chart.itemNames);
        assertEquals(Arrays.asList("X", "X", "*"), codes(chart));

        // Index 2 is Protein: its code goes from "*" to "N/A" while the others stay "X".
        choose(chart.entryViews.get(2), "N/A");
        clickSave(chart);
        waitUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // The device file keeps days keyed by date, each mapping item names to codes.
        assertEquals("N/A", new JSONObject(new FileHelper(chart).readFromFile("PTD_adherance_chart_83.txt"))
                .getJSONObject("days").getJSONObject(day(-1)).getString("Protein"));

        // The server copy must hold the new Protein code and keep Sleep, so a save changes only
        // the edited item.
        JSONObject saved = clientContent(chart).getJSONObject("adherance_chart_data").getJSONObject("days").getJSONObject(day(-1));
        assertEquals("N/A", saved.getString("Protein"));
        assertEquals("X", saved.getString("Sleep"));

        // Started with dateSet "yes" and a date, Adherence opens on that day without the picker.
        Adherence again = (Adherence) Robolectric.buildActivity(Adherence.class,
                new Intent().putExtra("dateSet", "yes").putExtra("date", day(-1))).setup().get();
        assertEquals(Arrays.asList("X", "X", "N/A"), codes(again));
    }

    @Test
    public void adherenceKeepsTheFileWhenTheServerRefuses() throws Exception {
        Adherence chart = (Adherence) coaching("Adherence Chart");
        assertEquals(Arrays.asList("", "", ""), codes(chart));
        String before = new FileHelper(chart).readFromFile("PTD_adherance_chart_83.txt");
        // A token the server refuses makes the save fail.
        chart.user.setToken("stale");
        choose(chart.entryViews.get(0), "Missed (O)");
        clickSave(chart);
        waitUntil(() -> "There was a problem saving".equals(ShadowToast.getTextOfLatestToast()));
        // The file equals its content before the edit, so a refused save leaves the device copy
        // untouched.
        assertEquals(before, new FileHelper(chart).readFromFile("PTD_adherance_chart_83.txt"));
    }

    static List<String> codes(Adherence chart) {
        String[] out = new String[chart.entryViews.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = chart.entryViews.get(i).getData();
        }
        return Arrays.asList(out);
    }

    static void choose(AdherenceChartEntryView entry, String label) {
        // The spinner is the entry's second child; the label's adapter position is selected.
        Spinner spinner = (Spinner) entry.getChildAt(1);
        spinner.setSelection(((ArrayAdapter<CharSequence>) spinner.getAdapter()).getPosition(label));
        // Idling lets the selection listener store the code before Save is pressed.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static void clickSave(Activity screen) {
        ViewGroup holder = (ViewGroup) screen.findViewById(R.id.background_layout);
        // Save is taken to be the last child of background_layout, so a view added after it would
        // change what this clicks.
        holder.getChildAt(holder.getChildCount() - 1).performClick();
    }

    static JSONObject clientContent(Activity screen) throws Exception {
        PTDUser user = new PTDUser(screen);
        // Posts the same form the app sends, with the stored token and ids, so the test sees what
        // the server kept.
        return new JSONObject(AppTestSupport.post(screen, "rtype", "checkClientContent", "token", user.getToken(),
                "uid", "" + user.getUserId(), "cuid", "" + user.getClientId(), "truid", "" + user.getTrainerId()));
    }

    @Test
    public void progressPhotoOpensFullscreen() throws Exception {
        Activity sheet = coaching("Progress Photos");
        GridView grid = (GridView) sheet.findViewById(R.id.photo_grid_coaching);
        assertEquals(2, grid.getAdapter().getCount());
        // The adapter holds two photos at once, but child views appear only after layout, so their
        // labels are read after this wait.
        waitUntil(() -> grid.getChildCount() == 2);
        assertTrue(texts(grid).containsAll(Arrays.asList("Front", "Side")));

        ((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();
        // Tapping the second cell, Side, starts the fullscreen screen with that photo's URL.
        Activity full = next(sheet);
        assertTrue(full instanceof ProgressPhotoFullscreen);
        assertEquals("http://custom-media.example/photo_side.png", full.getIntent().getStringExtra("url"));
        ImageView photo = (ImageView) full.findViewById(R.id.photoImageView);
        waitUntil(() -> {
            // Each check idles 250 ms more, giving the image load time to set a bitmap drawable.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return photo.getDrawable() instanceof BitmapDrawable;
        });
    }

    @Test
    public void resultsTrackingShowsTheSheetRows() throws Exception {
        Activity sheet = coaching("Results Tracking");
        // Rows load in the background; the progress view going GONE marks them shown.
        waitUntil(() -> sheet.findViewById(R.id.results_progress_coaching).getVisibility() == View.GONE);
        // Rows join label and value, as in "Weight (kg): 72.4", with the date a week back.
        List<String> shown = texts(sheet.findViewById(R.id.background_layout));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Body Measurements",
                "Weight (kg): 72.4", "Waist (cm): 83", day(-7))));
    }

    /** Coaching, then Attachments, twice: each time the attachments list stays open through a layout pass. */
    @Test
    public void attachmentsListStaysOpenWhenPickedAgain() throws Exception {
        for (int time = 0; time < 2; time++) {
            home.findViewById(R.id.coaching_spinner_button).performClick();
            android.app.AlertDialog coaching = (android.app.AlertDialog) AppTestSupport.waitForDialog();
            // Position 2 of the coaching dialog leads to the attachments list; requesting layout
            // and idling gives the layout pass the list must stay open through.
            coaching.getListView().performItemClick(null, 2, 2);
            home.getWindow().getDecorView().requestLayout();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            android.app.AlertDialog list = (android.app.AlertDialog) AppTestSupport.waitForDialog();
            assertTrue(texts(list).containsAll(Arrays.asList("Getting Started Guide", "Nutrition Basics")));
            list.cancel();
        }
    }

    /** The guide's two pages, 300x200 and 200x300 points, each an image of its proportions. */
    static void assertGuidePages(PDFViewer viewer) throws Exception {
        ViewGroup pages = viewer.findViewById(R.id.pdf_pages);
        waitUntil(() -> pages.getChildCount() == 2);
        Bitmap first = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
        Bitmap second = ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap();
        // Integer math: a 300x200-point page drawn 600 wide must be 400 high; a 200x300 page drawn
        // 400 wide must be 600 high.
        assertEquals(first.getWidth() * 200 / 300, first.getHeight());
        assertEquals(second.getWidth() * 300 / 200, second.getHeight());
        // This toast reports a failed load, so its absence means both pages rendered.
        assertFalse("There was a problem loading the PDF".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFileThatIsNotAPdfIsAProblem() throws Exception {
        // A CSV given as a local file must be refused with the PDF failure toast.
        AppTestSupport.launch(new Intent(home, PDFViewer.class).putExtra("fileOrUrl", "file")
                .putExtra("path", Uri.fromFile(new File("stubs/server/media/training-log.csv")).toString()));
        assertEquals("There was a problem loading the PDF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachmentsOpenByTypeAndDownloadForOffline() throws Exception {
        pick(home.coachingSpinner, "Attachments");
        SpinnerAdapter list = home.attachmentsSpinner.getAdapter();
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = home.attachmentSpinnerItems.get(i).getTitle();
        }
        assertEquals(Arrays.asList("Getting Started Guide", "Welcome Video", "Training Log", "Nutrition Basics"), Arrays.asList(titles));

        pick(home.attachmentsSpinner, "Getting Started Guide");
        Intent pdf = shadowOf(home).getNextStartedActivity();
        assertEquals(PDFViewer.class.getName(), pdf.getComponent().getClassName());
        // Before downloading, the guide opens from its URL.
        assertEquals("url", pdf.getStringExtra("fileOrUrl"));
        PDFViewer viewer = (PDFViewer) AppTestSupport.launch(pdf);
        assertEquals("Getting Started Guide", viewer.getTitle().toString());
        assertGuidePages(viewer);
        File pdfFile = new File("stubs/server/media/guide.pdf");

        pick(home.attachmentsSpinner, "Welcome Video");
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        // The video goes out as ACTION_VIEW with type video/mp4 and the remote URL.
        assertEquals("http://custom-media.example/welcome.mp4", video.getDataString());

        pick(home.attachmentsSpinner, "Training Log");
        assertEquals("http://custom-media.example/training-log.csv", shadowOf(home).getNextStartedActivity().getDataString());

        pick(home.attachmentsSpinner, "Nutrition Basics");
        // A text attachment opens InstNut titled with its name.
        Activity text = next(home);
        assertTrue(text instanceof InstNut);
        assertEquals("Nutrition Basics", text.getTitle().toString());
        assertTrue(((TextView) text.findViewById(R.id.inst_nut_text)).getText().toString().contains("drink 2 litres"));

        // Downloading starts from the menu and must be confirmed in the dialog.
        shadowOf(home).clickMenuItem(R.id.download_attachments);
        ((android.app.AlertDialog) AppTestSupport.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Files go to PTDVideos in the app's external files folder; each length must match its
        // stub file.
        File folder = new File(home.getExternalFilesDir(null), "PTDVideos");
        waitUntil(() -> "Attachments downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(pdfFile.length(), new File(folder, "guide.pdf").length());
        assertEquals(new File("stubs/server/media/welcome.mp4").length(), new File(folder, "welcome.mp4").length());
        assertNull(shadowOf(home).getNextStartedActivity());

        pick(home.attachmentsSpinner, "Getting Started Guide");
        Intent offline = shadowOf(home).getNextStartedActivity();
        // After downloading, the same picks open device copies: the PDF as a file, the video by a
        // file URI.
        assertEquals("file", offline.getStringExtra("fileOrUrl"));
        assertGuidePages((PDFViewer) AppTestSupport.launch(offline));
        pick(home.attachmentsSpinner, "Welcome Video");
        assertEquals("file", shadowOf(home).getNextStartedActivity().getData().getScheme());

        // Offline, the next start lists them from the saved reply.
        AppTestSupport.setNetwork(false);
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four matches the online list, so no attachment is lost offline.
        assertEquals(4, later.attachmentSpinnerItems.size());
    }
}
