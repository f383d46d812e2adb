/*
 * Shows one chat channel stored in Firebase Realtime Database and Storage, using a chatkit message
 * list, and lets the user send text, photos and videos. After Firebase sign-in, a channel is
 * chosen from the launching intent or built from the user's client and trainer ids.
 * setCurrentChannel then attaches two listeners: one streams the channel's last 100 messages into
 * the adapter and writes read receipts, and the other shows the typing indicator when another
 * member's flag is true. Sending always writes the message node first; for media, the file is then
 * uploaded to Storage and the node's URL field is patched, with videos compressed by FFmpeg
 * beforehand. Incoming Storage URLs are downloaded to device files recorded in a local table, and
 * the message is updated with the device path so it can be shown full size.
 */
package com.taldarel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taldarel.roomSql.ImMediaUrls;
import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.FileHelper;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.FirebasePhotoMessage;
import com.taldarel.support.instantMessenger.FirebaseTextMessage;
import com.taldarel.support.instantMessenger.FirebaseVideoMessage;
import com.taldarel.support.instantMessenger.ImAuthor;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;
import com.taldarel.support.instantMessenger.ImIncomimgImageMessageViewHolder;
import com.taldarel.support.instantMessenger.ImIncomimgVideoMessageViewHolder;
import com.taldarel.support.instantMessenger.ImIncomingMessageViewHolder;
import com.taldarel.support.instantMessenger.ImMessage;
import com.taldarel.support.instantMessenger.ImOutgoingImageMessageViewHolder;
import com.taldarel.support.instantMessenger.ImOutgoingMessageViewHolder;
import com.taldarel.support.instantMessenger.ImOutgoingVideoMessageViewHolder;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.udevel.widgetlab.TypingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State is shared through fields: currentChannel holds the active channel's database references,
 * its attached listeners and its messagesMap of messages by key. Every send, read receipt and
 * media update goes through currentChannel, so those paths need a channel to have been set first.
 */
public class ImMessenger extends Fragment {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell a camera
     * photo, a library pick and a camera video apart, so each must stay distinct.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int SELECT_FILE = 2;
    private static final int REQUEST_CAMERA_VIDEO = 3;

    /**
     * The host activity, captured in onCreate and used as the context by every helper, dialog,
     * toast and Firebase lookup.
     */
    Context mContext;
    PTDUser user;
    FileHelper fileHelper;
    ImHelper imHelper;
    TimeHelper timeHelper = new TimeHelper();

    ImChannel currentChannel;

    MessagesListAdapter<ImMessage> adapter;
    TypingIndicatorView typingIndicator;
    MessagesList mainMessageView;
    MessageInput inputBar;
    ImageView imFullScreenImage;
    VideoView imFullScreenVideo;
    ViewGroup imFullScreenVideoHolder;
    ViewGroup videoProcessingProgress;
    ContentLoadingProgressBar videoProcessingProgressBar;


    /**
     * This user's id as a decimal string. It is the key written under typingIndicator and seenBy,
     * the key skipped when looking for other typists, the id the adapter uses to mark a message as
     * outgoing, and the first folder in upload paths.
     */
    String senderId = "";
    String senderName = "";
    private DatabaseReference mDatabase;
    /**
     * Last typing value written for this user; setUserIsTyping compares against it so the database
     * is written only when the flag flips, not on every keystroke.
     */
    Boolean userIsTyping = false;

    View fragmentView;
    PTDDatabase database;
    Integer screenWidth;

    private FirebaseStorage storage;
    private StorageReference storageRef;
    private String storageBucketUrl = "";

    /**
     * File the camera writes into; it is set before the camera intent starts and read back in
     * onActivityResult, so it must survive until the result arrives.
     */
    private File mediaFile;

    MediaController mediaController;
    FFmpeg ffmpeg;
    /**
     * Stays false until the FFmpeg binary reports a successful load; because the load is
     * asynchronous, a video picked before it finishes is reported as unsupported.
     */
    Boolean ffmpegSupported = false;

    /**
     * Captures the elapsed time from FFmpeg progress lines. \w does not match a dot, so for
     * time=00:01:05.32 the group is 00:01:05 and the fraction is dropped before getProgress splits
     * on colons.
     */
    Pattern pattern = Pattern.compile("time=([\\d\\w:]+)");

    /**
     * Keys of received messages that could not be marked read because another pager page was
     * showing. The same key can be added more than once; markPendingAsRead removes duplicates.
     */
    ArrayList<String> messagesToMarkAsReadWhenMessengerVisible = new ArrayList<>();

    /**
     * Keeps the activity as the context and restores the pending camera file when the fragment is
     * rebuilt, so a camera result that arrives later still finds its file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (savedInstanceState != null) {
            mediaFile = (File) savedInstanceState.getSerializable("mediaFile");
        }
    }

    // The camera may outlive this screen, so its output file is kept for the rebuilt one.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mediaFile", mediaFile);
    }

    /**
     * Only inflates the layout; views are looked up in onViewCreated through the stored
     * fragmentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.im_messenger,container,false);

        return fragmentView;
    }


    /**
     * Builds the helpers, reads the user, finds the views, starts loading FFmpeg and requests
     * Firebase sign-in. The database and storage fields stay unset until the sign-in callback
     * runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        database = PTDDatabase.getDatabase(mContext);
        imHelper = new ImHelper(mContext);
        // Set before setUpMessagesListAdapter below, which passes it to the adapter as the author
        // id of outgoing messages.
        senderId = Integer.toString(user.getUserId());
        senderName = user.getUserName();

        mainMessageView = fragmentView.findViewById(R.id.im_messages_list);
        inputBar = fragmentView.findViewById(R.id.im_input_bar);
        typingIndicator = fragmentView.findViewById(R.id.typingIndicator);
        imFullScreenImage = fragmentView.findViewById(R.id.imFullScreenImage);
        imFullScreenVideo = fragmentView.findViewById(R.id.imFullScreenVideo);
        imFullScreenVideoHolder = fragmentView.findViewById(R.id.imFullScreenVideoHolder);
        videoProcessingProgress = fragmentView.findViewById(R.id.videoProcessingProgress);
        videoProcessingProgressBar = fragmentView.findViewById(R.id.videoProcessingProgressBar);

        setupFfmpeg();
        ImHelper.configureFirebaseIfNeeded(mContext);
        // The callback first tries the app instance registered under the name loaded and its
        // configured bucket; any exception there falls back to the default app and a fixed bucket.
        // setInitialChannel already attaches both listeners through setCurrentChannel, and the two
        // calls after it detach and reattach them, so one of each stays attached.
        ImHelper.signInToFirebase((InstantMessengerMain) getActivity(), new Callable<Boolean>() {
            @Override
            public Boolean call() {

                try {

                    FirebaseApp initializedFirebaseApp = FirebaseApp.getInstance("loaded");
                    mDatabase = FirebaseDatabase.getInstance(initializedFirebaseApp).getReference();

                    storage = FirebaseStorage.getInstance(initializedFirebaseApp);
                    storageBucketUrl = "gs://" + ImHelper.getFirebaseStorageBucket(mContext);
                    storageRef = storage.getReferenceFromUrl(storageBucketUrl);

                } catch (Exception e){
                    mDatabase = FirebaseDatabase.getInstance().getReference();
                    storage = FirebaseStorage.getInstance();
                    storageBucketUrl = "gs://messenger-bucket.example";
                    storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                }

                setInitialChannel();
                observeMessages();
                observeTyping();
                return true;
            }
        });
        setUpMessagesListAdapter();
        extraStyling();
    }

    /**
     * Repeats the Firebase setup on each start without choosing a channel, then reattaches the
     * listeners that onStop removed, for whatever channel currentChannel still holds.
     * observeMessages clears the list first, so the last 100 messages are replayed rather than
     * added twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        ImHelper.configureFirebaseIfNeeded(mContext);
        ImHelper.signInToFirebase((InstantMessengerMain) getActivity(), new Callable<Boolean>() {
            @Override
            public Boolean call() {

                try {
                    FirebaseApp initializedFirebaseApp = FirebaseApp.getInstance("loaded");
                    mDatabase = FirebaseDatabase.getInstance(initializedFirebaseApp).getReference();

                    storage = FirebaseStorage.getInstance(initializedFirebaseApp);
                    storageBucketUrl = "gs://" + ImHelper.getFirebaseStorageBucket(mContext);
                    storageRef = storage.getReferenceFromUrl(storageBucketUrl);

                } catch (Exception e){
                    mDatabase = FirebaseDatabase.getInstance().getReference();
                    storage = FirebaseStorage.getInstance();
                    storageBucketUrl = "gs://messenger-bucket.example";
                    storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                }

                observeMessages();
                observeTyping();
                return true;
            }
        });
    }

    /**
     * Walks the activity's tab layout: its first child is the tab strip, the strip's first child
     * is the first tab, and child 1 of that tab is cast to its TextView. This assumes the
     * messenger is the first tab, matching isMessengerFragmentVisible, which treats pager page 0
     * as the messenger.
     */
    public void setMessengerTabTitle(String channelName){

        LinearLayout linearLayout = (LinearLayout) ((ViewGroup) ((InstantMessengerMain) getActivity()).tabLayout.getChildAt(0)).getChildAt(0);
        TextView tabTextView = (TextView) linearLayout.getChildAt(1);
        tabTextView.setText(channelName);
    }

    /**
     * Tints the video progress bar; Context.getColor exists from API 23, and older versions use
     * the deprecated Resources.getColor.
     */
    private void extraStyling(){

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            videoProcessingProgressBar.getProgressDrawable().setColorFilter(CustomColors.colorToColorFilter(mContext.getColor(R.color.ptd_red)));
        } else {
            videoProcessingProgressBar.getProgressDrawable().setColorFilter(CustomColors.colorToColorFilter(mContext.getResources().getColor(R.color.ptd_red)));
        }

    }

    /**
     * Loading runs in the background and reports through the handler, and only onSuccess sets
     * ffmpegSupported to true. A device the library cannot run on throws instead, which leaves the
     * flag false.
     */
    private void setupFfmpeg() {

        ffmpeg = FFmpeg.getInstance(mContext);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                    ffmpegSupported = false;
                }

                @Override
                public void onSuccess() {
                    ffmpegSupported = true;
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            ffmpegSupported = false;
        }
    }

    /**
     * Wires the chat list: image loading, view holders for text, image and video messages, taps
     * that open media, sending on submit, the attachment chooser and the typing flag.
     */
    private void setUpMessagesListAdapter(){

        // Width in physical pixels of the whole display, used to size both list thumbnails and the
        // full-screen image.
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        ImageLoader imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {

                // NOTSET is the placeholder value for media not yet on the device and shows the
                // loading drawable; any other value is loaded as a local file path.
                if (url.equals("NOTSET")){
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        imageView.setImageDrawable(mContext.getDrawable(R.drawable.im_image_loading));
                    } else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.im_image_loading));
                    }
                } else {
                    // A height of 0 tells Picasso to keep the aspect ratio, so on a 1080 px wide
                    // screen a 4000x3000 photo is decoded at 360x270.
                    int imageWidth = screenWidth / 3;
                    Picasso.with(mContext)
                            .load(new File(url))
                            .resize(imageWidth,0)
                            .into(imageView);
                }
            }
        };

        // Decides whether a message uses the custom content type. Only type 5 is checked, and a
        // message counts as video only when it has a video URL; every other type returns false,
        // which leaves text and image messages to the adapter's default holders.
        MessageHolders.ContentChecker<ImMessage> myContentChecker = new MessageHolders.ContentChecker<ImMessage>() {
            @Override
            public boolean hasContentFor(ImMessage message, byte type) {
                boolean hasContent = false;
                switch (type) {
                    case 5: //Video
                        if (message.getVideoURL() != null) {
                            hasContent = true;
                        }
                        break;
                }
                return hasContent;
            }
        };

        MessagesListAdapter.HoldersConfig holdersConfig = new MessagesListAdapter.HoldersConfig();
        holdersConfig.setIncomingTextConfig(ImIncomingMessageViewHolder.class, R.layout.im_incoming_text_message);
        holdersConfig.setOutcomingTextConfig(ImOutgoingMessageViewHolder.class, R.layout.im_outgoing_text_message);
        holdersConfig.setIncomingImageConfig(ImIncomimgImageMessageViewHolder.class, R.layout.im_incoming_image_message);
        holdersConfig.setOutcomingImageConfig(ImOutgoingImageMessageViewHolder.class, R.layout.im_outgoing_image_message);
        // The byte 5 here must match the case in myContentChecker, or video messages fall back to
        // the text or image holders.
        holdersConfig.registerContentType((byte)5, ImIncomimgVideoMessageViewHolder.class, R.layout.im_incoming_video_message, ImOutgoingVideoMessageViewHolder.class, R.layout.im_outgoing_video_message, myContentChecker);

        // Messages whose author id equals senderId use the outgoing holders; all others use the
        // incoming ones.
        adapter = new MessagesListAdapter<>(senderId, holdersConfig, imageLoader);
        mainMessageView.setAdapter(adapter);

        adapter.setOnMessageClickListener(new MessagesListAdapter.OnMessageClickListener<ImMessage>() {
            @Override
            public void onMessageClick(ImMessage message) {

                // Both checks run, so the tapped message opens whichever media it has. Each show
                // method hides its view instead when the file is not yet on the device.
                if (message.getImageUrl() != null) {
                    showImageFullscreen(message);
                }
                if (message.getVideoURL() != null) {
                    showVideo(message);
                }
            }
        });

        imFullScreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFullScreenImage();
            }
        });

        imFullScreenVideoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideVideo();
            }
        });

        // Submitting only writes to the database; the message appears in the list when the
        // messages listener reports the new node.
        inputBar.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {
                String messageText = input.toString();
                sendMessage(messageText);

                return true;
            }
        });

        inputBar.setAttachmentsListener(new MessageInput.AttachmentsListener() {
            @Override
            public void onAddAttachments() {
                // The permission check returns true only when it had to ask. In that case the
                // chooser opens later from onRequestPermissionsResult, once everything is granted,
                // so it is not shown twice.
                if (!requestPermissionToReadExternalStorageAndUseCamera()){
                    chooseMediaForMessage();
                }
            }
        });

        EditText inputEditText = inputBar.getInputEditText();

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text marks the user as typing and an empty field clears the flag. Because
                // setUserIsTyping writes only on change, typing a word causes one write, not one
                // per letter.
                if (s.length() > 0){
                    setUserIsTyping(true);
                } else {
                    setUserIsTyping(false);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        adapter.setDateHeadersFormatter(headerDateFormatter());

    }

    /**
     * A new controller is attached for each video shown; hideVideo detaches it and drops the
     * reference.
     */
    private void setupMediaController(){
        mediaController = new MediaController(mContext);
        mediaController.setMediaPlayer(imFullScreenVideo);
        imFullScreenVideo.setMediaController(mediaController);
    }

    private void showVideo(ImMessage message){

        // Plays only when the message has both a remote URL and a downloaded device copy;
        // getVideoMediaUrl supplies the address given to the player. A tap before the download
        // finishes keeps the player hidden.
        if (message.getVideoURL() != null && message.getMediaDeviceURL() != null){
            imFullScreenVideo.setVideoURI(Uri.parse(message.getVideoMediaUrl()));
            imFullScreenVideoHolder.setVisibility(View.VISIBLE);

            setupMediaController();

            imFullScreenVideo.start();
        } else {
            hideVideo();
        }

    }

    private void hideVideo(){
        imFullScreenVideo.stopPlayback();
        imFullScreenVideoHolder.setVisibility(View.GONE);

        // Clearing the URI and controller stops the player from holding the previous video, so the
        // next showVideo starts from a fresh state.
        imFullScreenVideo.setVideoURI(null);
        imFullScreenVideo.setMediaController(null);
        mediaController = null;
    }

    private void showImageFullscreen(ImMessage message){

        // As with video, the full-size image needs a device copy first. It is scaled to the screen
        // width with the ratio kept, and onlyScaleDown leaves smaller images at their own size
        // instead of enlarging them.
        if (message.getImageUrl() != null && message.getMediaDeviceURL() != null) {
            Picasso.with(mContext)
                    .load(new File(message.getImageUrl()))
                    .resize(screenWidth,0)
                    .onlyScaleDown()
                    .into(imFullScreenImage);
            imFullScreenImage.setVisibility(View.VISIBLE);
        } else {
            hideFullScreenImage();
        }
    }

    private void hideFullScreenImage(){
        imFullScreenImage.setVisibility(View.GONE);
        // The transparent placeholder drops the old bitmap, so the previous image does not flash
        // when another one is opened.
        imFullScreenImage.setImageResource(android.R.color.transparent);
    }

    /**
     * Day headers show the localized today or yesterday string; other days use the day, month and
     * year template.
     */
    private DateFormatter.Formatter headerDateFormatter(){

        DateFormatter.Formatter dateFormatter = new DateFormatter.Formatter() {
            @Override
            public String format(Date date) {
                String formatted;

                if (DateFormatter.isToday(date)) {
                    formatted = getResources().getString(R.string.im_today);
                } else if (DateFormatter.isYesterday(date)) {
                    formatted = getResources().getString(R.string.im_yesterday);
                } else {
                    formatted = DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
                }
                return formatted;
            }
        };


        return dateFormatter;
    }

    public void setCurrentChannel(String channelId) {

        // The old channel no longer shows this user typing.
        if (currentChannel != null) {
            setUserIsTyping(false);
        }
        // These detach while currentChannel still points at the old channel; once it is replaced
        // below, the old listeners could no longer be reached.
        removeMessagesObserver();
        removeTypingObserver();

        // The database reference can still be unset when this runs before the sign-in callback has
        // set it; it then uses the same named-app-or-default lookup.
        if (mDatabase == null){
            try {
                FirebaseApp initializedFirebaseApp = FirebaseApp.getInstance("loaded");
                mDatabase = FirebaseDatabase.getInstance(initializedFirebaseApp).getReference();
            } catch (Exception e){
                mDatabase = FirebaseDatabase.getInstance().getReference();
            }
        }

        // A new channel object is built on each switch, and its references below are set before
        // any listener is attached, because observeMessages and observeTyping read them.
        currentChannel = new ImChannel(mContext, channelId);

        // Database layout: channels/<id>/messages holds the message nodes, and
        // channels/<id>/typingIndicator maps user ids to booleans, with this user's own flag at
        // typingIndicator/<senderId>.
        currentChannel.channelRef = mDatabase.child("channels/" + currentChannel.id);
        currentChannel.firebaseMessagesRef = currentChannel.channelRef.child("messages");
        currentChannel.firebaseUserIsTypingRef = currentChannel.channelRef.child("typingIndicator").child(senderId);
        currentChannel.firebaseAllUsersAreTypingRef = currentChannel.channelRef.child("typingIndicator");

        setMessengerTabTitle(currentChannel.name);

        // The input bar is hidden only for a one-to-one channel that is disabled while the current
        // user is the client, with the ids compared as integers. Group channels, and the other
        // member of the pair, keep the bar.
        if (!currentChannel.isGroupChannel() && !currentChannel.getEnabled() && Integer.parseInt(this.senderId) == user.getClientId()){
            hideInputBar();
        } else {
            showInputBar();
        }


        observeMessages();
        observeTyping();
    }

    /**
     * A channel id passed in the launching intent is used only if the helper knows that channel.
     * Otherwise, and when no id is passed, the id is built from the user's client and trainer ids.
     */
    public void setInitialChannel(){

        Intent theIntent = getActivity().getIntent();
        String initialChannelId;
        if (theIntent.hasExtra("channelId")) {
            String intentChannelId = theIntent.getStringExtra("channelId");
            if (imHelper.channelExists(intentChannelId)) {
                initialChannelId = intentChannelId;
            } else {
                initialChannelId = ImChannel.buildChannelId(user.clientId, user.trainerId);
            }
        } else {
            initialChannelId = ImChannel.buildChannelId(user.clientId, user.trainerId);
        }
        setCurrentChannel(initialChannelId);
    }

    /**
     * Requires a current channel. Writes this user's flag under typingIndicator only when the
     * value differs from the last one written.
     */
    private void setUserIsTyping(Boolean isTyping){
        if (isTyping != userIsTyping){
            userIsTyping = isTyping;
            currentChannel.firebaseUserIsTypingRef.setValue(isTyping);
        }
    }

    /**
     * onDisconnect is registered first, so the server deletes this user's flag if the connection
     * drops and no stale typing state is left. The query keeps only users whose flag is true, and
     * the loop ignores this user's own key. For example, with {12: true, 40: true} seen by user
     * 12, key 40 turns the indicator on.
     */
    private void observeTyping(){

        currentChannel.firebaseUserIsTypingRef.onDisconnect().removeValue();
        removeTypingObserver();

        Query usersTypingQuery = currentChannel.firebaseAllUsersAreTypingRef.orderByValue().equalTo(true);
        currentChannel.firebaseAllUsersAreTypingListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Boolean showTypingIndicator = false;

                if (dataSnapshot.getChildrenCount() > 0) {

                    for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                        if (!senderId.equals(postSnapshot.getKey())){
                            Boolean typing = postSnapshot.getValue().equals(true);
                            if (typing) {
                                showTypingIndicator = true;
                                break;
                            }
                        }
                    }
                }
                if (showTypingIndicator){
                    showTypingIndicator();
                } else {
                    hideTypingIndicator();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        usersTypingQuery.addValueEventListener(currentChannel.firebaseAllUsersAreTypingListener );
    }

    /**
     * Replaces the list with the channel's last 100 messages and keeps it live. Attaching a child
     * listener makes Firebase report each existing node in that window through onChildAdded, then
     * each new one, while onChildChanged picks up patched URLs and read receipts.
     */
    private void observeMessages(){

        clearMessages();
        removeMessagesObserver();

        Query messageQuery = currentChannel.firebaseMessagesRef.limitToLast(100);
        currentChannel.firebaseMessageEventListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {

                Boolean messageAdded = false;

                // The node's shape decides the message kind, checked in the order text, photoURL,
                // videoURL, and each kind also needs senderId, senderName and date. A node that
                // fits none is only logged. An exception inside a branch is logged and leaves
                // messageAdded false, so no read receipt is written for that node.
                if (dataSnapshot.hasChild("text") && dataSnapshot.hasChild("senderId")
                        && dataSnapshot.hasChild("senderName") && dataSnapshot.hasChild("date")) {

                    try {
                        Boolean seenByCounterparty = messageHasBeenSeenByCounterparty(dataSnapshot);

                        // These locals shadow the senderId field: inside this block senderId is
                        // the message author's id, not this user's.
                        String senderId = (String) dataSnapshot.child("senderId").getValue();
                        String senderName = (String) dataSnapshot.child("senderName").getValue();
                        String text = (String) dataSnapshot.child("text").getValue();
                        String dateStr = (String) dataSnapshot.child("date").getValue();

                        addMessage(senderId, senderName, text, dateStr, dataSnapshot.getKey(), seenByCounterparty);
                        messageAdded = true;
                    } catch (Exception error) {
                        Log.e("Exception", "Add message exception: " + error.toString() + " " +
                                error.getStackTrace()[0].getLineNumber());
                    }
                } else if (dataSnapshot.hasChild("photoURL") && dataSnapshot.hasChild("senderId")
                        && dataSnapshot.hasChild("senderName") && dataSnapshot.hasChild("date")){

                            try {
                                Boolean seenByCounterparty = messageHasBeenSeenByCounterparty(dataSnapshot);

                                String senderId = (String) dataSnapshot.child("senderId").getValue();
                                String senderName = (String) dataSnapshot.child("senderName").getValue();
                                String photoURL = (String) dataSnapshot.child("photoURL").getValue();
                                String dateStr = (String) dataSnapshot.child("date").getValue();

                                addPhotoMessage(senderId, senderName, photoURL, dateStr, dataSnapshot.getKey(), seenByCounterparty);
                                messageAdded = true;

                                // Only files in this project's bucket are downloaded to the
                                // device; any other URL value is left as given.
                                if (photoURL.startsWith(storageBucketUrl)){
                                    //This is the storage bucket URL, kick of a task to save the media in local storage
                                    saveMediaDataForFirebaseURL(photoURL, dataSnapshot.getKey());
                                }

                            } catch (Exception error) {
                                Log.e("Exception", "Add message exception: " + error.toString() + " " +
                                        error.getStackTrace()[0].getLineNumber());
                            }

                } else if (dataSnapshot.hasChild("videoURL") && dataSnapshot.hasChild("senderId")
                        && dataSnapshot.hasChild("senderName") && dataSnapshot.hasChild("date")){

                    try {
                        Boolean seenByCounterparty = messageHasBeenSeenByCounterparty(dataSnapshot);

                        String senderId = (String) dataSnapshot.child("senderId").getValue();
                        String senderName = (String) dataSnapshot.child("senderName").getValue();
                        String videoURL = (String) dataSnapshot.child("videoURL").getValue();
                        String dateStr = (String) dataSnapshot.child("date").getValue();

                        addVideoMessage(senderId, senderName, videoURL, dateStr, dataSnapshot.getKey(), seenByCounterparty);
                        messageAdded = true;

                        if (videoURL.startsWith(storageBucketUrl)){
                            //This is the storage bucket URL, kick of a task to save the media in local storage
                            saveMediaDataForFirebaseURL(videoURL, dataSnapshot.getKey());
                        }

                    } catch (Exception error) {
                        Log.e("Exception", "Add message exception: " + error.toString() + " " +
                                error.getStackTrace()[0].getLineNumber());
                    }

                } else {
                    Log.d("PTD", "Couldn't decode message");
                }

                // senderId here is the field again, meaning this user's id, because the author
                // locals are scoped to their try blocks. Every added message without this user in
                // seenBy is marked read, including messages this user sent, so the sender normally
                // appears in seenBy too.
                if (messageAdded){
                    if (dataSnapshot.hasChild("seenBy")) {
                        if (!dataSnapshot.child("seenBy").hasChild(senderId)) {
                            markAsRead(dataSnapshot.getKey());
                        }
                    } else {
                        markAsRead(dataSnapshot.getKey());
                    }

                    // Tracks the newest message time on the channel and saves it only when it
                    // moves forward, so replays of older messages on reattach leave it unchanged.
                    // With a stored time of 10:00, messages at 09:58 and 10:05 change it once, to
                    // 10:05.
                    if (dataSnapshot.hasChild("date")){
                        String dateStr = (String) dataSnapshot.child("date").getValue();
                        if (dateStr != null){
                            Date messDate = ImMessage.timestampStringToDate(dateStr);
                            if (messDate.compareTo(currentChannel.getLastMessageTime()) > 0){
                                currentChannel.setLastMessageTime(messDate);
                                currentChannel.saveToFile();
                            }
                        }
                    }
                }
            }

            // Runs when a node already in the window changes, such as a URL patched in after an
            // upload or a new seenBy entry. Only messages already in messagesMap are acted on.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {

                String messageKey = dataSnapshot.getKey();

                //Code to update imageURL on a message
                if (dataSnapshot.hasChild("photoURL")) {
                    try {
                        String photoURL = (String) dataSnapshot.child("photoURL").getValue();
                        ImMessage messageToUpdate = currentChannel.messagesMap.get(messageKey);
                        // The download is tied to the changed node's key; applyMediaIfSaved later
                        // finds the message by that same key to set its device path.
                        if (messageToUpdate != null && photoURL.startsWith(storageBucketUrl)) {
                            //This is the storage bucket URL, kick of a task to save the media in local storage
                            saveMediaDataForFirebaseURL(photoURL, dataSnapshot.getKey());
                        }
                    } catch (Exception error) {
                        Log.e("Exception", "Update photo message url exception: " + error.toString() + " " +
                                error.getStackTrace()[0].getLineNumber());
                    }
                }

                if (dataSnapshot.hasChild("videoURL")) {
                    try {
                        String videoURL = (String) dataSnapshot.child("videoURL").getValue();
                        ImMessage messageToUpdate = currentChannel.messagesMap.get(messageKey);
                        if (messageToUpdate != null && videoURL.startsWith(storageBucketUrl)) {
                            //This is the storage bucket URL, kick of a task to save the media in local storage
                            saveMediaDataForFirebaseURL(videoURL, dataSnapshot.getKey());
                        }
                    } catch (Exception error) {
                        Log.e("Exception", "Update photo message url exception: " + error.toString() + " " +
                                error.getStackTrace()[0].getLineNumber());
                    }
                }

                //Code to check whether the message has been seen by the counterparty and udpate the message

                if (!currentChannel.isGroupChannel()) { //Only check for seeing if this is not a group chanel

                    ImMessage messageToUpdate = currentChannel.messagesMap.get(messageKey);
                    //We'll only check to see if it's been seen by counterparty if it hasn't already been set as seen by counterparty
                    if (messageToUpdate != null && !messageToUpdate.getSeenByCounterparty()) {
                        //Check if it's been seen by counterparty
                        if (messageHasBeenSeenByCounterparty(dataSnapshot)) {
                            // The adapter redraws this message's bubble with the seen state.
                            messageToUpdate.setSeenByCounterparty(true);
                            adapter.update(messageToUpdate);
                        }
                    }
                }

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                //Wont' do anything
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        messageQuery.addChildEventListener(currentChannel.firebaseMessageEventListener);
    }

    /**
     * notifyDataSetChanged after clear makes the list redraw empty before the replayed messages
     * arrive.
     */
    private void clearMessages(){
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when no channel is set or no listener was stored, so it can run before the
     * first channel is chosen.
     */
    private void removeMessagesObserver(){

        if (currentChannel != null){
            if (currentChannel.firebaseMessagesRef != null && currentChannel.firebaseMessageEventListener != null){
                currentChannel.firebaseMessagesRef.removeEventListener(currentChannel.firebaseMessageEventListener);
            }
        }
    }

    private void removeTypingObserver(){

        if (currentChannel != null){
            if (currentChannel.firebaseAllUsersAreTypingRef != null && currentChannel.firebaseAllUsersAreTypingListener != null){
                currentChannel.firebaseAllUsersAreTypingRef.removeEventListener(currentChannel.firebaseAllUsersAreTypingListener);
            }
        }
    }

    /**
     * True when seenBy has more than one entry. Since each client marks the messages it receives,
     * the sender is usually one of them: {12: true} gives false, and {12: true, 40: true} gives
     * true.
     */
    private Boolean messageHasBeenSeenByCounterparty(DataSnapshot snapshot){

        Boolean seen = false;
        if (snapshot.hasChild("seenBy")) {
            if (snapshot.child("seenBy").getChildrenCount() > 1) {
                seen = true;
            }
        }
        return seen;
    }

    /**
     * Builds a text message with trimmed text and the channel's group flag, and registers it in
     * messagesMap by its id so later changes can find it. It is then added as the newest item, and
     * the list scrolls to it.
     */
    private void addMessage(String senderId, String name, String text,
                           String dateStr, String key, Boolean seenByCounterparty){

        ImAuthor author = new ImAuthor(senderId, name);
        ImMessage message = new ImMessage(author);
        message.setText(text.trim());
        message.setSeenByCounterparty(seenByCounterparty);
        message.setKey(key);
        message.setCreatedAtFromTimestampString(dateStr);
        message.setForGroupChannel(currentChannel.isGroupChannel());
        currentChannel.messagesMap.put(message.getId(), message);
        adapter.addToStart(message, true);
    }

    /**
     * Same as addMessage but carries the URL from the database node; the path of the downloaded
     * copy is set later through setMediaDeviceURL in applyMediaIfSaved.
     */
    private void addPhotoMessage(String senderId, String name, String photoURL,
                                String dateStr, String key, Boolean seenByCounterparty){

        ImAuthor author = new ImAuthor(senderId, name);
        ImMessage message = new ImMessage(author);
        message.setPhotoURL(photoURL);
        message.setSeenByCounterparty(seenByCounterparty);
        message.setKey(key);
        message.setCreatedAtFromTimestampString(dateStr);
        message.setForGroupChannel(currentChannel.isGroupChannel());
        currentChannel.messagesMap.put(message.getId(), message);
        adapter.addToStart(message, true);
    }

    /**
     * Video counterpart of addPhotoMessage; the video URL set here is what makes the content
     * checker choose the video holders for this message.
     */
    private void addVideoMessage(String senderId, String name, String videoURL,
                                String dateStr, String key, Boolean seenByCounterparty){

        ImAuthor author = new ImAuthor(senderId, name);
        ImMessage message = new ImMessage(author);
        message.setVideoURL(videoURL);
        message.setSeenByCounterparty(seenByCounterparty);
        message.setKey(key);
        message.setCreatedAtFromTimestampString(dateStr);
        message.setForGroupChannel(currentChannel.isGroupChannel());
        currentChannel.messagesMap.put(message.getId(), message);
        adapter.addToStart(message, true);
    }

    /**
     * push().getKey() only generates a new, time-ordered key on the client; setValue writes the
     * node, and the app notification is sent without waiting for that write.
     */
    private void sendMessage(String messageText) {

        String key = currentChannel.firebaseMessagesRef.push().getKey();

        FirebaseTextMessage newMessage = createNewMessage(messageText);
        currentChannel.firebaseMessagesRef.child(key).setValue(newMessage);
        imHelper.sendAppNotification(senderId, currentChannel.id, messageText);

    }

    public FirebaseTextMessage createNewMessage(String messageText) {
        // The date is TimeHelper's current timestamp written as a decimal string, the format that
        // ImMessage.timestampStringToDate parses back on receipt.
        String date = Integer.toString(timeHelper.currentTimestamp());
        FirebaseTextMessage newMessage = new FirebaseTextMessage(messageText, date, senderId, senderName);
        return newMessage;
    }

    /**
     * Writes the photo message node before any upload so it shows at once. The returned key is
     * where setImageURL patches photoURL after the upload succeeds, and the notification text is
     * the word Photo.
     */
    private String sendPhotoMessage() {

        String messKey = currentChannel.firebaseMessagesRef.push().getKey();

        FirebasePhotoMessage newMessage = createNewPhotoMessage();
        currentChannel.firebaseMessagesRef.child(messKey).setValue(newMessage);
        imHelper.sendAppNotification(senderId, currentChannel.id, "Photo");

        return messKey;

    }

    public FirebasePhotoMessage createNewPhotoMessage() {
        String date = Integer.toString(timeHelper.currentTimestamp());
        FirebasePhotoMessage newMessage = new FirebasePhotoMessage(date, senderId, senderName);
        return newMessage;
    }

    /**
     * Same pattern for video: the node is written first, and the key is returned for setVideoURL
     * and setVideoThumbURL.
     */
    private String sendVideoMessage() {
        String vMessKey = currentChannel.firebaseMessagesRef.push().getKey();

        FirebaseVideoMessage newMessage = createNewVideoMessage();
        currentChannel.firebaseMessagesRef.child(vMessKey).setValue(newMessage);
        imHelper.sendAppNotification(senderId, currentChannel.id, "Video");

        return vMessKey;

    }

    public FirebaseVideoMessage createNewVideoMessage() {
        String date = Integer.toString(timeHelper.currentTimestamp());
        FirebaseVideoMessage newMessage = new FirebaseVideoMessage(date, senderId, senderName);
        return newMessage;
    }

    /**
     * Each choice is matched by comparing its label, so a label change must be made in both the
     * array and the checks. Both camera choices store the output file in mediaFile before
     * launching.
     */
    private void chooseMediaForMessage(){

        final CharSequence[] items = {"Take Photo", "Take Video", "Choose from Library",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Choose Media");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals("Take Photo")) {
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    mediaFile = new File(Environment.getExternalStorageDirectory(),
                            ImHelper.generateMediaFilename("jpg"));
                    // The camera app gets a content URI from the FileProvider rather than a file
                    // path, and the authority string has to match the provider declared for the
                    // app.
                    Uri fileUri = FileProvider.getUriForFile(mContext, "com.example.messenger.provider", mediaFile);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(takePhotoIntent, REQUEST_CAMERA);
                } else if (items[item].equals("Take Video")) {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    mediaFile = new File(Environment.getExternalStorageDirectory(),
                            ImHelper.generateMediaFilename("mp4"));
                    Uri fileUri = FileProvider.getUriForFile(mContext, "com.example.messenger.provider", mediaFile);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(takeVideoIntent, REQUEST_CAMERA_VIDEO);
                } else if (items[item].equals("Choose from Library")) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Photos and videos both: setType alone would clear the location.
                    intent.setDataAndType(MediaStore.Files.getContentUri("external"), "*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
                    startActivityForResult(
                            intent,
                            SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Camera results build a file URI from mediaFile, which may have been restored in onCreate,
     * and pass true so the capture is deleted after sending. Library picks pass false and keep the
     * user's file, and cancelled results do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent mediaReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, mediaReturnedIntent);
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    Uri cameraPictureUri = Uri.fromFile(mediaFile);
                    sendChosenImage(cameraPictureUri, true);
                }
                break;
            case REQUEST_CAMERA_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    Uri cameraVideoUri = Uri.fromFile(mediaFile);
                    compressAndSendChosenVideo(cameraVideoUri, true);
                }
                break;
            case SELECT_FILE:
                if (resultCode == Activity.RESULT_OK) {

                    Uri selectedMedia = mediaReturnedIntent.getData();
                    ContentResolver cr = mContext.getContentResolver();
                    // The media kind is judged from the resolver's MIME type: anything containing
                    // video goes to compression, and everything else is sent as an image.
                    String mime = cr.getType(selectedMedia);
                    if (mime.toLowerCase().contains("video")) {
                        compressAndSendChosenVideo(selectedMedia);
                    } else {
                        sendChosenImage(selectedMedia);
                    }
                }
                break;
        }
    }

    private void compressAndSendChosenVideo(Uri videoURI){
        compressAndSendChosenVideo(videoURI, false);
    }

    /**
     * Checks the length, then compresses with FFmpeg into a new file under VideoConversion and
     * sends that file. When deleteOriginal is set, the original is deleted after the run, whether
     * or not compression worked.
     */
    private void compressAndSendChosenVideo(Uri videoURI, Boolean deleteOriginal){

        Integer videoDuration = ImHelper.getVideoLength(mContext, videoURI);
        String scaleString = ImHelper.getFFMPEGOutputScale(mContext, videoURI);

        // Lengths are in seconds. The toast divides by 60 with integer division, so a limit of 150
        // seconds would read as 2 minutes.
        if (videoDuration > ImHelper.MAX_VIDEO_LENGTH){
            String toastMess = "Video must be less than " + Integer.toString(ImHelper.MAX_VIDEO_LENGTH / 60) + " minutes";
            Toast.makeText(mContext, toastMess, Toast.LENGTH_LONG).show();
        } else {
            try {
                // FFmpeg needs a file system path, so the URI is turned into one first; a URI that
                // cannot be converted is logged, and nothing is sent.
                String originalPath = FileHelper.getFilePath(mContext, videoURI);
                File outPutFile = fileHelper.createFile(ImHelper.generateMediaFilename("mp4"), "VideoConversion");
                String outPutPath = outPutFile.getPath();
                //ffmpeg -i test5.mp4 -f mp4 -s 720:1280 -vcodec libx264 -crf 28 -preset ultrafast my5output.mp4
                String[] cmd = {"-i", originalPath, "-f", "mp4", "-s", scaleString, "-vcodec", "libx264", "-crf", "28", "-preset", "ultrafast", outPutPath};

                // The binary loads asynchronously, so this flag is false both on unsupported
                // devices and while loading is still running.
                if (ffmpegSupported) {
                    try {
                        ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                        @Override
                            public void onStart() {
                                Log.d("PTD", "ffmpeg started");
                                videoProcessingProgressBar.setProgress(0);
                                videoProcessingProgress.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onProgress(String message) {
                                // Only positive values move the bar, so lines without a time leave
                                // it where it is.
                                Integer progPercent = (int) getProgress(message, videoDuration);
                                if (progPercent > 0){
                                    videoProcessingProgressBar.setProgress(progPercent);
                                }

                            }

                            @Override
                            public void onFailure(String message) {
                                Log.d("PTD", "ffmpeg failure" + message);
                                videoNotSupportedText();
                            }

                            @Override
                            public void onSuccess(String message) {
                                Log.d("PTD", "ffmpeg success" + message);
                                // The upload starts from the compressed output, not from the
                                // original.
                                sendVideo(outPutFile);
                            }

                            @Override
                            public void onFinish() {

                                // onFinish runs after either outcome, so the overlay is hidden and
                                // the original removed whether or not the video was sent.
                                videoProcessingProgressBar.setProgress(100);
                                videoProcessingProgress.setVisibility(View.GONE);

                                if (deleteOriginal){
                                    FileHelper.deleteFileAtUri(videoURI);
                                }
                            }
                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        String toastMess = "Video compression is already running. Try again later";
                        Toast.makeText(mContext, toastMess, Toast.LENGTH_LONG).show();
                    }
                } else {
                    videoNotSupportedText();
                }
            } catch (URISyntaxException e) {
                Log.e("Exception", "Get video filepahs exception: " + e.toString() + " " +
                        e.getStackTrace()[0].getLineNumber());
            }
        }
    }

    /**
     * Turns an FFmpeg status line into a percentage of the video length, reading only lines that
     * contain speed. A line with time=00:00:30.50 on a 120 second video gives the group 00:00:30,
     * which is 30 seconds, and 30 * 100 / 120 = 25. Other lines return 0.
     */
    private long getProgress(String message, Integer videoLengthInSec) {

        long progress = 0;

        if (message.contains("speed")) {
            Matcher matcher = pattern.matcher(message);
            matcher.find();
            String tempTime = String.valueOf(matcher.group(1));
            Log.d("PTD", "getProgress: tempTime "+tempTime);
            String[] arrayTime = tempTime.split(":");
            // The captured time must have hours, minutes and seconds parts; the pattern has
            // already dropped the fractional seconds.
            long currentTime = TimeUnit.HOURS.toSeconds(Long.parseLong(arrayTime[0])) + TimeUnit.MINUTES.toSeconds(Long.parseLong(arrayTime[1])) + Long.parseLong(arrayTime[2]);
            progress = (currentTime * 100 / videoLengthInSec);
            Log.d("PTD", "currentTime -> "+currentTime + "s" +" % -> " + (progress));
        }

        return progress;
    }

    private void videoNotSupportedText(){
        String toastMess = "Video compression is not supported on this device";
        Toast.makeText(mContext, toastMess, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the video message node first, then starts two independent uploads into a folder named
     * by senderId: a small JPEG thumbnail made from the compressed file, and the file itself. Each
     * success patches its own field on the node, so the thumbnail and the video URL can arrive in
     * either order.
     */
    private void sendVideo(File compressedVideoFile){
        try {

            String key = sendVideoMessage();
            if (key != null) {

                Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(compressedVideoFile.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

                String storagePathThumb = senderId + "/" + ImHelper.generateMediaFilename("jpg");
                final StorageReference thumbUploadRef = storageRef.child(storagePathThumb);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 20 keeps the thumbnail small, and the bytes are uploaded straight from
                // memory.
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                byte[] data = baos.toByteArray();
                UploadTask thumbUploadTask = thumbUploadRef.putBytes(data);
                thumbUploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // Handle unsuccessful uploads
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        String firebaseURL = thumbUploadRef.toString();
                        ImMessenger.this.setVideoThumbURL(key, firebaseURL);
                    }
                });

                String storagePathVideo = senderId + "/" + ImHelper.generateMediaFilename("mp4");
                final StorageReference videoUploadRef = storageRef.child(storagePathVideo);
                final Uri compressedVideoUri = Uri.fromFile(compressedVideoFile);
                UploadTask videoUploadTask = videoUploadRef.putFile(compressedVideoUri);
                videoUploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        String toastMess = "The video could not be sent";
                        Toast.makeText(mContext, toastMess, Toast.LENGTH_LONG).show();
                        // The compressed copy exists only for sending, so it is deleted after
                        // either outcome of the upload.
                        FileHelper.deleteFileAtUri(compressedVideoUri);
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        String firebaseURL = videoUploadRef.toString();
                        ImMessenger.this.setVideoURL(key, firebaseURL);
                        FileHelper.deleteFileAtUri(compressedVideoUri);
                    }
                });
            }
        } catch (Exception e) {
            // A failure before the uploads start, such as a thumbnail that could not be made, is
            // only logged; the message node may already have been written by then.
            String excStr = e.toString();
            Log.d("PTD", "Upload image to firebase exception: " + excStr + " " + e.getStackTrace()[0].getLineNumber());
        }
    }

    private void sendChosenImage(Uri imageURI){
        sendChosenImage(imageURI, false);
    }

    private void sendChosenImage(Uri imageURI, Boolean deleteOriginal){

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), imageURI);
            bitmap = rotateIfNeeded(bitmap, imageURI);

            String key = sendPhotoMessage();
            if (key != null) {

                String storagePath = senderId + "/" + ImHelper.generateMediaFilename("jpg");
                StorageReference imageUploadRef = storageRef.child(storagePath);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                byte[] data = baos.toByteArray();
                UploadTask uploadTask = imageUploadRef.putBytes(data);
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        String toastMess = "The photo could not be sent";
                        Toast.makeText(mContext, toastMess, Toast.LENGTH_LONG).show();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        String firebaseURL = imageUploadRef.toString();
                        ImMessenger.this.setImageURL(key, firebaseURL);
                        if (deleteOriginal){
                            FileHelper.deleteFileAtUri(imageURI);
                        }
                    }
                });
            }
        } catch (Exception e){
            String excStr = e.toString();
            Log.d("PTD", "Upload image to firebase exception: " + excStr + " " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * From API 24 the EXIF data is read from the resolver stream, which works for content URIs;
     * before that it is read from the URI's path, which suits file URIs such as the camera's. Only
     * the three plain rotations are applied, and other orientation values return the bitmap
     * unchanged.
     */
    private Bitmap rotateIfNeeded(Bitmap img, Uri selectedImage) throws IOException {

        InputStream input = mContext.getContentResolver().openInputStream(selectedImage);
        ExifInterface ei;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            ei = new ExifInterface(input);
        else
            ei = new ExifInterface(selectedImage.getPath());

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        input.close();

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                img = rotateImage(img, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                img = rotateImage(img, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                img = rotateImage(img, 270);
                break;

            default:
                break;
        }

        return img;
    }

    /**
     * The source bitmap is recycled, so callers must use only the returned one; filtering is on
     * for a smoother result.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE;

    /**
     * Returns true only when it had to ask. Below API 23 permissions come with install, so it
     * returns false and the chooser opens at once. Only missing permissions are requested: with
     * the camera granted and storage not, the array holds just READ_EXTERNAL_STORAGE.
     */
    public Boolean requestPermissionToReadExternalStorageAndUseCamera() {

        Boolean permissionRequestMade = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            ArrayList<String> requiredPermissions = new ArrayList<>();

            int readCheckResult = mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readCheckResult != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            int cameraCheckResult = mContext.checkSelfPermission(Manifest.permission.CAMERA);
            if (cameraCheckResult != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.CAMERA);
            }
            if (requiredPermissions.size() > 0) {
                String[] asArray = requiredPermissions.toArray(new String[0]);
                requestPermissions(asArray, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                permissionRequestMade = true;
            }
        }
        return permissionRequestMade;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Make sure it's our storage and camera permission request
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // The chooser reopens only when every permission asked for was granted.
            boolean allGranted = grantResults.length > 0;
            // Starting from false on an empty array means an interrupted request does not open the
            // chooser; with results granted and denied, the AND ends false.
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (allGranted){
                chooseMediaForMessage();
            }
        }
    }

    /**
     * updateChildren replaces only photoURL and keeps the node's other fields. The change reaches
     * each listening client's onChildChanged, which then downloads the photo.
     */
    private void setImageURL(String messageKey, String url){

        DatabaseReference itemRef = currentChannel.firebaseMessagesRef.child(messageKey );
        Map<String,Object> childUpdates = new HashMap<>();
        childUpdates.put("photoURL",url);
        itemRef.updateChildren(childUpdates);
    }

    /**
     * Sets only videoThumbURL, leaving the rest of the node as it is.
     */
    private void setVideoThumbURL(String messageKey, String url){

        DatabaseReference itemRef = currentChannel.firebaseMessagesRef.child(messageKey );
        Map<String,Object> childUpdates = new HashMap<>();
        childUpdates.put("videoThumbURL",url);
        itemRef.updateChildren(childUpdates);
    }

    /**
     * Once videoURL is set, clients holding the message download the video, and it becomes
     * playable after the device copy is recorded.
     */
    private void setVideoURL(String messageKey, String url){

        DatabaseReference itemRef = currentChannel.firebaseMessagesRef.child(messageKey );
        Map<String,Object> childUpdates = new HashMap<>();
        childUpdates.put("videoURL",url);
        itemRef.updateChildren(childUpdates);
    }

    /**
     * Makes sure a Storage file has a device copy and applies it to the message under key. The
     * helper adjusts the URL first, and that adjusted form is the lookup key for saved copies.
     * When none is saved, the file's metadata gives its content type and extension, and a new file
     * in PT Media receives the download. A row then maps the URL to the type and path, and the
     * message is updated.
     */
    private void saveMediaDataForFirebaseURL(String firebaseURLUnchecked, final String key){

        final String firebaseURL = imHelper.adjustFirebaseStorageUrlForProject(firebaseURLUnchecked);

        if (!applyMediaIfSaved(firebaseURL, key)){

            try {

                // This local storageRef shadows the field and points at the message's file, not at
                // the bucket root.
                final StorageReference storageRef = storage.getReferenceFromUrl(firebaseURL);

                    storageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                        @Override
                        public void onSuccess(StorageMetadata storageMetadata) {

                            final String contentType = storageMetadata.getContentType();
                            String ext = ImHelper.contentTypeToExt(contentType);

                            try {

                                String filename = ImHelper.generateMediaFilename(ext);

                                final File newFile = fileHelper.createFile(filename, "PT Media");
                                storageRef.getFile(newFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                        ImMediaUrls newItem = new ImMediaUrls(firebaseURL, contentType, newFile.getAbsolutePath());
                                        database.ImMediaUrlsModel().addImMediaUrls(newItem);
                                        // Now that the row exists, this finds it and sets the
                                        // device path on the message, if the message is still in
                                        // the current channel.
                                        applyMediaIfSaved(firebaseURL, key);

                                    }

                                })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception exception) {
                                                // Handle failed download
                                            }
                                        });

                            } catch (Exception e){
                                Log.e("Exception", "Save media file exception: " + e.toString() + " " +
                                        e.getStackTrace()[0].getLineNumber());
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                        }
                    });
                } catch(Exception e){
                    Log.e("Exception", "Downlaod media file exception: " + e.toString() + " " +
                            e.getStackTrace()[0].getLineNumber());
                }
        }
    }

    /**
     * Looks up saved copies by URL and uses the first row. It returns true whenever a row exists,
     * even if the message is no longer in the map, so the caller starts no second download.
     */
    private Boolean applyMediaIfSaved(String firebaseURL, String key){

        Boolean applied;
            List<ImMediaUrls> mediaUrls = database.ImMediaUrlsModel().getImMediaUrls(firebaseURL);
            if (mediaUrls.size() > 0){

                ImMediaUrls thisImageUrls = mediaUrls.get(0);
                //Update the current message in the array
                ImMessage thisMessage = currentChannel.messagesMap.get(key);
                // Null when the channel changed while the media was downloading.
                if (thisMessage != null) {
                    thisMessage.setMediaDeviceURL(thisImageUrls.deviceURL);
                    adapter.update(thisMessage);
                }

                applied = true;
            } else {
                applied = false;
            }


        return applied;
    }

    public void showTypingIndicator(){
        typingIndicator.setVisibility(View.VISIBLE);
    }

    public void hideTypingIndicator(){
        typingIndicator.setVisibility(View.GONE);
    }

    private void showInputBar(){

        inputBar.setVisibility(View.VISIBLE);
    }

    private void hideInputBar(){
        inputBar.setVisibility(View.GONE);
    }

    /**
     * Writes seenBy/<senderId> = true only while the messenger page is showing; otherwise the key
     * is queued until viewPagerPageChanged finds the page visible. updateChildren adds this user
     * without removing other readers.
     */
    private void markAsRead(String key){


            if (isMessengerFragmentVisible()){
                DatabaseReference itemRef = currentChannel.firebaseMessagesRef.child(key).child("seenBy");
                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put(senderId, true);
                itemRef.updateChildren(childUpdates);
            } else {
                messagesToMarkAsReadWhenMessengerVisible.add(key);
            }
    }

    /**
     * Visible means the host activity exists and its pager is on page 0; a detached fragment
     * counts as not visible.
     */
    private Boolean isMessengerFragmentVisible(){
        Boolean isVis = false;
        if (getActivity() != null){
            if (((InstantMessengerMain) getActivity()).viewPager.getCurrentItem() == 0){
                isVis = true;
            }
        }
        return isVis;
    }

    /**
     * The queue is copied to a set to drop duplicates and cleared before the loop, because
     * markAsRead queues a key again if the page is hidden by then; clearing afterwards would lose
     * those keys.
     */
    private void markPendingAsRead(){

        Set<String> uniqueKeys = new HashSet<>(messagesToMarkAsReadWhenMessengerVisible);
        messagesToMarkAsReadWhenMessengerVisible.clear();
        for (String key : uniqueKeys){
            markAsRead(key);
        }

    }

    /**
     * When the pager settles on the messenger page, the queued read receipts are written.
     */
    public void viewPagerPageChanged(){

        if (isMessengerFragmentVisible()){
            markPendingAsRead();
        }

    }

    /**
     * Listeners are removed so nothing updates the list while stopped; onStart attaches them again
     * for the same channel.
     */
    @Override
    public void onStop() {
        removeTypingObserver();
        removeMessagesObserver();
        super.onStop();
    }

    /**
     * Releases the shared database instance and detaches both listeners.
     */
    @Override
    public void onDestroy() {
        PTDDatabase.destroyInstance();
        removeTypingObserver();
        removeMessagesObserver();
        super.onDestroy();
    }
}
