/*
 * Keeps the current user's ids, login token, account type and chosen client, program and event in
 * two places: in memory, and in the shared "com.taldarel" preferences file that the settings
 * screen and notification service also read. The constructor calls loadUser, so every new instance
 * starts from the stored values, and the field initializers only hold until that call. Setters
 * write one key each and loadUser reads them all back. resetAndReauth clears the login keys, signs
 * out of Firebase and hands back an intent to the authentication screen. The version-code pair
 * lets callers act once per installed app version.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Holds the signed-in user's ids, token and selections, mirrored in the "com.taldarel"
 * preferences file. Every setter updates the field and then saves it with apply(), so the disk
 * write happens asynchronously.
 */
public class PTDUser
{

    /**
     * loadUser overwrites this in the constructor. The stored default of 0 means no user, and
     * loadUser reports failure in that case.
     */
    int userId = 0;
    int clientId = 0;
    int trainerId = 0;
    int programId = 0;
    int eventId = 0;
    /**
     * Defaults to 1, not 0, both here and when loadUser finds no stored value.
     */
    int programNumber = 1;
    String programTitle = "";
    String clientUserName = "";
    /**
     * "none" marks a missing login: loadUser treats it like a zero userId, and resetAndReauth
     * writes it back.
     */
    String token = "none";
    /**
     * Only a starting value: loadUser replaces it with the stored type, or "" when none is saved,
     * so a fresh install reads "" rather than "client".
     */
    String type = "client";
    String userName = "";

    /**
     * Needed for every preferences lookup, package query and the returned intent, and it must be
     * non-null before the constructor calls loadUser.
     */
    Context mContext;

    public PTDUser(Context context) {
        mContext = context;

        loadUser();
    }

    private SharedPreferences getPrefs(Context context)
    {
        // Opens the same named private file on each call, so every read and write in this class
        // goes to the store the other screens share.
        return context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
    }

    //Getters, Setters:
    public String getUserName() { return this.userName; }

    public void setUserName(String userName)
    {
        this.userName = userName;

        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putString("userName", userName);
        editor.apply();
    }

    public void setClientId(int cluid)
    {
        this.clientId = cluid;

        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putInt("clientId", cluid);
        editor.apply();
    }
    public int getClientId()
    {
        return clientId;
    }

    public void setEventId(int eventId)
    {
        this.eventId = eventId;

        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putInt("eventId", eventId);
        editor.apply();
    }
    public int getEventId()
    {
        return eventId;
    }

    public void setTrainerId(int truid)
    {
        this.trainerId = truid;

        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putInt("trainerId", truid);
        editor.apply();
    }
    public int getTrainerId()
    {
        return trainerId;
    }

    public void setProgramId(int prid)
    {
        this.programId = prid;
        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putInt("programId", prid);
        editor.apply();
    }
    public int getProgramId() {
        return programId;
    }

    public void setProgramNumber(int prnm)
    {
        this.programNumber = prnm;
        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putInt("programNumber", prnm);
        editor.apply();
    }
    public int getProgramNumber() { return programNumber; }

    public void setUserId(int uid)
    {
        this.userId = uid;

        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putInt("userId", uid);
        editor.apply();
    }
    public int getUserId()
    {
        return userId;
    }

    public void setType(String type)
    {
        this.type = type;

        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putString("type", type);
        editor.apply();
    }
    public String getType()
    {
        return type;
    }

    public void setClientUserName(String name)
    {
        this.clientUserName = name;

        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putString("clientUserName", name);
        // Also files the name under a per-client key built from the current clientId, so
        // setClientId must be called first: with clientId 42 the name lands under "username42",
        // and with the default 0 under "username0".
        editor.putString("username"+Integer.toString(this.clientId), this.clientUserName);
        editor.apply();
    }
    public String getClientUserName()
    {
        return clientUserName;
    }

    public void setProgramTitle(String title)
    {
        this.programTitle = title;
        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putString("programTitle", title);
        editor.apply();
    }
    public String getProgramTitle()
    {
        return programTitle;
    }

    public void setToken(String token)
    {
        this.token = token;

        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        editor.putString("token", token);
        editor.apply();
    }
    public String getToken()
    {
        return token;
    }

    //Load User:
    public boolean loadUser()
    {
        // Starts true and is cleared when the stored login is incomplete or a read throws; fields
        // read before a failure keep their new values.
        boolean result = true;
        try
        {
            userId = (getPrefs(mContext).getInt("userId", 0));
            token = (getPrefs(mContext).getString("token", "none"));
            type = (getPrefs(mContext).getString("type", ""));
            clientId = (getPrefs(mContext).getInt("clientId", 0));
            eventId = (getPrefs(mContext).getInt("eventId", 0));
            trainerId = (getPrefs(mContext).getInt("trainerId", 0));
            programNumber = (getPrefs(mContext).getInt("programNumber", 1));
            programId = (getPrefs(mContext).getInt("programId", 0));
            clientUserName = (getPrefs(mContext).getString("clientUserName", ""));
            programTitle = (getPrefs(mContext).getString("programTitle", ""));
            userName = (getPrefs(mContext).getString("userName", ""));

            //Authenticate if no valid user found:
            if(token.equals("none") || userId==0)
            {
                // Both a token and a non-zero id are required, so a stored userId of 12 with token
                // "none" still returns false.
                result = false;
            }
        }
        catch(Exception e)
        {
            // A read that throws, such as a key saved earlier with a different type, lands here
            // and counts as no valid user.
            Log.e("Exception", "Load user failed: " + e.toString());
            result = false;
        }
        return result;
    }

    //Reset and reauthenticate:
    public Intent resetAndReauth()
    {
        //reset settings
        SharedPreferences.Editor editor = getPrefs(mContext).edit();
        // Only the login keys, client id, client name and firstLaunch are cleared; program, event,
        // type and user name stay stored, and this object's in-memory fields are not changed.
        editor.putInt("userId", 0);
        editor.putInt("clientId", 0);
        editor.putInt("trainerId", 0);
        editor.putString("token", "none");
        editor.putString("firstLaunch", "first");
        editor.putString("clientUserName", "");
        // commit() writes synchronously, unlike the setters' apply(), so the cleared token and ids
        // are on disk before the caller starts the returned intent, and a PTDUser created
        // afterwards gets false from loadUser.
        editor.commit();

        //firebase sign out:
        try {
            // Looks up a second Firebase app registered as "loaded" and signs out of it as well as
            // the default app; if no such app exists the lookup throws, and the catch signs out of
            // the default app only.
            FirebaseApp loaded = FirebaseApp.getInstance("loaded");
            FirebaseAuth.getInstance(loaded).signOut();
            FirebaseAuth.getInstance().signOut();
        } catch (Exception e) {
            FirebaseAuth.getInstance().signOut();
        }

        //reauth
        Intent authIntent = new Intent(mContext, Authenticate.class);
        // The caller must start this intent: Settings, for example, starts it and then finishes
        // itself.
        return authIntent;
    }


    //Greeting things:
    public Boolean hasLoggedInThisVersion()
    {
        // True only when a version code was saved earlier and equals the installed one. The stored
        // default 0 means nothing was saved, so the first launch gives false.
        Boolean hasLoggedIn = false;
        try {
            //Get current version code of app:
            PackageManager manager = mContext.getPackageManager();
            PackageInfo pInfo = manager.getPackageInfo(mContext.getPackageName(), 0);
            // The integer version code of the installed package: a build with a different code
            // makes the comparison fail until saveLastLoggedInVersionCode runs again.
            int verCode = pInfo.versionCode;

            //saved version code of app from last launch:
            int lastVerCode = getPrefs(mContext).getInt("versionCode", 0);

            //for checking against last logged in version, to decide to show or not:
            if (lastVerCode > 0 && lastVerCode == verCode) {
                hasLoggedIn = true;
            }
        }
        catch(Exception e)
        {
            //false if issue
            hasLoggedIn = false;
        }
        return hasLoggedIn;
    }


    /**
     * Records the installed version code so later hasLoggedInThisVersion calls return true for
     * this build; on failure the previously saved value stays.
     */
    public void saveLastLoggedInVersionCode()
    {
        //Save current version code of app:
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo pInfo = manager.getPackageInfo(mContext.getPackageName(), 0);
            int verCode = pInfo.versionCode;

            SharedPreferences.Editor editor = getPrefs(mContext).edit();
            editor.putInt("versionCode", verCode);
            editor.apply();
        }
        catch (Exception e)
        {
            //nothing if failed
        }
    }

}
