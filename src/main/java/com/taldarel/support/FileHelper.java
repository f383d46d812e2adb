package com.taldarel.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Files in the app's private storage, string arrays in the "com.taldarel" preferences, the
 * network check and the form post to the app server.
 */
public class FileHelper {

    private static final String SERVER_URL = "https://www.coach-server.example/app_server_android.php";

    Context mContext;

    public FileHelper(Context context) {
        mContext = context;
    }

    /**
     * Posts the map as a form (fields in the map's order, UTF-8 url-encoded) and returns the reply
     * body, each line followed by "\n". Any exception returns "noInternet".
     */
    public String postToServer(Map<String, ?> params) {
        String returnString;
        try {
            StringBuilder postData = new StringBuilder();
            for (Map.Entry<String, ?> param : params.entrySet()) {
                if (postData.length() != 0) postData.append('&');
                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            URL url = new URL(SERVER_URL);
            HttpURLConnection ptdConnection = (HttpURLConnection) url.openConnection();
            ptdConnection.setRequestMethod("POST");
            ptdConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            ptdConnection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            ptdConnection.setDoOutput(true);
            ptdConnection.getOutputStream().write(postDataBytes);

            InputStream in = ptdConnection.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append("\n");
            }
            in.close();
            returnString = total.toString();
        } catch (Exception e) {
            Log.e("Exception", "internet prob: " + e.toString());
            returnString = "noInternet";
        }
        return returnString;
    }

    /**
     * Only connected WIFI or MOBILE networks count.
     */
    public boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Replaces the file of that name in the app's private files folder.
     */
    public void writeToFile(String data, String filename) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    mContext.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Lines are joined with no separator. Returns "prob" when the file is missing or unreadable.
     */
    public String readFromFile(String filename) {
        String ret;
        try {
            InputStream inputStream = mContext.openFileInput(filename);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String receiveString;
            StringBuilder stringBuilder = new StringBuilder();
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString);
            }
            inputStream.close();
            ret = stringBuilder.toString();
        } catch (FileNotFoundException e) {
            Log.e("FileHelper", "File not found: " + e.toString());
            ret = "prob";
        } catch (IOException e) {
            Log.e("FileHelper", "Can not read file: " + e.toString());
            ret = "prob";
        }
        return ret;
    }

    /**
     * Serializes the map to "<filename>.ser" in the private files folder.
     */
    public void writeMapToFile(Map<String, String> map, String filename) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(
                    mContext.openFileOutput(filename + ".ser", Context.MODE_PRIVATE));
            out.writeObject(new LinkedHashMap<String, String>(map));
            out.close();
        } catch (IOException e) {
            Log.e("Exception", "Map write failed: " + e.toString());
        }
    }

    /**
     * Reads a map written by writeMapToFile; null when the file is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> readMapFromFile(String filename) {
        Map<String, String> map = null;
        try {
            ObjectInputStream in = new ObjectInputStream(mContext.openFileInput(filename + ".ser"));
            map = (Map<String, String>) in.readObject();
            in.close();
        } catch (Exception e) {
            Log.e("Exception", "Map read failed: " + e.toString());
        }
        return map;
    }

    /**
     * Deletes a file of the private files folder by its full name.
     */
    public boolean deleteFile(String filename) {
        return mContext.deleteFile(filename);
    }

    public boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * A File named filename in the folder of that name under the app's external files folder,
     * which is created when missing. The file itself is not created.
     */
    public File createFile(String filename, String folder) {
        File dir = new File(mContext.getExternalFilesDir(null), folder);
        dir.mkdirs();
        return new File(dir, filename);
    }

    /**
     * Reads an array stored as "<name>_size" plus "<name>_0" .. in the "com.taldarel" preferences,
     * the layout MainActivity uses. No stored array gives an empty array.
     */
    public String[] loadArray(String arrayName) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        int size = prefs.getInt(arrayName + "_size", 0);
        String[] array = new String[size];
        for (int i = 0; i < size; i++) {
            array[i] = prefs.getString(arrayName + "_" + i, null);
        }
        return array;
    }

    /**
     * Stores the array in the layout loadArray reads, clearing entries past its new length.
     */
    public boolean saveArray(String[] array, String arrayName) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        int oldSize = prefs.getInt(arrayName + "_size", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.length);
        for (int i = 0; i < array.length; i++) {
            editor.putString(arrayName + "_" + i, array[i]);
        }
        for (int n = array.length; n < oldSize; n++) {
            editor.remove(arrayName + "_" + n);
        }
        return editor.commit();
    }

    /**
     * Appends value to the stored array unless it is already there.
     */
    public void addToSavedArrayNoDuplicate(String value, String arrayName) {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : loadArray(arrayName)) {
            list.add(s);
        }
        if (!list.contains(value)) {
            list.add(value);
            saveArray(list.toArray(new String[list.size()]), arrayName);
        }
    }

    /**
     * Removes every occurrence of value from the stored array.
     */
    public void removeFromArray(String arrayName, String value) {
        ArrayList<String> list = new ArrayList<String>();
        for (String s : loadArray(arrayName)) {
            if (s == null || !s.equals(value)) {
                list.add(s);
            }
        }
        saveArray(list.toArray(new String[list.size()]), arrayName);
    }

    /**
     * The "/"-separated parts of a path or url; the last one is the file name.
     */
    public static String[] splitPath(String path) {
        return path.split("/");
    }

    /**
     * The file system path behind a file:// uri, or behind a content:// uri by its MediaStore
     * data column.
     */
    public static String getFilePath(Context context, Uri uri) throws URISyntaxException {
        String path = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (path == null) {
            throw new URISyntaxException(uri.toString(), "no file path for this uri");
        }
        return path;
    }

    /**
     * Deletes the file a file:// uri points at.
     */
    public static boolean deleteFileAtUri(Uri uri) {
        return new File(uri.getPath()).delete();
    }
}
