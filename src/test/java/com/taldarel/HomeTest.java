/*
 * Robolectric tests for what follows login: a trainer choosing whose training to open, the home
 * screen's spinners, buttons and stored files, switching client from the menu, a rejected token
 * sending the app back to login, the offline fallback to stored programs and clients, and logging
 * out. Each test starts with the server started and the network switched on in setUp. It then
 * steps through activities with next and home from AppTestSupport and reads the stored ids back
 * through PTDUser. The static helpers here read adapter rows, pick rows by label, wait for dialogs
 * and for the loaded client list, and are used by several of the tests.
 */
package com.taldarel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.taldarel.AppTestSupport.home;
import static com.taldarel.AppTestSupport.logInAs;
import static com.taldarel.AppTestSupport.next;
import static com.taldarel.AppTestSupport.texts;
import static com.taldarel.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the trainer's client choice, the home screen, switching client and logging out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        // Each test starts from a running server and an available network; the offline test
        // switches the network off itself later on.
        AppTestSupport.startServer();
        AppTestSupport.setNetwork(true);
    }

    /**
     * Renders each adapter row with toString, in adapter order, so tests can compare lists of
     * labels.
     */
    static List<String> items(AdapterView<?> view) {
        List<String> out = new ArrayList<>();
        Adapter adapter = view.getAdapter();
        // The null check is part of the loop condition, so a view whose adapter is not yet set
        // gives an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(adapter.getItem(i).toString());
        }
        return out;
    }

    /** The trainer's list on TrainerSelector, once loaded. */
    static ListView clientList(Activity selector) throws Exception {
        ListView list = selector.findViewById(R.id.selector_list_coaching);
        // The adapter appears only once the list has loaded, so waiting for it keeps later items()
        // calls from reading nothing.
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    static void pick(AdapterView<?> view, String name) {
        // When the label is absent, indexOf gives -1 and the assertion fails with the label as its
        // message; otherwise the row at that position is clicked, with the position also passed as
        // the id.
        int position = items(view).indexOf(name);
        assertTrue(name, position >= 0);
        view.performItemClick(null, position, position);
    }

    static AlertDialog dialogAfter(Dialog before) throws Exception {
        // Waits for a dialog newer than the one passed in, so a test that has already seen one
        // dialog can wait for the next; null accepts the first AlertDialog. The instanceof check
        // skips other Dialog types.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<Integer> ids(Activity activity) {
        PTDUser user = new PTDUser(activity);
        // Returns the stored session as [clientId, trainerId], the order every assertion in this
        // class uses, e.g. [32, 21] after trainer 21 opens client 32.
        return Arrays.asList(user.getClientId(), user.getTrainerId());
    }

    /** Picks from the home menu's client spinner. */
    static void switchTo(MainActivity home, String name) {
        // The client selector is opened from the menu first, and the spinner selection is then set
        // by label.
        shadowOf(home).clickMenuItem(R.id.menu_select_client);
        home.clientSpinner.setSelection(items(home.clientSpinner).indexOf(name));
    }

    @Test
    public void trainerOpensAClientFromTheSelectorThenSwitchesFromTheMenu() throws Exception {
        // Trainer 21 logs in and lands on TrainerSelector, whose list has the own-training entry
        // first and the clients after it.
        Activity selector = next(logInAs("tara@example.com", "trainer21"));
        assertTrue(selector instanceof TrainerSelector);
        ListView list = clientList(selector);
        assertEquals(Arrays.asList("My training", "Cleo Client", "Max Multi"), items(list));
        pick(list, "Max Multi");
        // Picking client 32 stores client 32 under trainer 21.
        MainActivity home = home(next(selector));
        assertEquals(Arrays.asList(32, 21), ids(home));

        switchTo(home, "Cleo Client");
        // Switching client starts a new MainActivity; the stored client becomes 31 while the
        // trainer stays 21.
        assertTrue(next(home) instanceof MainActivity);
        assertEquals(Arrays.asList(31, 21), ids(home));
    }

    @Test
    public void myTrainingIsOfferedOnlyWithTrainersOfOnesOwn() throws Exception {
        Activity hugo = next(logInAs("hugo@example.com", "trainer22"));
        // Trainer 22's list has no own-training entry, only the clients; resetAndReauth clears
        // that session before the next login.
        assertEquals(Arrays.asList("Max Multi", "Tara Trainer"), items(clientList(hugo)));
        new PTDUser(hugo).resetAndReauth();

        // one trainer of her own: straight on; home offers only what exists for her
        Activity selector = next(logInAs("tara@example.com", "trainer21"));
        pick(clientList(selector), "My training");
        MainActivity home = home(next(selector));
        // Trainer 21 has a single trainer of her own, so no dialog appears: her own id 21 becomes
        // the client and trainer 22 the trainer.
        assertEquals(Arrays.asList(21, 22), ids(home));
        // In this mode only one program is offered, and both the coaching and the schedule buttons
        // are hidden.
        assertEquals(Arrays.asList("Coach's Own Plan"), items(home.programSpinner));
        assertEquals(View.GONE, home.coachingButton.getVisibility());
        assertEquals(View.GONE, home.scheduleButton.getVisibility());
    }

    /** Two trainers of her own: she picks one, and after "Check for programs" the list still holds each once. */
    @Test
    public void trainerPicksHerTrainerAndTheListIsNotRepeatedAfterAFetch() throws Exception {
        Activity selector = next(logInAs("nina@example.com", "trainer23"));
        pick(clientList(selector), "My training");
        AlertDialog dialog = dialogAfter(null);
        // texts puts the dialog title first, so in the list view position 1 is the second trainer,
        // which stores trainer id 22.
        assertEquals(Arrays.asList("Select Trainer", "Tara Trainer", "Hugo Head"), texts(dialog));
        dialog.getListView().performItemClick(null, 1, 1);
        MainActivity home = home(next(selector));
        assertEquals(Arrays.asList(23, 22), ids(home));

        File channels = new File(home.getFilesDir(), "PTD_channels_data.txt");
        // The channels file is deleted first, so its reappearance after the menu's program check
        // shows that a new fetch ran; home(home) is called again on the same activity before
        // checking.
        assertTrue(channels.delete());
        shadowOf(home).clickMenuItem(R.id.check_progd);
        home(home);
        assertTrue("fetched again", channels.exists());
        switchTo(home, "My training");
        dialog = dialogAfter(dialog);
        // After the fetch the trainer dialog still lists the same two trainers once each; position
        // 0 is the first of them, id 21.
        assertEquals(Arrays.asList("Select Trainer", "Tara Trainer", "Hugo Head"), texts(dialog));
        dialog.getListView().performItemClick(null, 0, 0);
        assertTrue(next(home) instanceof MainActivity);
        assertEquals(21, new PTDUser(home).getTrainerId());
    }

    @Test
    public void homeShowsTheClientsContent() throws Exception {
        MainActivity home = home("cleo@example.com", "client31");
        // Client 31 has one trainer and goes straight to home, titled with the client's name.
        assertEquals("Cleo Client", home.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Strength Phase 1"), items(home.programSpinner));
        assertEquals(Arrays.asList("Food Diary", "Adherence Chart", "Attachments", "Progress Photos", "Results Tracking"),
                items(home.coachingSpinner));
        assertEquals(View.VISIBLE, home.scheduleButton.getVisibility());
        // Each of these files must be in the app's files directory once home has loaded.
        for (String file : new String[]{"PTD_Text_Attachments_31.txt", "PTD_Spreadsheet_Attachments_31.txt",
                "PTD_OverrideData_31.txt", "PTD_Schedule_31.txt", "PTD_food_diary_81.txt", "PTD_adherance_chart_83.txt",
                "PTD_progress_photo_sheet_85.txt", "PTD_channels_data.txt"}) {
            assertTrue(file, new File(home.getFilesDir(), file).exists());
        }
        // The home layout's background must be a plain ColorDrawable in this exact colour.
        ColorDrawable background = (ColorDrawable) home.findViewById(R.id.main_main).getBackground();
        assertEquals(Color.parseColor("#F4F6F8"), background.getColor());
    }

    @Test
    public void aFetchWithNoAttachmentsLeftDrawsNoList() throws Exception {
        MainActivity home = home("cleo@example.com", "client31");
        // Feeds a reply whose four attachment lists are all empty, then lays the screen out; the
        // test has no assertion and passes as long as neither step throws.
        home.updateAttachments("{\"attachments\": {\"pdf\": [], \"video\": [], \"text\": [], \"spreadsheet\": []}}");
        AppTestSupport.layOut(home);
    }

    @Test
    public void errorsReplyLogsOut() throws Exception {
        // Replacing the token of a logged-in session and then building a new MainActivity leads to
        // the Unauthorized Login toast waited for below.
        new PTDUser(home("cleo@example.com", "client31")).setToken("expired");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> "Unauthorized Login".equals(ShadowToast.getTextOfLatestToast()));
        // the login screen it started (the started list is the app's, and may hold other screens)
        Intent started;
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (!Authenticate.class.getName().equals(started.getComponent().getClassName()));
        Activity login = AppTestSupport.launch(started);
        assertNotNull(login.findViewById(R.id.emailField));
        // The launched login screen shows the form, and the stored user id is back to 0.
        assertEquals(0, new PTDUser(login).getUserId());
    }

    @Test
    public void offlineTheStoredProgramsAndClientsAreOffered() throws Exception {
        // Logs in online first, then rewrites the session as a trainer's and seeds what an earlier
        // session would have saved: program 41 recorded for client 31, clients 31 and 32
        // downloaded, and the program title and client name in shared preferences.
        MainActivity first = home("cleo@example.com", "client31");
        // as a trainer who had downloaded Cleo's program and opened Max before
        new PTDUser(first).setType("trainer");
        first.saveArray(new String[]{"41"}, "recordProgramsFor31", first);
        first.saveArray(new String[]{"31", "32"}, "downloadedClients", first);
        first.getSharedPreferences("com.taldarel", 0).edit().putString("p41title", "Strength Phase 1")
                .putString("username32", "Max Multi").commit();
        AppTestSupport.setNetwork(false);
        // With the network off, a new login screen resumes the stored session; withoutServer runs
        // the first lambda, and the second is the condition that the connection toast has been
        // shown.
        Activity selector = AppTestSupport.withoutServer(() -> next(Robolectric.buildActivity(Authenticate.class).setup().get()),
                () -> "There was a problem with your internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // The screen after login is cast straight to MainActivity, so in the offline case home
        // follows directly.
        MainActivity home = (MainActivity) next(selector);
        assertEquals(Arrays.asList("Strength Phase 1"), items(home.programSpinner));
        assertEquals(Arrays.asList("Cleo Client", "Max Multi"), items(home.clientSpinner));
        assertEquals("Only programs you have downloaded to your device are available offline", ShadowToast.getTextOfLatestToast());

        switchTo(home, "Max Multi");
        // Opening client 32 stores trainer id 31, the account's own id, just as trainer 21 was
        // stored when she opened a client online.
        assertEquals(Arrays.asList(32, 31), ids(home));
        // her own entry needs a trainer of her own, which offline is not known
        switchTo(home, "Cleo Client");
        assertEquals("There was a problem with your internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutReturnsToTheLoginForm() throws Exception {
        MainActivity home = home("cleo@example.com", "client31");
        shadowOf(home).clickMenuItem(R.id.action_logout);
        Activity login = next(home);
        assertNotNull(login.findViewById(R.id.emailField));
        PTDUser user = new PTDUser(login);
        // Logging out resets the user and client ids to 0 and the token to "none".
        assertEquals(Arrays.asList(0, 0, "none"), Arrays.asList(user.getUserId(), user.getClientId(), user.getToken()));
    }
}
