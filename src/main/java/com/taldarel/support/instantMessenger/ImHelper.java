package com.taldarel.support.instantMessenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.taldarel.PTDUser;
import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Messenger settings and helpers. The server's firebase_config and firebase_auth_tokens are kept
 * as JSON text in the "com.taldarel" preferences; the channel list is the PTD_channels_data.txt
 * file that MainActivity writes.
 */
public class ImHelper {

    /**
     * Longest video that may be sent, in seconds.
     */
    public static final int MAX_VIDEO_LENGTH = 180;

    private static final String FIREBASE_APP_NAME = "loaded";
    private static final String PREF_AUTH_TOKENS = "firebaseAuthTokens";
    private static final String PREF_CONFIG = "firebaseConfig";
    private static final String CHANNELS_FILE = "PTD_channels_data.txt";

    Context mContext;
    FileHelper fileHelper;

    public ImHelper(Context context) {
        mContext = context;
        fileHelper = new FileHelper(context);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
    }

    public static void saveFirebaseAuthTokens(Context context, String tokenData) {
        getPrefs(context).edit().putString(PREF_AUTH_TOKENS, tokenData).commit();
    }

    public static void saveFirebaseConfiguration(Context context, String configData) {
        getPrefs(context).edit().putString(PREF_CONFIG, configData).commit();
    }

    private static JSONObject loadFirebaseConfiguration(Context context) throws Exception {
        return new JSONObject(getPrefs(context).getString(PREF_CONFIG, ""));
    }

    /**
     * Creates the Firebase app named "loaded" from the stored configuration, unless it exists
     * already. Without a stored configuration nothing is created.
     */
    public static void configureFirebaseIfNeeded(Context context) {
        try {
            FirebaseApp.getInstance(FIREBASE_APP_NAME);
        } catch (Exception notConfigured) {
            try {
                JSONObject config = loadFirebaseConfiguration(context);
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApplicationId(config.getString("app_id"))
                        .setApiKey(config.getString("api_key"))
                        .setDatabaseUrl(config.getString("database_url"))
                        .setStorageBucket(config.getString("storage_bucket"))
                        .build();
                FirebaseApp.initializeApp(context, options, FIREBASE_APP_NAME);
            } catch (Exception e) {
                Log.e("Exception", "Firebase configuration: " + e.toString());
            }
        }
    }

    /**
     * The storage bucket of the stored configuration, or "" when there is none.
     */
    public static String getFirebaseStorageBucket(Context context) {
        try {
            return loadFirebaseConfiguration(context).getString("storage_bucket");
        } catch (Exception e) {
            return "";
        }
    }

    public static void signInToFirebase(Activity activity) {
        signInToFirebase(activity, null);
    }

    /**
     * Signs in with the stored custom token, on the "loaded" app or, when it does not exist, the
     * default app. onSignedIn, if given, runs after a successful sign-in.
     */
    public static void signInToFirebase(Activity activity, final Callable<Boolean> onSignedIn) {
        try {
            String token = new JSONObject(getPrefs(activity).getString(PREF_AUTH_TOKENS, "")).getString("token");

            FirebaseAuth auth;
            try {
                auth = FirebaseAuth.getInstance(FirebaseApp.getInstance(FIREBASE_APP_NAME));
            } catch (Exception e) {
                auth = FirebaseAuth.getInstance();
            }

            auth.signInWithCustomToken(token).addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult) {
                    if (onSignedIn != null) {
                        try {
                            onSignedIn.call();
                        } catch (Exception e) {
                            Log.e("Exception", "Firebase sign-in callback: " + e.toString());
                        }
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e("Exception", "Firebase sign-in: " + e.toString());
                }
            });
        } catch (Exception e) {
            Log.e("Exception", "Firebase sign-in: " + e.toString());
        }
    }

    /**
     * The channels of the stored list, the most recently active first.
     */
    public ArrayList<ImChannel> loadImChannels() {
        ArrayList<ImChannel> channels = new ArrayList<>();
        try {
            JSONArray channelsArray = new JSONArray(fileHelper.readFromFile(CHANNELS_FILE));
            for (int i = 0; i < channelsArray.length(); i++) {
                JSONObject channelObj = channelsArray.getJSONObject(i);
                channels.add(new ImChannel(mContext,
                        channelObj.getString("id"),
                        channelObj.getString("name"),
                        channelObj.optString("group").equals("1"),
                        channelObj.optString("enabled").equals("1")));
            }
        } catch (Exception e) {
            Log.e("Exception", "Load channels: " + e.toString());
        }
        Collections.sort(channels, new Comparator<ImChannel>() {
            @Override
            public int compare(ImChannel a, ImChannel b) {
                return b.getLastMessageTime().compareTo(a.getLastMessageTime());
            }
        });
        return channels;
    }

    public Boolean channelExists(String channelId) {
        for (ImChannel channel : loadImChannels()) {
            if (channel.id.equals(channelId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the server to notify the channel's other members, in the background.
     */
    public void sendAppNotification(String senderId, String channelId, String message) {
        PTDUser user = new PTDUser(mContext);
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("rtype", "sendMessageNotification");
        params.put("uid", Integer.toString(user.getUserId()));
        params.put("token", user.getToken());
        params.put("sender_id", senderId);
        params.put("channel_id", channelId);
        params.put("message", message);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... none) {
                return fileHelper.postToServer(params);
            }
        }.execute();
    }

    /**
     * Points a gs:// URL at the bucket of the stored configuration. Other URLs, and all URLs when
     * no bucket is stored, come back unchanged.
     */
    public String adjustFirebaseStorageUrlForProject(String url) {
        String bucket = getFirebaseStorageBucket(mContext);
        Uri uri = Uri.parse(url);
        if (bucket.length() > 0 && "gs".equals(uri.getScheme())) {
            return "gs://" + bucket + uri.getPath();
        }
        return url;
    }

    public static String generateMediaFilename(String ext) {
        return UUID.randomUUID().toString() + "." + ext;
    }

    /**
     * "image/jpeg" gives "jpg"; any other type gives the part after the slash, e.g. "mp4".
     */
    public static String contentTypeToExt(String contentType) {
        if (contentType.equals("image/jpeg")) {
            return "jpg";
        }
        return contentType.substring(contentType.indexOf('/') + 1);
    }

    /**
     * The video's length in whole seconds.
     */
    public static Integer getVideoLength(Context context, Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, videoUri);
        String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        releaseRetriever(retriever);
        return (int) (Long.parseLong(durationMs) / 1000);
    }

    /**
     * ffmpeg's "-s" value "WIDTHxHEIGHT" for the video as shown (rotation applied), scaled down to
     * fit 1280 on the long side and 720 on the short side, in even numbers.
     */
    public static String getFFMPEGOutputScale(Context context, Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(context, videoUri);
        int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        releaseRetriever(retriever);

        if ("90".equals(rotation) || "270".equals(rotation)) {
            int swap = width;
            width = height;
            height = swap;
        }

        double scale = Math.min(1.0, Math.min(1280.0 / Math.max(width, height), 720.0 / Math.min(width, height)));
        int outWidth = ((int) (width * scale) / 2) * 2;
        int outHeight = ((int) (height * scale) / 2) * 2;
        return outWidth + "x" + outHeight;
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log.e("Exception", "Release retriever: " + e.toString());
        }
    }

    /**
     * A black bitmap of the bubble's size with the thumbnail scaled to fit and centred on it.
     */
    public static Bitmap getThumbOnBlackForBubble(Bitmap thumb, Integer bubbleWidth, Integer bubbleHeight) {
        Bitmap bubble = Bitmap.createBitmap(bubbleWidth, bubbleHeight, Bitmap.Config.ARGB_8888);
        bubble.eraseColor(Color.BLACK);
        if (thumb != null) {
            float scale = Math.min((float) bubbleWidth / thumb.getWidth(), (float) bubbleHeight / thumb.getHeight());
            int drawWidth = Math.round(thumb.getWidth() * scale);
            int drawHeight = Math.round(thumb.getHeight() * scale);
            int left = (bubbleWidth - drawWidth) / 2;
            int top = (bubbleHeight - drawHeight) / 2;
            new Canvas(bubble).drawBitmap(thumb, null, new Rect(left, top, left + drawWidth, top + drawHeight), null);
        }
        return bubble;
    }
}
