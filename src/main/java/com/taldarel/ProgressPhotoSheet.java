/*
 * Builds a two-column photo grid from a JSON sheet stored on the device. onCreate sets up the user
 * and FileHelper. loadPhotos then finds the current client's sheet id in shared preferences, reads
 * that file and fills photos. Only after that is the grid adapter built, with that list and a
 * per-column width. Failures are logged, not shown, which can leave an empty or partial grid.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.GridView;

import com.taldarel.support.FileHelper;
import com.taldarel.support.GridViewImageAdapter;
import com.taldarel.support.Photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the stored progress photo sheet, "PTD_progress_photo_sheet_<id>.txt" as MainActivity
 * writes it: [{name, date (epoch seconds), filename, url}], two to a row. GridViewImageAdapter
 * opens ProgressPhotoFullscreen when a photo is tapped.
 */
public class ProgressPhotoSheet extends AppCompatActivity {

    /**
     * The number of grid columns; the screen width is also divided by it for each image.
     */
    static final int COLUMNS = 2;

    Context mContext;
    PTDUser user;
    FileHelper fileHelper;

    /**
     * GridViewImageAdapter receives this same list.
     */
    ArrayList<Photo> photos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            mContext = this;
            user = new PTDUser(mContext);
            fileHelper = new FileHelper(mContext);

            setContentView(R.layout.progress_photo_sheet_coaching);
            setTitle(R.string.progress_photos_coaching);
            new CustomColors(mContext).updateScreen(this);

            loadPhotos();

            // Each column is an equal share of the screen width.
            int imageWidth = getResources().getDisplayMetrics().widthPixels / COLUMNS;

            GridView gridView = (GridView) findViewById(R.id.photo_grid_coaching);
            gridView.setAdapter(new GridViewImageAdapter(this, photos, imageWidth));

        } catch (Exception e) {
            // Any failure during setup, including one before the grid exists, is only logged, so
            // the screen may stay empty.
            Log.e("Exception", "progress photos: " + e.toString());
        }
    }

    public void loadPhotos() {

        // The sheet id is the one MainActivity stored for this client.
        SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // A missing key gives id 0. For example, a stored id of 7 reads
        // PTD_progress_photo_sheet_7.txt, and no stored id reads PTD_progress_photo_sheet_0.txt.
        int progressPhotoSheetId = prefs.getInt("PPIdForUser" + Integer.toString(user.getClientId()), 0);
        String fileName = "PTD_progress_photo_sheet_" + progressPhotoSheetId + ".txt";

        // Cleared first, so calling loadPhotos again does not duplicate entries.
        photos.clear();
        try {
            JSONArray photoArray = new JSONArray(fileHelper.readFromFile(fileName));
            for (int i = 0; i < photoArray.length(); i++) {
                JSONObject photoObject = photoArray.getJSONObject(i);
                Photo photo = new Photo();
                photo.setName(photoObject.optString("name"));
                // The opt getters give 0 or empty text for a missing key, so a partial object
                // still becomes a Photo.
                photo.setDate(photoObject.optInt("date"));
                photo.setFilename(photoObject.optString("filename"));
                photo.setUrl(photoObject.optString("url"));
                photos.add(photo);
            }
        } catch (Exception e) {
            // Photos parsed before the failure stay in the list.
            Log.e("Exception", "progress photo data: " + e.toString());
        }
    }
}
