/*
 * Robolectric tests of the in-app messenger and of saved messages, reached from home as client 31
 * with trainer 21: channel choice, sending and receiving text, read ticks and the typing
 * indicator, photo and video attachments with their upload and local cache, the unread badge on
 * home and the launcher, and messages saved from GCM pushes. logIn signs in before each test, and
 * tests that need the messenger call open, which destroys any earlier instance and waits until the
 * fragment listens on a channel. The trainer's side is played by writing straight to the database
 * and storage of the FirebaseApp named "loaded", and the channels node is cleared after each test.
 * Camera results are real files made by running ffmpeg, while the AnyVideo shadow fixes the
 * metadata and frames seen by the video code.
 */
package com.taldarel;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taldarel.roomSql.ImMediaUrls;
import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.server.AppServer;
import com.taldarel.support.FileHelper;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.taldarel.support.instantMessenger.FirebasePhotoMessage;
import com.taldarel.support.instantMessenger.FirebaseTextMessage;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImIncomingMessageViewHolder;
import com.taldarel.support.instantMessenger.ImMessage;
import com.taldarel.support.instantMessenger.ImOutgoingMessageViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.taldarel.AppTestSupport.next;
import static com.taldarel.AppTestSupport.texts;
import static com.taldarel.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messenger, its unread badge and the stored messages, reached from the home screen as cleo (31, trainer 21). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessengerTest.AnyVideo.class)
public class MessengerTest {

    /**
     * The ffmpeg input used for captured videos, passed as the second argument of capture.
     */
    static final String VIDEO = "testsrc=duration=1:size=160x120:rate=10 -pix_fmt yuv420p";

    MainActivity home;
    /**
     * Kept so that the next open, or closeMessenger after the test, can pause, stop and destroy
     * the messenger currently shown.
     */
    ActivityController<InstantMessengerMain> controller;
    InstantMessengerMain im;
    ImMessenger chat;

    @Before
    public void logIn() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.setNetwork(true);
        // Camera and storage start out granted; the permission test denies the camera itself.
        app().grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // FileProvider keeps the first test's folders for good; each test has its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // AnyVideo.duration is static, so it is reset to 1000 ms before each test in case the
        // previous one raised it.
        AnyVideo.duration = "1000";
        home = AppTestSupport.home("cleo@example.com", "client31");
    }

    @After
    public void closeMessenger() {
        if (controller != null) {
            // The messenger is shut down first, then the channels node is wiped so one test's
            // messages do not reach the next.
            controller.pause().stop().destroy();
        }
        db().child("channels").setValue(null);
    }

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The shared messenger database, as the trainer's device writes to it. */
    static DatabaseReference db() {
        // The FirebaseApp named "loaded" is the one login configured, so writes here go to the
        // database the app listens to.
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance("loaded")).getReference();
    }

    /** A message of Cleo's trainer channel, or one of its fields. */
    static DatabaseReference message(String key, String field) {
        // field is appended as given, so it must start with a slash, e.g. "/seenBy/31"; an empty
        // field refers to the whole message.
        return db().child("channels/c31t21/messages/" + key + field);
    }

    static Object value(DatabaseReference ref) throws Exception {
        // One-element arrays let the anonymous listener write into locals of this method.
        Object[] out = {null};
        boolean[] done = {false};
        ValueEventListener l = new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); done[0] = true; }
            public void onCancelled(DatabaseError e) { }
        };
        // Reads once by attaching a listener, waiting for its first onDataChange and detaching it
        // again; a node that does not exist gives null. onCancelled does nothing, so a cancelled
        // read would leave waitUntil waiting.
        ref.addValueEventListener(l);
        waitUntil(() -> done[0]);
        ref.removeEventListener(l);
        return out[0];
    }

    Intent messenger() {
        return new Intent(home, InstantMessengerMain.class);
    }

    void open(Intent intent) throws Exception {
        // Any messenger already open is destroyed before the new one is built, so only one
        // instance is live at a time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(InstantMessengerMain.class, intent).setup();
        ready();
    }

    void ready() throws Exception {
        im = controller.get();
        // The fragment counts as ready only when its current channel has a message listener
        // attached, so later writes from the test happen while the channel is being listened to.
        waitUntil(() -> im.messengerFragment != null && im.messengerFragment.currentChannel != null
                && im.messengerFragment.currentChannel.firebaseMessageEventListener != null);
        chat = im.messengerFragment;
    }

    RecyclerView.ViewHolder newest() {
        // Adapter position 0 is treated as the newest message; send and the receive checks wait on
        // it.
        return chat.mainMessageView.findViewHolderForAdapterPosition(0);
    }

    void send(String text) throws Exception {
        chat.inputBar.getInputEditText().setText(text);
        chat.inputBar.findViewById(com.stfalcon.chatkit.R.id.messageSendButton).performClick();
        // A send is complete for the test once the row at position 0 is an outgoing holder showing
        // the text.
        waitUntil(() -> newest() instanceof ImOutgoingMessageViewHolder && texts(newest().itemView).contains(text));
    }

    String trainerSays(String channel, String text) {
        // push() creates a new key under the channel's messages; the message carries the current
        // time in seconds and sender id 21.
        DatabaseReference ref = db().child("channels/" + channel + "/messages").push();
        ref.setValue(new FirebaseTextMessage(text, Long.toString(System.currentTimeMillis() / 1000), "21", "Tara Trainer"));
        // The key is returned so tests can read or update that message later.
        return ref.getKey();
    }

    void attach() {
        chat.inputBar.findViewById(com.stfalcon.chatkit.R.id.attachmentButton).performClick();
    }

    File capture(String item, String ffmpegInput) throws Exception {
        return capture(item, ffmpegInput, false);
    }

    /**
     * Chooses the item from the attachment dialog and hands the camera's file (made by ffmpeg) back
     * as its result would; rebuilt: the screen is rebuilt while the camera is open, as on low memory.
     */
    File capture(String item, String ffmpegInput, boolean rebuilt) throws Exception {
        attach();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is chosen by the index of its label in the dialog's items.
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
        Intent camera = shadowOf(im).getNextStartedActivityForResult().intent;
        // The camera intent's EXTRA_OUTPUT URI names the file; only its last path segment is used,
        // and it is resolved in external storage.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment());
        // The command is split on single spaces, so VIDEO turns into several arguments; ffmpeg
        // must exit with 0.
        String[] cmd = ("ffmpeg -y -loglevel error -f lavfi -i " + ffmpegInput + " " + file.getPath()).split(" ");
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        if (rebuilt) {
            // recreate rebuilds the activity while the result is still pending; ready() then
            // rebinds im and chat to the new instances before the result is delivered.
            controller.recreate();
            ready();
        }
        // The result carries no data intent, so only the file written above stands for the
        // capture.
        shadowOf(im).receiveResult(camera, Activity.RESULT_OK, null);
        return file;
    }

    ImMediaUrls cached(String url) {
        List<ImMediaUrls> rows = PTDDatabase.getDatabase(im).ImMediaUrlsModel().getImMediaUrls(url);
        // The Room row cached for a storage URL, or null if that media has not been cached.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    public void opensOnTrainerChannelOrTheNamedOneAndPicksAnother() throws Exception {
        home.findViewById(R.id.messenger_button_holder).performClick();
        // Home's messenger button starts the messenger; with no channelId extra it opens channel
        // c31t21.
        open(shadowOf(home).getNextStartedActivity());
        assertEquals("c31t21", chat.currentChannel.id);
        assertTrue(texts(im.tabLayout).contains("Tara Trainer"));

        // Page 1 lists the channels; clicking the second row switches the chat to g21 and brings
        // the pager back to page 0.
        im.viewPager.setCurrentItem(1);
        ListView channels = im.channelsFragment.getListView();
        waitUntil(() -> channels.getChildCount() == 2);
        channels.performItemClick(channels.getChildAt(1), 1, 1);
        waitUntil(() -> texts(im.tabLayout).contains("Team Tara"));
        assertEquals(0, im.viewPager.getCurrentItem());
        assertEquals("g21", chat.currentChannel.id);

        // the old channel is no longer listened to; the group's incoming messages carry their sender's name
        trainerSays("c31t21", "not here");
        trainerSays("g21", "Hello team");
        // Only the g21 message can reach the chat, so the newest incoming row must be that one,
        // showing both the sender and the text.
        waitUntil(() -> newest() instanceof ImIncomingMessageViewHolder);
        List<String> shown = texts(newest().itemView);
        assertTrue(shown.toString(), shown.contains("Tara Trainer") && shown.contains("Hello team"));
        assertFalse(texts(chat.mainMessageView).contains("not here"));

        // a channel named by the intent, else (unknown) the trainer's
        open(messenger().putExtra("channelId", "g21"));
        assertEquals("g21", chat.currentChannel.id);
        // An id that is not one of the account's channels falls back to c31t21.
        open(messenger().putExtra("channelId", "c99t99"));
        assertEquals("c31t21", chat.currentChannel.id);
    }

    @Test
    public void sendsText() throws Exception {
        open(messenger());
        send("See you at six");
        // The server records notification requests; one must carry the sent text, channel c31t21
        // and sender 31.
        waitUntil(() -> AppServer.notifications().stream().anyMatch(n -> "See you at six".equals(n.get("message"))
                && "c31t21".equals(n.get("channel_id")) && "31".equals(n.get("sender_id"))));
    }

    @Test
    public void receivesMarksSeenOnTheMessengerPageShowsTickAndTyping() throws Exception {
        open(messenger());
        // Switching to the channels page first means the message arrives while the chat is out of
        // view.
        im.viewPager.setCurrentItem(1);
        String key = trainerSays("c31t21", "How did the squats go?");
        waitUntil(() -> chat.currentChannel.messagesMap.containsKey(key));
        // seen only once back on the messenger page
        assertNull(value(message(key, "/seenBy")));
        im.viewPager.setCurrentItem(0);
        waitUntil(() -> newest() instanceof ImIncomingMessageViewHolder
                && texts(newest().itemView).contains("How did the squats go?"));
        // Back on page 0 the message is shown, and seenBy/31 becomes true in the database.
        waitUntil(() -> Boolean.TRUE.equals(value(message(key, "/seenBy/31"))));

        send("Well");
        // The only other key in the map belongs to the message just sent.
        String mine = chat.currentChannel.messagesMap.keySet().stream().filter(k -> !k.equals(key)).findFirst().get();
        // Marking it seen by 21 makes the outgoing row show a check mark, U+2713.
        message(mine, "/seenBy").updateChildren(Collections.singletonMap("21", (Object) true));
        waitUntil(() -> texts(newest().itemView).toString().contains("\u2713"));

        // The trainer's flag under typingIndicator shows the indicator, and clearing it hides it
        // again.
        db().child("channels/c31t21/typingIndicator/21").setValue(true);
        waitUntil(() -> chat.typingIndicator.getVisibility() == View.VISIBLE);
        db().child("channels/c31t21/typingIndicator/21").setValue(false);
        waitUntil(() -> chat.typingIndicator.getVisibility() == View.GONE);
    }

    @Test
    public void asksForPermissionsThenSendsPhotoShowsItFullScreenAndTellsWhenOneCannotBeSent() throws Exception {
        open(messenger());
        app().denyPermissions(Manifest.permission.CAMERA);
        ShadowAlertDialog.reset();
        attach();
        // With the camera denied, the attach button shows no chooser.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // storage alone is not enough for the camera
        chat.onRequestPermissionsResult(ImMessenger.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        chat.onRequestPermissionsResult(ImMessenger.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // A later result granting the camera opens the chooser; the shadow grant below then keeps
        // the camera usable for the rest of the test.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        app().grantPermissions(Manifest.permission.CAMERA);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf("Choose from Library"));
        Intent library = shadowOf(im).getNextStartedActivityForResult().intent;
        // The library choice asks for any image or video from external files.
        assertEquals(MediaStore.Files.getContentUri("external"), library.getData());
        assertEquals(Arrays.asList("image/*", "video/*"), Arrays.asList(library.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));

        // The photo capture spans an activity rebuild, so the result reaches the new instance.
        File original = capture("Take Photo", "color=red:s=64x48 -frames:v 1", true);
        waitUntil(() -> newest() != null && chat.currentChannel.messagesMap.size() == 1);
        ImMessage photo = chat.currentChannel.messagesMap.values().iterator().next();
        String[] url = {null};
        waitUntil(() -> (url[0] = (String) value(message(photo.getId(), "/photoURL"))).startsWith("gs://"));
        waitUntil(() -> cached(url[0]) != null && photo.getMediaDeviceURL() != null);
        // Once uploaded, the photo is cached in Room as a JPEG with a non-empty device copy, and
        // the camera's own file has been deleted.
        assertEquals("image/jpeg", cached(url[0]).contentType);
        assertTrue(new File(cached(url[0]).deviceURL).length() > 0);
        assertFalse(original.exists());

        // Clicking the photo row shows the full-screen image view.
        newest().itemView.performClick();
        assertEquals(View.VISIBLE, chat.imFullScreenImage.getVisibility());

        // a file where the sender's storage folder goes: the upload fails
        File folder = ReflectionHelpers.callInstanceMethod(FirebaseStorage.getInstance(FirebaseApp.getInstance("loaded")), "fileFor",
                ReflectionHelpers.ClassParameter.from(String.class, "messenger-bucket.example"),
                ReflectionHelpers.ClassParameter.from(String.class, "31"));
        // The folder that fileFor returns for the bucket and user 31 is emptied and then replaced
        // by a plain file of the same name.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        assertTrue(folder.delete() && folder.createNewFile());
        capture("Take Photo", "color=blue:s=64x48 -frames:v 1");
        waitUntil(() -> "The photo could not be sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void photoStillDownloadingWhenTheChannelChangesIsKept() throws Exception {
        open(messenger());
        // The trainer's photo is put into storage, and a photo message pointing at it is pushed to
        // c31t21.
        StorageReference object = FirebaseStorage.getInstance(FirebaseApp.getInstance("loaded"))
                .getReferenceFromUrl("gs://messenger-bucket.example/21/from-tara.png");
        object.putBytes(java.nio.file.Files.readAllBytes(new File("stubs/server/media/photo_front.png").toPath()));
        FirebasePhotoMessage sent = new FirebasePhotoMessage(Long.toString(System.currentTimeMillis() / 1000), "21", "Tara Trainer");
        sent.photoURL = object.toString();
        DatabaseReference ref = db().child("channels/c31t21/messages").push();
        ref.setValue(sent);
        ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
        // The main looper runs one task at a time, so the loop stops as soon as the message is in
        // the map and its download is still pending.
        while (!chat.currentChannel.messagesMap.containsKey(ref.getKey())) {
            main.runOneTask();
        }
        // The channel changes before the queued tasks run; the download must still finish and be
        // cached.
        chat.setCurrentChannel("g21");
        main.idle();
        waitUntil(() -> cached(object.toString()) != null);
    }

    @Test
    public void refusesVideoOverThreeMinutesSendsCompressedOneAndPlaysIt() throws Exception {
        open(messenger());
        // Videos are only tried once ffmpeg support has been detected.
        waitUntil(() -> chat.ffmpegSupported);
        // 181000 ms is just over 180 s, so the capture is refused with the toast and nothing is
        // sent.
        AnyVideo.duration = "181000";
        capture("Take Video", VIDEO);
        assertEquals("Video must be less than 3 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.currentChannel.messagesMap.isEmpty());

        // At 1000 ms the video is sent, cached as MP4, and a thumbnail URL in storage is stored
        // alongside it.
        AnyVideo.duration = "1000";
        capture("Take Video", VIDEO);
        waitUntil(() -> chat.currentChannel.messagesMap.size() == 1);
        ImMessage video = chat.currentChannel.messagesMap.values().iterator().next();
        waitUntil(() -> video.getMediaDeviceURL() != null);
        assertEquals("video/mp4", cached((String) value(message(video.getId(), "/videoURL"))).contentType);
        assertTrue(((String) value(message(video.getId(), "/videoThumbURL"))).startsWith("gs://"));

        waitUntil(() -> newest() != null);
        // Clicking the video row plays it full screen from its device copy.
        newest().itemView.performClick();
        assertEquals(View.VISIBLE, chat.imFullScreenVideoHolder.getVisibility());
        ShadowVideoView player = shadowOf(chat.imFullScreenVideo);
        assertEquals(video.getMediaDeviceURL(), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void badgeCountsUnseenPerChannelAndDropsWhenSeen() throws Exception {
        // a launcher that takes badge broadcasts, for ShortcutBadger
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        // The launcher is registered for both the home intent and the badge broadcast.
        for (Intent i : new Intent[] {new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                new Intent("android.intent.action.BADGE_COUNT_UPDATE")}) {
            shadowOf(home.getPackageManager()).addResolveInfoForIntent(i, launcher);
        }
        // Three unseen messages across two channels make the home badge show 3.
        trainerSays("c31t21", "one");
        trainerSays("c31t21", "two");
        trainerSays("g21", "three");
        TextView badge = home.messengerButtonBadge;
        waitUntil(() -> "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
        // The trainer channel alone counts 2, and the last broadcast carries a badge_count of 3.
        assertEquals(2, (int) new ImChannel(home, "c31t21").getUnseenMessageCount());
        List<Intent> sent = app().getBroadcastIntents();
        assertEquals(3, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));

        // opening the messenger on the trainer's channel marks its two as seen
        open(messenger());
        // Opening the messenger leaves only the g21 message unseen, so the badge drops to 1.
        waitUntil(() -> "1".equals(badge.getText().toString()));
        assertEquals(0, (int) new ImChannel(home, "c31t21").getUnseenMessageCount());
    }

    @Test
    public void badgeShowsTwentyPlusAndRefetchOrLeavingDropsOldChannelListeners() throws Exception {
        ImChannel before = home.imChannels.get(0);
        // The program check fetches the channels again and replaces the ImChannel objects; waiting
        // for two channels with a new first object confirms the swap.
        shadowOf(home).clickMenuItem(R.id.check_progd);
        waitUntil(() -> home.imChannels.size() == 2 && home.imChannels.get(0) != before);
        // 21 messages on the old channel id reach the new listener and show as "20+", while the
        // replaced object counts none.
        for (int i = 0; i < 21; i++) {
            trainerSays(before.id, "m" + i);
        }
        waitUntil(() -> "20+".equals(home.messengerButtonBadge.getText().toString()));
        assertEquals(0, before.getUnseenMessageCount().intValue());

        ImChannel group = home.imChannels.stream().filter(c -> c.id.equals("g21")).findFirst().get();
        // After home is destroyed, a message to g21 must not be counted by the group's ImChannel
        // object.
        new android.app.Instrumentation().callActivityOnDestroy(home);
        trainerSays("g21", "after");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, group.getUnseenMessageCount().intValue());
    }

    @Test
    public void showMessagesListsStoredMessagesNewestFirst() throws Exception {
        FileHelper files = new FileHelper(home);
        // 52 stored messages with timeMillis from 0 to 51000 are saved, with their names listed
        // under messagesArray.
        String[] names = new String[52];
        for (int i = 0; i < names.length; i++) {
            Map<String, String> m = new HashMap<>();
            m.put("title", "Title " + i);
            m.put("content", "Body " + i);
            m.put("timeString", "day " + i);
            m.put("timeMillis", Long.toString(1000L * i));
            files.writeMapToFile(m, names[i] = "message" + i);
        }
        files.saveArray(names, "messagesArray");
        shadowOf(home).clickMenuItem(R.id.menu_messages);
        List<String> shown = texts(((ShowMessages) next(home)).messagesHolder);
        // Newest first: Title 51 leads and Body 2 is still shown, but Title 1 is gone because only
        // 50 are kept, which drops message0 and message1.
        assertEquals("Title 51", shown.get(0));
        assertTrue(shown.contains("Body 2"));
        assertFalse(shown.contains("Title 1"));
        // only the newest 50 are kept
        assertEquals(50, files.loadArray("messagesArray").length);
        // The file of a dropped message is deleted along with its entry.
        assertFalse(new File(home.getFilesDir(), "message0.ser").exists());
    }

    /** A push as GCM delivers it is kept above an older saved message, and its notification opens them. */
    @Test
    public void pushMessageIsSavedAndItsNotificationOpensSavedMessages() throws Exception {
        FileHelper files = new FileHelper(home);
        // One older message, with timeMillis 1000, is stored first.
        Map<String, String> older = new HashMap<>();
        older.put("title", "Older");
        older.put("content", "Older text");
        older.put("timeString", "1 Jan 26 - 09:00");
        older.put("timeMillis", "1000");
        files.writeMapToFile(older, "older");
        files.saveArray(new String[]{"older"}, "messagesArray");

        app().clearStartedServices();
        // The GCM receive broadcast starts a service; the test takes its intent and runs
        // GcmIntentService by hand with it.
        home.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Check-in due").putExtra("message", "Send your form today"));
        ShadowLooper.idleMainLooper();
        Intent push = app().getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push is fully handled once its notification has been posted.
        waitUntil(() -> shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID) != null);

        shadowOf(home).clickMenuItem(R.id.menu_messages);
        List<String> shown = texts(((ShowMessages) next(home)).messagesHolder);
        // The push's time is the current time, so it is checked against the day, month, year and
        // time pattern and removed before comparing.
        assertTrue(shown.get(1), shown.remove(1).matches("\\d{1,2} \\w{3} \\d{2} - \\d{2}:\\d{2}"));
        // The push comes before the older message, and each entry lists its title, time and
        // content in that order.
        assertEquals(Arrays.asList("Check-in due", "Send your form today", "Older", "1 Jan 26 - 09:00", "Older text"), shown);
        // Firing the notification's content intent starts ShowMessages.
        shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent.send();
        assertEquals(ShowMessages.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
    }

    /** Every video handed in is 1 s (or the duration set) of 160x120; frames are plain bitmaps. */
    @Implements(MediaMetadataRetriever.class)
    public static class AnyVideo extends ShadowMediaMetadataRetriever {
        /**
         * Static and read on each extractMetadata call, so a test sets it before capturing; logIn
         * resets it.
         */
        static String duration = "1000";

        @Implementation
        protected String extractMetadata(int key) {
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION: return duration;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return "160";
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return "120";
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION: return "0";
                // Other keys give null, as when the metadata is not present.
                default: return null;
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
            // A blank frame of the same 160x120 size as the reported video.
            return Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        }
    }
}
