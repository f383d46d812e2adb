/*
 * Robolectric tests of the login screen: a client with one trainer going straight to home, a
 * client with two trainers choosing one from a dialog, a wrong password staying on the form with a
 * toast, an unreachable server or a cut-off reply giving the connection toast, and a stored
 * session skipping the form. Each test starts with the server running and the network on, logs in
 * through AppTestSupport.logInAs and follows the started activities with next. Results are read
 * back from PTDUser, shared preferences, the FirebaseApp named "loaded", and direct posts to the
 * server.
 */
package com.taldarel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.taldarel.AppTestSupport.logInAs;
import static com.taldarel.AppTestSupport.next;
import static com.taldarel.AppTestSupport.post;
import static com.taldarel.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: logging in and resuming a stored session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        AppTestSupport.startServer();
        AppTestSupport.setNetwork(true);
    }

    @Test
    public void clientWithOneTrainerLandsOnHome() throws Exception {
        Activity home = next(logInAs("cleo@example.com", "client31"));
        assertTrue(home instanceof MainActivity);
        PTDUser user = new PTDUser(home);
        // Client 31 is stored as both user and client, with its only trainer 21 as trainer.
        assertEquals(Arrays.asList(31, 31, 21), Arrays.asList(user.getUserId(), user.getClientId(), user.getTrainerId()));
        SharedPreferences prefs = home.getSharedPreferences("com.taldarel", 0);
        // The login reply also saves the primary colour and sets up a FirebaseApp named "loaded"
        // with the messenger database URL.
        assertEquals("#1E5AA8", prefs.getString("color_primary", ""));
        assertEquals("https://messenger-db.example", FirebaseApp.getInstance("loaded").getOptions().getDatabaseUrl());
        // the server kept the device's GCM id: it names it when Tara notifies Cleo's channel
        String regid = prefs.getString(Authenticate.PROPERTY_REG_ID, "");
        // A separate auth post gets the trainer's own token, which the notification request needs.
        String tara = new JSONObject(post(home, "rtype", "auth", "email", "tara@example.com", "password", "trainer21")).getString("token");
        String reply = post(home, "rtype", "sendMessageNotification", "uid", "21", "token", tara,
                "sender_id", "21", "channel_id", "c31t21", "message", "login test");
        // An empty id would be contained in any reply, so it must be non-empty before the match
        // counts.
        assertTrue(reply, !regid.isEmpty() && reply.contains(regid));
    }

    @Test
    public void clientWithSeveralTrainersChoosesOne() throws Exception {
        Activity login = logInAs("max@example.com", "client32");
        // Client 32 has two trainers, so a selection dialog appears instead of a new screen.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Select Current Trainer", "Tara Trainer", "Hugo Head"), AppTestSupport.texts(dialog));
        // The title comes first in texts, so list position 1 is the second trainer, stored as
        // trainer 22.
        dialog.getListView().performItemClick(null, 1, 1);
        Activity home = next(login);
        assertTrue(home instanceof MainActivity);
        assertEquals(32, new PTDUser(home).getClientId());
        assertEquals(22, new PTDUser(home).getTrainerId());
    }

    @Test
    public void wrongPasswordIsToldAndStays() throws Exception {
        Activity login = logInAs("cleo@example.com", "client30");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry, there is no user for that email and password. Please check your details and try again.",
                ShadowToast.getTextOfLatestToast());
        // A wrong password shows the no-user toast and starts no activity, so the form stays.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noServerOrAReplyCutShortGivesTheInternetToast() throws Exception {
        // First the whole login runs without a server until the connection toast appears.
        AppTestSupport.withoutServer(() -> logInAs("cleo@example.com", "client31"),
                () -> "There was a problem with your internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // The toast record is reset so the second half cannot pass on the first toast.
        ShadowToast.reset();
        // The server cuts off its next reply; a partial reply must also give the connection toast
        // and start nothing.
        com.taldarel.server.AppServer.cutNextReply(true);
        Activity login = logInAs("cleo@example.com", "client31");
        waitUntil(() -> "There was a problem with your internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedSessionSkipsTheForm() throws Exception {
        next(logInAs("cleo@example.com", "client31"));
        Activity again = Robolectric.buildActivity(Authenticate.class).setup().get();
        // After one login, a new login screen finds the stored session and never shows the form,
        // so emailField is absent.
        assertNull(again.findViewById(R.id.emailField));
        Activity selector = next(again);
        // A resumed session goes through TrainerSelector before home, even for a client account
        // that went straight to home at login.
        assertTrue(selector instanceof TrainerSelector);
        assertTrue(next(selector) instanceof MainActivity);
    }
}
