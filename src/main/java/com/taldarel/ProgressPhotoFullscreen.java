/*
 * Shows one progress photo full screen, using the "filepath" and "url" intent extras. A file
 * already on the device is decoded directly; otherwise Picasso downloads the image into the same
 * view and shows a placeholder meanwhile.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taldarel.support.FileHelper;
import com.squareup.picasso.Picasso;

public class ProgressPhotoFullscreen extends AppCompatActivity {

    CustomColors colors;

    Context mContext;
    FileHelper fileHelper;

    ImageView photoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything, including super.onCreate, sits in one try, so any failure is only logged and
        // the screen stays as far as it got.
        try {
            super.onCreate(savedInstanceState);

            mContext = this;

            fileHelper = new FileHelper(mContext);
            colors = new CustomColors(mContext);

            setContentView(R.layout.progress_photo_fullscreen);
            getSupportActionBar().hide(); //hide action bar
            // Must follow setContentView, because setColors looks up the background layout by id.
            setColors();

            photoImageView = (ImageView) findViewById(R.id.photoImageView);

            Intent intent = getIntent();
            String filepath = intent.getStringExtra("filepath");
            String url = intent.getStringExtra("url");

            // The local copy wins when both extras are present; the URL is used only when no file
            // exists at filepath.
            if(fileHelper.fileExists(filepath)) {
                Bitmap bmp = BitmapFactory.decodeFile(filepath);
                photoImageView.setImageBitmap(bmp);
            } else {
                Picasso.with(mContext)
                        .load(url)
                        .placeholder(R.drawable.thumbnail_placeholder)
                        .into(photoImageView);
            }

        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void setColors(){
        ActionBar actBar = getSupportActionBar();
        colors.updateActionBar(actBar); //changes action bar color, etc

        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout);
        colors.updateBackgroundImage(backgroundView);
    }
}
