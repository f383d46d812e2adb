/*
 * Runs the sign-in screen: when PTDUser already holds a client id, a non-empty token and a login
 * for this version, it goes straight to TrainerSelector; otherwise it shows the login form. The
 * login button starts AsyncTaskRunner, which posts the email and password in the background and
 * then, on the UI thread, parses the JSON reply into user and trainersArray. It then saves
 * preferences, colors and Firebase data, and starts GCM registration. Only when AsynchRegister
 * finishes does goToNextActivity pick the next screen, so it relies on the trainersArray and user
 * fields filled in earlier by parseDealWithReturnId.
 */
package com.taldarel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.auth.FirebaseAuth;
import com.taldarel.support.instantMessenger.ImHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Authenticate extends Activity {

    /**
     * Set by parseDealWithReturnId from the login reply and read later by clientChooseTrainer; it
     * stays null until a reply has been parsed that far.
     */
    JSONArray trainersArray;
    /**
     * mContext is the activity itself, set in onCreate; context below is the application context,
     * set only in googlePlayRegistration and then used by AsynchRegister and storeRegistrationId.
     */
    Context mContext;
    PTDUser user;
    CustomColors colors;
    Context context;

    /*
    Google Play Services Reg Stuff on its own
     */
    GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Key for the GCM registration id in the "com.taldarel" preferences file; PROPERTY_APP_VERSION
     * stores the versionCode it was saved under.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog so its result can be told apart from
     * other activity results.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    AtomicInteger msgId = new AtomicInteger();
    SharedPreferences prefs;
    String regid;
    static final String TAG = "GCMDemo";
    TextView mDisplay;
    Button loginButton;
    private FirebaseAuth mAuth;
    String eToToast = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        user = new PTDUser(mContext);
        colors = new CustomColors(mContext);
        // All three checks must pass to skip the form; a zero client id, an empty token or a login
        // from an older version falls through to a fresh login.
        if(user.getClientId() != 0 && !user.getToken().equals("") && user.hasLoggedInThisVersion()) {
            //start next activity and return
            Intent authIntent = new Intent(this, TrainerSelector.class);
            startActivity(authIntent);
            finish();
        } else {
            // Called before the layout is set, so a partial earlier session is cleared before the
            // user can submit new details.
            user.resetAndReauth(); //flag for relogin
            setContentView(R.layout.authenticate_layout);
            loginButton = (Button) findViewById(R.id.loginButton);
            // Restyles the selector background's first two children with a 2 px black stroke and
            // sets black text; the casts assume the button background is a StateListDrawable of
            // GradientDrawables.
            if (BuildConfig.LOGINBUTTONBLACK) {
                StateListDrawable drawable = (StateListDrawable) loginButton.getBackground();
                DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState)
                        drawable.getConstantState();
                Drawable[] drawableItems = dcs.getChildren();
                GradientDrawable gradientDrawablePressed = (GradientDrawable) drawableItems[0];
                GradientDrawable gradientDrawableNormal = (GradientDrawable) drawableItems[1];
                gradientDrawablePressed.setStroke(2, Color.BLACK); //set stroke width and color
                gradientDrawableNormal.setStroke(2, Color.BLACK);
                loginButton.setTextColor(Color.BLACK);
            }


            setColors();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    public void setColors() {
    }
    public void asynchLogin(View view) {
        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.execute();

    }
    /**
     * Runs inside AsyncTaskRunner.doInBackground; it reads the two fields, posts an "auth" form
     * request and returns the raw reply body. Any exception, including a missing metadata bundle
     * or a network error, becomes the "noInternet" sentinel string.
     */
    public String getUserIdEmailPass() {
        String rType = "auth";
        String returnedString;
        try {
            EditText emailHolder = (EditText)findViewById(R.id.emailField);
            EditText passwordHolder = (EditText)findViewById(R.id.passwordField);
            String email = emailHolder.getText().toString();
            String password = passwordHolder.getText().toString();
            //get the trainer_id from the manifest
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // Read from the manifest meta-data key "com.taldarel.trainer". If that key is
            // absent, getString returns null and String.valueOf posts "null".
            String appOfTrainerId = bundle.getString("com.taldarel.trainer");
            // LinkedHashMap keeps the parameters in insertion order, so the body always reads
            // rtype, email, password, app_of_trainer_id, bundle_id.
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("rtype", rType);
            params.put("email", email);
            params.put("password", password);
            params.put("app_of_trainer_id", appOfTrainerId);
	        params.put("bundle_id", getApplicationContext().getPackageName()); //uniquely identifies app
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String,Object> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            URL url = new URL("https://api.trainer-service.example/app_server_android.php");
            HttpURLConnection ptdConnection = (HttpURLConnection)url.openConnection();
            ptdConnection.setRequestMethod("POST");
            ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is taken from the encoded UTF-8 bytes, not the character count, so it
            // stays correct for non-ASCII input.
            ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            ptdConnection.setDoOutput(true);
            ptdConnection.getOutputStream().write(postDataBytes);
            InputStream in = ptdConnection.getInputStream();
            returnedString = convertStreamToString(in);

        } catch (Exception e) {
            // onPostExecute tests for this exact string to show the connection-problem toast.
            returnedString = "noInternet";
            Log.e("Exception", "internet prob: " + e.toString());
        }
        return returnedString;
    }
    /**
     * Copies the reply's user_id, token, type, trainers and name into user and trainersArray, and
     * returns the id. Fields are set in order, so an exception partway leaves the earlier ones
     * written and later ones untouched.
     */
    public int parseDealWithReturnId(String dataString) {
        int returnUserId = 0;
        try {
            JSONObject dataObject = new JSONObject(dataString);
            // optString gives "" for a missing key and parseInt("") throws, so a reply without
            // user_id lands in the catch and returns 0, which the caller treats as bad
            // credentials.
            returnUserId = Integer.parseInt(dataObject.optString("user_id"));
            user.setUserId(Integer.parseInt(dataObject.optString("user_id")));
            user.setToken(dataObject.optString("token"));
            user.setType(dataObject.optString("type"));
            // The trainers value is read as a string and parsed again, so the reply may carry it
            // either as a JSON array or as a string holding one.
            trainersArray = new JSONArray(dataObject.optString("trainers"));
            // Only with exactly one trainer is the trainer id known here; with zero or several it
            // stays as it was, and goToNextActivity sends a client to clientChooseTrainer.
            if(trainersArray.length() == 1) {
                JSONObject theTrainer = trainersArray.getJSONObject(0);
                user.setTrainerId(Integer.parseInt(theTrainer.optString("user_id")));
            }
            user.setUserName(dataObject.optString("name"));
        } catch (Exception e){
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return returnUserId;
    }

    /**
     * Reads the whole stream line by line; on any read error it returns null, which onPostExecute
     * handles like "noInternet".
     */
    public String convertStreamToString(InputStream is) {

        String result = null;

        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                // readLine strips line endings, so each line gets "\n" back, including the last
                // one.
                total.append(line + "\n");
            }
            is.close();
            result = total.toString();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return result;
    }
    /**
     * Writes the marker into the shared "com.taldarel" file; commit writes it synchronously before
     * returning.
     */
    private void setFirstLaunchFlag() {
        SharedPreferences prefs;
        prefs = getSharedPreferences(
                "com.taldarel", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("firstLaunch", "not first");
        edit.commit();
    }
    /**
     * Returns the SHA-1 digest as lowercase hex, 40 characters for the 20-byte digest.
     */
    public String toSHA1(byte[] convertme) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return byteArrayToHexString(md.digest(convertme));
    }
    /**
     * Builds two hex digits per byte, padding with a leading zero where needed.
     */
    public String byteArrayToHexString(byte[] b){
        String result = "";
        for (int i=0; i < b.length; i++) {
            result +=

                    Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }
    /**
     * Passes the reply's "colors" value, or "" when the key is absent, to CustomColors; a reply
     * that is not valid JSON is only logged.
     */
    public void saveColors(String gotString) {
        try {
            JSONObject dataObject = new JSONObject(gotString);
            String colorString = dataObject.optString("colors");
            colors.updateFromServer(colorString);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }
/*
GCM registration stuff
 */
    public void googlePlayRegistration() {
        // Must be set before registerInBackground, since AsynchRegister falls back to this context
        // for GoogleCloudMessaging and stores the id with it.
        context = getApplicationContext();
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            registerInBackground();
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }
    public void firebaseSetup(String fromServer) {
        try {
            JSONObject dataObject = new JSONObject(fromServer);
            String firebaseTokenData = dataObject.optString("firebase_auth_tokens");
            ImHelper.saveFirebaseAuthTokens(mContext, firebaseTokenData);
            String firebaseConfigData = dataObject.optString("firebase_config");
            ImHelper.saveFirebaseConfiguration(mContext, firebaseConfigData);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        // These two calls sit outside the try, so Firebase is configured and signed in even when
        // the reply could not be parsed.
        ImHelper.configureFirebaseIfNeeded(mContext);
        ImHelper.signInToFirebase(this);

    }
    /**
     * Returns true only when Play Services reports SUCCESS. A recoverable error shows the system
     * dialog, and an unsupported device gets a toast and the activity finishes; both return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getBaseContext(), "This device is not supported", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId(Context context) {

        final SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // When no version was stored, the MIN_VALUE default is compared with the current
        // versionCode, so an id saved by an older build is reported as "".
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    /**
     * Reads versionCode from the package manager; the lookup of the app's own package is wrapped
     * in a RuntimeException if it fails.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /* Fetching reg Id so that we can use Google Services for GCM messages */
    private void registerInBackground() {
        AsynchRegister runner = new AsynchRegister();
        runner.execute();
    }

    /**
     * Registers with GCM off the UI thread, then hands control back to the UI thread to choose the
     * next screen.
     */
    private class AsynchRegister extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // register blocks on the network, which is why it runs here; an IOException skips
                // both sending and storing the id.
                regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID=" + regid;

		        // Failures inside this call are caught there and ignored, so the id is still
		        // stored locally afterwards.
		        sendRegistrationIdToBackend();

                // Persist the regID - no need to register again.
                storeRegistrationId(context, regid);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            // Runs whether registration succeeded or failed; the message is not used, so
            // navigation never waits on a valid id.
            goToNextActivity();
        }
    }

    /**
     * Saving the versionCode next to the id lets getRegistrationId drop the id after an app
     * update.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    /**
     * A client with a known trainer (for example trainer id 7 from a one-trainer reply) goes to
     * MainActivity with client id = user id. Any non-client type becomes its own trainer and goes
     * to TrainerSelector.
     */
    private void goToNextActivity() {
        if(user.getType().equals("client") && user.getTrainerId() > 0) {
            user.setClientId(user.getUserId());
            Intent authIntent = new Intent(getBaseContext(), MainActivity.class);
            startActivity(authIntent);
            finish();
        } else if(!user.getType().equals("client")) {
            user.setTrainerId(user.getUserId());
            Intent authIntent = new Intent(getBaseContext(), TrainerSelector.class);
            startActivity(authIntent);
            finish();
        } else {
            // Reached only by a client whose trainer id is not above zero.
            clientChooseTrainer();
        }
    }
    /**
     * Builds two lists from trainersArray in one loop: Trainer objects for ids and display names
     * for the dialog. A missing name part gives "" around the space.
     */
    private void clientChooseTrainer() {
        try {
            final ArrayList<Trainer> trainers = new ArrayList<>(trainersArray.length());
            ArrayList<String> trainersList = new ArrayList<>();
            // With no trainers the user only sees "Invalid account" and stays on this screen.
            if(trainersArray.length() > 0) {
                for (int i = 0; i < trainersArray.length(); i++) {
                    JSONObject jsonTrainer = trainersArray.getJSONObject(i);
                    Trainer thisTrainer = new Trainer();
                    String trainerName = jsonTrainer.optString("first_name") + " " + jsonTrainer.optString("surname");
                    thisTrainer.setName(trainerName);
                    thisTrainer.setId(Integer.parseInt(jsonTrainer.optString("user_id")));
                    trainers.add(thisTrainer);
                    trainersList.add(trainerName);
                }
                CharSequence[] trainerNames = trainersList.toArray(new CharSequence[trainersList.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select Current Trainer");
                builder.setItems(trainerNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes trainers directly, because both lists are filled in
                        // the same loop and in the same order.
                        user.setTrainerId(trainers.get(which).getId());
                        user.setClientId(user.getUserId());
                        Intent authIntent = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(authIntent);
                        finish();
                    }
                });
                builder.show();
            } else {
                String toastMess = "Invalid account";
                Toast.makeText(getBaseContext(), toastMess, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts a "regGCMId" request with the token, user id, package name and new registration id on
     * the AsynchRegister thread; the reply is only logged and any exception is dropped.
     */
    private void sendRegistrationIdToBackend() {
	    try {
		    String rType = "regGCMId";
		    Map<String,Object> params = new LinkedHashMap<>();
		    params.put("rtype", rType);
		    params.put("token", user.getToken());
		    params.put("uid", Integer.toString(user.getUserId()));
		    // The package name is sent under the apns_bundle_id key here, while the login request
		    // calls the same value bundle_id.
		    params.put("apns_bundle_id", getApplicationContext().getPackageName()); //uniquely identifies app
		    params.put("regid", regid);
		    StringBuilder postData = new StringBuilder();
		    for (Map.Entry<String,Object> param : params.entrySet()) {
			    if (postData.length() != 0) postData.append('&');
			    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
			    postData.append('=');
			    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		    }
		    byte[] postDataBytes = postData.toString().getBytes("UTF-8");

		    URL url = new URL("https://api.trainer-service.example/app_server_android.php");
		    HttpURLConnection ptdConnection = (HttpURLConnection)url.openConnection();
		    ptdConnection.setRequestMethod("POST");
		    ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
		    ptdConnection.setDoOutput(true);
		    ptdConnection.getOutputStream().write(postDataBytes);
		    InputStream in = ptdConnection.getInputStream();
		    String returnedString = convertStreamToString(in);
		    Log.d("PTD", "ret gcm " + returnedString);

	    } catch (Exception e) {

	    }


    }

    /**
     * Drives one login: onPreExecute shows a blocking progress dialog, doInBackground fetches the
     * reply, and onPostExecute dismisses it and handles the result on the UI thread.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        ProgressDialog dialog;
        List<Exception> exceptions = new ArrayList<>();
        @Override
        protected String doInBackground(String... params) {
            // Starts as "" so that a reply lost to a thrown exception is passed on as empty rather
            // than null.
            String theData = "";
            try {
                theData = getUserIdEmailPass();
            }
            catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }

            return theData;
        }

        @Override
        protected void onPostExecute(String gotString) {
            // the response carries auth tokens, so only its length is logged
            Log.d("PTD", " 1 " + (gotString == null ? 0 : gotString.length()));
            for(Exception e : exceptions) {
                Log.e("Exception", e.toString());
            }

            // The dialog is created in onPreExecute, which always runs first, so it is non-null
            // here.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // null comes from convertStreamToString failing and "noInternet" from
            // getUserIdEmailPass failing; both get the same toast.
            if (gotString == null || gotString.equals("noInternet")) {
                String toastMess = "There was a problem with your internet connection";
                Toast.makeText(getBaseContext(), toastMess, Toast.LENGTH_LONG).show();
            } else {
                int userId = parseDealWithReturnId(gotString);
                // 0 means no user or an unparsable reply. An id of 1 matches neither branch, so
                // nothing more happens and no screen change follows.
                if (userId == 0) {
                    String toastMessage = "Sorry, there is no user for that email and password. Please check your details and try again.";
                    Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG).show();
                } else if(userId != 1) {
                    // Stored under the same "com.taldarel" preferences file that the GCM id
                    // and first-launch flag use.
                    SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("userId", userId);
                    // The userId and this "version15" marker share the "com.taldarel" file with
                    // the GCM keys.
                    edit.putString("version15", "yes");
                    edit.commit();
                    saveColors(gotString);
                    setFirstLaunchFlag();
                    user.saveLastLoggedInVersionCode();
                    firebaseSetup(gotString);
                    // Kept last because navigation happens only when its background registration
                    // finishes.
                    googlePlayRegistration();

                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Created with indeterminate progress and shown before doInBackground starts.
            dialog = ProgressDialog.show(Authenticate.this, "Contacting Server", "Please wait a moment while your email and password are checked", true);
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

}
