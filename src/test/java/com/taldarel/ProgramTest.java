/*
 * Drives the program-phase screens under Robolectric against the server started in setUp. It
 * checks the rendered rows, choosing a workout from the toolbar, notes, recording results online
 * and offline, history, the exercise screen, downloading for offline use, attachments, the timer
 * and load failures. The helpers chain together: openPhase logs in and hands the home screen to
 * pickProgram, which selects the first program and passes the started ShowProgram to loaded. row
 * then finds one exercise by its numLet, and text flattens any view into one "|"-joined string for
 * assertions. Some tests switch the network off, so setUp turns it back on before each test.
 */
package com.taldarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.taldarel.AppTestSupport.launch;
import static com.taldarel.AppTestSupport.next;
import static com.taldarel.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program phase: ShowProgram, its rows, ShowExercise and what they open. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

    /**
     * Built once when the class loads, in LocalDate's ISO year-month-day form, to match the date
     * the app shows beside a record saved during the test.
     */
    private static final String TODAY = LocalDate.now().toString();

    @Before
    public void setUp() {
        // Runs before every test; the network flag is reset because earlier tests switch it off.
        AppTestSupport.startServer();
        AppTestSupport.setNetwork(true);
    }

    private static ShowProgram openPhase() throws Exception {
        // Logs in with these credentials and opens that account's first program.
        return pickProgram(AppTestSupport.home("cleo@example.com", "client31"));
    }

    private static ShowProgram pickProgram(MainActivity home) throws Exception {
        Spinner programs = home.findViewById(R.id.prog_spinner);
        // The spinner's adapter is filled later, so the selection waits until it has at least one
        // entry.
        waitUntil(() -> programs.getAdapter() != null && programs.getAdapter().getCount() > 0);
        // Selecting the entry starts ShowProgram, which next(home) returns.
        programs.setSelection(0);
        return loaded((ShowProgram) next(home));
    }

    private static ShowProgram loaded(ShowProgram phase) throws Exception {
        // Requires both rows in progHolder and the progress rotator no longer visible before a
        // test reads the screen.
        waitUntil(() -> phase.progHolder.getChildCount() > 0 && phase.progressRotator.getVisibility() != View.VISIBLE);
        return phase;
    }

    private static ExerciseView row(ShowProgram phase, String numLet) {
        // progHolder also holds non-exercise children such as section headers, so only
        // ExerciseView children are matched on numLet (for example "A1").
        for (int i = 0; i < phase.progHolder.getChildCount(); i++) {
            View v = phase.progHolder.getChildAt(i);
            if (v instanceof ExerciseView && ((ExerciseView) v).numLet.equals(numLet)) {
                return (ExerciseView) v;
            }
        }
        // A missing row fails the test with its label instead of returning null.
        throw new AssertionError("no row " + numLet);
    }

    private static String text(View view) {
        // Joining with "|" keeps the order of texts, so one startsWith or contains can check a
        // sequence such as "A|Main lift|Rounds: 1".
        return String.join("|", AppTestSupport.texts(view));
    }

    /** The row's texts with its results panel open. */
    private static String results(ExerciseView row) {
        // The results button is clicked only while the panel is closed, so calling this twice
        // leaves the panel open.
        if (!row.getIsOpen()) {
            row.findViewById(R.id.ev_results_button).performClick();
        }
        return text(row);
    }

    private static void record(ExerciseView row, String value, String note) {
        // Opens the results panel first so its inputs are laid out; only the first record input is
        // filled.
        results(row);
        row.recordInputs.get(0).valueInput.setText(value);
        ((EditText) row.findViewById(R.id.ev_note_input)).setText(note);
        row.findViewById(R.id.ev_save).performClick();
    }

    private static void pickFromToolbar(ShowProgram phase, int eventId, int workout) {
        // Opens the workout chooser from the toolbar menu before picking a spinner entry.
        phase.progToolBar.getMenu().performIdentifierAction(R.id.choose_workout_number, 0);
        for (int i = 0; i < phase.progSpinnerItems.size(); i++) {
            ShowProgram.ProgSpinnerItem item = phase.progSpinnerItems.get(i);
            // With eventId above zero only the event is matched; with eventId 0 the entry must
            // also have no event and the given workout number. For example, (51, 1) picks event 51
            // and (0, 2) picks plain workout 2. There is no break, so the last match stays
            // selected.
            if (item.getEventId() == eventId && (eventId > 0 || item.getProgNum() == workout)) {
                ((Spinner) phase.findViewById(R.id.prog_spinner)).setSelection(i);
            }
        }
    }

    private static String startedClass(Activity from) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static File videos(Activity a) {
        // The folder under the app's external files directory where downloaded media is checked.
        return new File(a.getExternalFilesDir(null), "PTDVideos");
    }

    private static byte[] media(String name) throws Exception {
        // Reads the server's copy of a media file so the downloaded bytes can be compared with it.
        return Files.readAllBytes(new File("stubs/server/media", name).toPath());
    }

    @Test
    public void viewPhaseWithSectionsOverridesAndNotes() throws Exception {
        ShowProgram phase = openPhase();
        String screen = text(phase.progHolder);
        // The first section must come first, and the set line uses three spaces between fields.
        assertTrue(screen, screen.startsWith("A|Main lift|Rounds: 1|Heavy sets|A1|Back Squat|Sets: 4   Reps: 6   Tempo: 3010   Rest: 2m   Intensity: 75%"));
        assertTrue(screen, screen.contains("B|Finisher|Rounds: 3|B1|Plank|Sets: 3   Rest: 30s   Time: 45s"));
        assertEquals("Lower Body", phase.progToolBar.getTitle().toString());
        // Thumbnails arrive after the rows, so the test waits for both images.
        waitUntil(() -> ((ImageView) row(phase, "A1").findViewById(R.id.ev_thumb)).getDrawable() != null
                && ((ImageView) row(phase, "A2").findViewById(R.id.ev_thumb)).getDrawable() != null);

        // Choosing event 51 applies its overrides: 4 sets of 6 at 2m and 75% become 5 of 5 at 3m
        // and 80%, and the title gains a " - 18:00 - " time before the workout name.
        pickFromToolbar(phase, 51, 1);
        assertTrue(phase.progToolBar.getTitle().toString().endsWith(" - 18:00 - Lower Body"));
        assertTrue(text(row(phase, "A1")).contains("Sets: 5   Reps: 5   Tempo: 3010   Rest: 3m   Intensity: 80%"));

        // The note screen takes the workout title as its own title.
        phase.progToolBar.getMenu().performIdentifierAction(R.id.view_note, 0);
        Activity note = next(phase);
        assertEquals("Lower Body|Keep your back neutral on every squat.", note.getTitle() + "|" + text(note.findViewById(R.id.inst_nut_text)).trim());
        shadowOf(phase).clickMenuItem(R.id.menu_instructions);
        Activity instructions = next(phase);
        assertEquals("Instructions", instructions.getTitle().toString());
        assertTrue(text(instructions.findViewById(R.id.inst_nut_text)).contains("Warm up for 10 minutes"));

        // Switching to plain workout 2 drops the event prefix from the title and hides the note
        // menu item.
        pickFromToolbar(phase, 0, 2);
        assertEquals("Upper Body", phase.progToolBar.getTitle().toString());
        assertTrue(text(phase.progHolder).contains("A1|Push Up|Sets: 3   Reps: 12"));
        assertFalse(phase.progToolBar.getMenu().findItem(R.id.view_note).isVisible());
    }

    @Test
    public void blankWorkoutTitleFallsBackToItsNumber() throws Exception {
        Activity login = AppTestSupport.logInAs("max@example.com", "client32");
        // Login shows a list dialog; the second entry is clicked.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        ShowProgram phase = pickProgram(AppTestSupport.home(login));
        // A blank workout title shows as "Workout 1" in the toolbar and in the spinner.
        assertEquals("Workout 1", phase.progToolBar.getTitle().toString());
        assertEquals("Workout 1", phase.progSpinnerItems.get(0).getText());
        assertTrue(phase.progSpinnerItems.get(1).getText().endsWith(" - 07:00 - Workout 1"));
        // On a device a parsed blank title is a String of its own; this JVM hands back the "" constant.
        ReflectionHelpers.setField(((java.util.List<?>) phase.workouts).get(0), "title", new String(""));
        // Rebuilds the title after the field was replaced with a distinct empty String, so the
        // fallback is checked for a value that is not the interned "" constant.
        phase.setWorkoutTitleBar();
        assertEquals("Workout 1", phase.progToolBar.getTitle().toString());
        // The event title uses the same fallback after its time.
        assertTrue(phase.progTitleForEvent(72).endsWith(" - 07:00 - Workout 1"));
    }

    @Test
    public void recordOnlineIsKeptAndComesBackAsLastRecord() throws Exception {
        ShowProgram phase = openPhase();
        record(row(phase, "A1"), "81.25", "Online note 4101");
        // The rotator reaching GONE marks the save as finished; an empty recordsToServer queue
        // shows nothing was held back for later.
        waitUntil(() -> phase.progressRotator.getVisibility() == View.GONE);
        assertEquals(0, new FileHelper(phase).loadArray("recordsToServer").length);

        // A fresh ShowProgram fetches again, so the last value and note must come from the server.
        ShowProgram again = loaded((ShowProgram) launch(new Intent(phase, ShowProgram.class)));
        waitUntil(() -> results(row(again, "A1")).contains("Set 1 kg (last: 81.25, " + TODAY + ")"));
        assertTrue(results(row(again, "A1")).contains("Last note (" + TODAY + "): Online note 4101"));
    }

    @Test
    public void recordOfflineIsQueuedAndSentOnceOnline() throws Exception {
        ShowProgram phase = openPhase();
        // With the network off, both saves go to the recordsToServer queue.
        AppTestSupport.setNetwork(false);
        record(row(phase, "A2"), "16", "Offline note 4102");
        record(row(phase, "A2"), "17", "Offline note 4102");
        FileHelper files = new FileHelper(phase);
        // saving the same set (and the note) again on the same day replaces the queued one
        assertEquals(2, files.loadArray("recordsToServer").length);
        // The pending list shows the later value, 17.
        String waiting = text(row(phase, "A2").findViewById(R.id.ev_save_laters));
        assertTrue(waiting, waiting.contains("Reps: 17") && waiting.contains("note: Offline note 4102"));

        AppTestSupport.setNetwork(true);
        // The check is called directly once the network is back; the queue file draining to empty
        // shows the records were sent.
        row(phase, "A2").checkForSaveLaters();
        waitUntil(() -> files.loadArray("recordsToServer").length == 0);
        assertEquals(View.GONE, row(phase, "A2").findViewById(R.id.ev_save_laters).getVisibility());
        ShowProgram again = loaded((ShowProgram) launch(new Intent(phase, ShowProgram.class)));
        // After the queue is sent, the server reports 17 as the last value with today's date.
        waitUntil(() -> results(row(again, "A2")).contains("Reps (last: 17, " + TODAY + ")"));
        assertTrue(results(row(again, "A2")).contains("): Offline note 4102"));
    }

    @Test
    public void historyListsTheExercisesSavedRecordsNewestFirst() throws Exception {
        ShowProgram phase = openPhase();
        // The history button sits in the results panel, so the panel is opened first.
        results(row(phase, "A1"));
        row(phase, "A1").findViewById(R.id.ev_history).performClick();
        Activity history = next(phase);
        ListView list = history.findViewById(R.id.results_list);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("Back Squat", history.getTitle().toString());
        String lines = text(list);
        // The server's records are 7 and 3 days old; the newer line must be present and come
        // before the older one.
        String older = LocalDate.now().minusDays(7) + "   Set 1 kg: 60", newer = LocalDate.now().minusDays(3) + "   Set 1 kg: 62.5";
        assertTrue(lines, lines.indexOf(newer) >= 0 && lines.indexOf(newer) < lines.indexOf(older));
    }

    @Test
    public void exerciseScreenShowsNoteRecordsStreamAndMenu() throws Exception {
        ShowProgram phase = openPhase();
        // Clicking a row's header opens ShowExercise for that exercise.
        row(phase, "A1").findViewById(R.id.ev_header).performClick();
        ShowExercise exercise = (ShowExercise) next(phase);
        assertEquals("Back Squat|Break parallel.", exercise.getTitle() + "|" + text(exercise.findViewById(R.id.noteView)).trim());
        // The exercise screen hosts its own ExerciseView as the first child of scrollInside, with
        // the same results panel.
        ExerciseView view = (ExerciseView) exercise.scrollInside.getChildAt(0);
        assertTrue(results(view).contains("Set 2 kg (last: 60, " + LocalDate.now().minusDays(7) + ")"));
        // Online, the video plays from its URL instead of a local path.
        assertEquals("http://exvideos.fitapp.example/vd101mlow.mp4",
                shadowOf((VideoView) exercise.findViewById(R.id.videoView)).getVideoURIString());
        shadowOf(exercise).clickMenuItem(R.id.back_to_program);
        assertEquals(ShowProgram.class.getName(), startedClass(exercise));
        // Each menu item starts its own activity, read in turn from the started-activity queue.
        shadowOf(exercise).clickMenuItem(R.id.action_home);
        assertEquals(MainActivity.class.getName(), startedClass(exercise));
    }

    private static void startDownload(ShowProgram phase) {
        // The download asks for confirmation first; the positive button starts it.
        shadowOf(phase).clickMenuItem(R.id.menu_download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void download(ShowProgram phase, File last) throws Exception {
        startDownload(phase);
        // Finishes only when the given last file exists and the completion toast has been shown.
        waitUntil(() -> last.exists() && "Program phase downloaded".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadedPhaseWorksOfflineAndUpdates() throws Exception {
        ShowProgram phase = openPhase();
        // a reply cut short is not a download: nothing more is fetched or recorded
        com.taldarel.server.AppServer.cutNextReply(false);
        // The progress dialog closing is the signal that the cut-short attempt has ended.
        startDownload(phase);
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        // A cut-short reply leaves dataDownloadedOk at 0 and records no program for account 31.
        assertEquals(0, phase.dataDownloadedOk);
        assertEquals(0, new FileHelper(phase).loadArray("recordProgramsFor31").length);

        // guide.pdf is the file download waits for before it returns.
        File guide = new File(videos(phase), "guide.pdf");
        download(phase, guide);
        assertTrue(Arrays.asList(videos(phase).list()).containsAll(Arrays.asList("vd101mlow.mp4", "vd101m_thumb.png",
                "cvd201.mp4", "cvd201_thumb_00001.png", "pushup.mp4", "welcome.mp4")));
        // The PDF must match the server's bytes exactly.
        assertTrue(Arrays.equals(media("guide.pdf"), Files.readAllBytes(guide.toPath())));
        // Program 41 becomes the first entry recorded as downloaded for this account.
        assertEquals("41", new FileHelper(phase).loadArray("recordProgramsFor31")[0]);

        AppTestSupport.setNetwork(false);
        // A new home screen opened offline must load the phase, its thumbnails and videos from the
        // stored copy.
        ShowProgram offline = pickProgram(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(text(offline.progHolder).contains("A1|Back Squat"));
        assertNotNull(((ImageView) row(offline, "A1").findViewById(R.id.ev_thumb)).getDrawable());
        // Once the phase is downloaded, the download menu item reads "Update phase".
        assertEquals("Update phase", shadowOf(offline).getOptionsMenu().findItem(R.id.menu_download).getTitle().toString());
        row(offline, "A1").findViewById(R.id.ev_header).performClick();
        ShowExercise exercise = (ShowExercise) next(offline);
        // Offline, the video plays from the file in the media folder.
        assertEquals(new File(videos(phase), "vd101mlow.mp4").getPath(),
                shadowOf((VideoView) exercise.findViewById(R.id.videoView)).getVideoPath());

        AppTestSupport.setNetwork(true);
        // Deleting the guide and clearing toasts means download's wait can only pass once the
        // update fetches again.
        guide.delete();
        ShadowToast.reset();
        download(offline, guide);
    }

    @Test
    public void phaseAttachmentsOpenPdfVideoAndText() throws Exception {
        ShowProgram phase = openPhase();
        shadowOf(phase).clickMenuItem(R.id.menu_attachments);
        Spinner attachments = phase.findViewById(R.id.attachments_spinner);
        attachments.setSelection(0);
        // The PDF is opened through a web viewer URL that wraps the file's address.
        assertEquals("http://docs.google.com/viewer?url=http://custom-media.example/guide.pdf",
                shadowOf(phase).getNextStartedActivity().getDataString());
        attachments.setSelection(1);
        Intent video = shadowOf(phase).getNextStartedActivity();
        // The video opens with its URL and the video/mp4 type.
        assertEquals("http://custom-media.example/welcome.mp4 video/mp4", video.getDataString() + " " + video.getType());
        attachments.setSelection(2);
        Activity text = next(phase);
        assertEquals("Phase Notes", text.getTitle().toString());
        // The text attachment is shown as HTML-rendered text, so the expected value passes the
        // file's UTF-8 text through Html.fromHtml.
        assertEquals(android.text.Html.fromHtml(new String(media("nutrition.txt"), "UTF-8")).toString(),
                ((TextView) text.findViewById(R.id.inst_nut_text)).getText().toString());

        // a refresh with no attachments left
        phase.updateUI(new JSONObject(stored(phase)).put("attachments", new JSONObject("{\"pdf\": [], \"video\": [], \"text\": []}")).toString());
        // The test only requires that laying out the refreshed screen completes.
        AppTestSupport.layOut(phase);
    }

    /** Opens the timer with the fab, runs it past a second, pauses, resets and closes it. */
    private static void runTimer(Activity screen) throws Exception {
        View timer = screen.findViewById(R.id.timerView);
        TextView time = timer.findViewById(R.id.time);
        Menu buttons = ((android.support.v7.widget.Toolbar) timer.findViewById(R.id.timerToolbar)).getMenu();
        screen.findViewById(R.id.fabTimer).performClick();
        assertEquals(View.VISIBLE, timer.getVisibility());
        buttons.performIdentifierAction(R.id.play_pause_button, 0);
        // Sleeping moves the real clock and idling runs the main looper's posted work; after about
        // 1.1 seconds the display reads 00:00:01.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("00:00:01", time.getText().toString());
        // A second press pauses, so another second of both clocks leaves the time unchanged.
        buttons.performIdentifierAction(R.id.play_pause_button, 0);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("00:00:01", time.getText().toString());
        buttons.performIdentifierAction(R.id.resetTimerButton, 0);
        assertEquals("00:00:00", time.getText().toString());
        // The fab toggles the timer, so a second click hides it.
        screen.findViewById(R.id.fabTimer).performClick();
        assertEquals(View.GONE, timer.getVisibility());
    }

    @Test
    public void timerRunsPausesAndResetsOnBothScreens() throws Exception {
        ShowProgram phase = openPhase();
        // Runs the same timer checks on the phase and then on the exercise screen opened from row
        // B1.
        runTimer(phase);
        row(phase, "B1").findViewById(R.id.ev_header).performClick();
        runTimer(next(phase));
    }

    private static String stored(ShowProgram phase) {
        // The stored JSON of program 41, read to check that a failed load leaves it untouched.
        return new FileHelper(phase).readFromFile("PTD_program_41.txt");
    }

    @Test
    public void lostConnectionOffersRetryThatLoadsThePhaseAndAnErrorsReplyKeepsTheStoredOne() throws Exception {
        ShowProgram phase = openPhase();
        // The launch runs while the server is unavailable, until the connection-problem toast
        // appears.
        ShowProgram again = AppTestSupport.withoutServer(() -> (ShowProgram) launch(new Intent(phase, ShowProgram.class)),
                () -> "There was a problem with your internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // On failure, the last child of progHolder is a retry TextView.
        TextView retry = (TextView) again.progHolder.getChildAt(again.progHolder.getChildCount() - 1);
        assertEquals("Connection problem. Tap to retry", retry.getText().toString());
        retry.performClick();
        // Tapping retry with the server back loads the phase, and dataRetrievedOk becomes 1.
        waitUntil(() -> again.dataRetrievedOk == 1);
        assertTrue(text(again.progHolder).startsWith("A|Main lift"));

        String good = stored(again);
        // The "expired" token makes the next load fail with a loading-problem toast; the stored
        // copy must stay byte-for-byte the same.
        new PTDUser(again).setToken("expired");
        launch(new Intent(again, ShowProgram.class));
        waitUntil(() -> "There was a problem loading the program".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(good, stored(again));
    }
}
