/*
 * Builds each grid cell as a vertical stack holding a square image, the photo's name in bold and
 * its date in short form. getView reuses a recycled LinearLayout, but it empties the layout and
 * builds all three children again on every call. The image source depends on the photo's
 * getToUpload flag. An uploaded photo is read from its cached file under the app's external files
 * folder, or from its URL through Picasso if that file is absent. A photo still waiting to upload
 * is decoded from its own file path. Tapping an image opens ProgressPhotoFullscreen, making the
 * same path choice and passing the URL as extras.
 */
package com.taldarel.support;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldarel.ProgressPhotoFullscreen;
import com.taldarel.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GridViewImageAdapter extends BaseAdapter {
	 
    private Activity mContext;
    /**
     * The constructor replaces this initial list with the caller's list reference, so the adapter
     * and the caller share one list and later changes show once the grid is refreshed.
     */
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    /**
     * Side length in pixels of every square image cell.
     */
    private int imageWidth;
    FileHelper fileHelper;
    TimeHelper timeHelper = new TimeHelper();

    public GridViewImageAdapter(Activity activity, ArrayList<Photo> photos, int imageWidth) {
        this.mContext = activity;
        this.photos = photos;
        this.imageWidth = imageWidth;
        fileHelper = new FileHelper(mContext);
    }
 
    @Override
    public int getCount() {
        return this.photos.size();
    }
 
    @Override
    public Object getItem(int position) {
        return this.photos.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
    

     ImageLoader imageLoader = ImageLoader.getInstance();
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
    	LinearLayout holderView;

           // Only a new cell gets its orientation, gravity and grid layout params; a recycled
           // convertView is cast on the assumption that this method built it earlier.
           if (convertView == null) {
        	   holderView = new LinearLayout(mContext); 
        	   holderView.setOrientation(LinearLayout.VERTICAL); 
        	   holderView.setGravity(Gravity.CENTER_HORIZONTAL);
        	   AbsListView.LayoutParams gridLayout = new AbsListView.LayoutParams(
        			   LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	   holderView.setLayoutParams(gridLayout);
           }
           else holderView = (LinearLayout)convertView;
       
           // A recycled cell still holds the children of the photo it showed before, so without
           // this each reuse would append three more views.
           holderView.removeAllViews();
           
            TextView photoName = new TextView(mContext);
            photoName.setTextColor(Color.WHITE);
            photoName.setTypeface(null, Typeface.BOLD);
            photoName.setText(photos.get(position).getName());
            // One wrap-content LayoutParams object is shared by both text views.
            LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams
            (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            photoName.setLayoutParams(LLParams);
            
            TextView photoDate = new TextView(mContext);
            photoDate.setTextColor(Color.WHITE);
            // getDate is read as Unix seconds, because timestampToShortDate multiplies it by 1000
            // before formatting it in the device's zone.
            photoDate.setText(timeHelper.timestampToShortDate(photos.get(position).getDate()));
            photoDate.setLayoutParams(LLParams);
            
            
            ImageView imageView = new ImageView(mContext); 
        
        // For an uploaded photo, the cached copy is expected in the PTDProgressPhotos folder under
        // the name from getFilename.
        if (!photos.get(position).getToUpload()){
            String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDProgressPhotos";
            String pathName = RootDir + "/" + photos.get(position).getFilename();
            
            // The stored copy is decoded at full size, with no subsampling to imageWidth.
            if (fileHelper.fileExists(pathName)){
            //load photo from storage
            Bitmap bmp = BitmapFactory.decodeFile(pathName);
            imageView.setImageBitmap(bmp);
            } else {
            //load photo from its url
            	String url = photos.get(position).getUrl();
            	
            	// fit() sizes the request to the ImageView's measured bounds, so the load waits
            	// for layout, and the placeholder shows until it completes.
            	Picasso.with(mContext)
                .load(url)
                .fit()
                .placeholder(R.drawable.thumbnail_placeholder)
                .into(imageView); 
            }
        } else {
        	//From local storage
        	Bitmap bitmap = BitmapFactory.decodeFile(photos.get(position).getFilePath());
            // A photo still waiting to upload is read from its own absolute path, also at full
            // size.
            imageView.setImageBitmap(bitmap);
        }
            
            // CENTER_CROP fills the imageWidth square and crops the longer side, so photos of any
            // aspect ratio give cells of equal size.
            imageView.setScaleType(ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams LL = new LinearLayout.LayoutParams
            (imageWidth, imageWidth);
            imageView.setLayoutParams(LL); 
            // A new listener is bound on every call with the current position, so a recycled view
            // always opens the photo it now shows.
            imageView.setOnClickListener(new OnImageClickListener(position));
            // The order of these calls sets the vertical order: image first, then name, then date.
            holderView.addView(imageView);
            holderView.addView(photoName);
            holderView.addView(photoDate);
            
        return holderView;
    }

   
    /*
     * Resizing image size
     */
    public static Bitmap decodeFile(String filePath, int WIDTH, int HEIGHT) {
 
        // Decodes in two passes: the first reads only the bounds, the second decodes pixels using
        // the largest power-of-two inSampleSize that keeps both sides at or above WIDTH and
        // HEIGHT.
        Bitmap bitmap = null;
        try {
 
            File f = new File(filePath);
 
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            }
 
            final int REQUIRED_WIDTH = WIDTH;
            final int REQUIRED_HEIGHT = HEIGHT;
            int scale = 1;
            // Example: a 4000x3000 file with a 500x500 target goes scale 1→2 (2000,1500), 2→4
            // (1000,750), then stops at 4 because 3000/4/2 = 375 < 500, which yields a 1000x750
            // bitmap.
            while (o.outWidth / scale / 2 >= REQUIRED_WIDTH
                    && o.outHeight / scale / 2 >= REQUIRED_HEIGHT)
                scale *= 2;
 
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A second stream is opened because try-with-resources already closed the first one.
            try (FileInputStream in = new FileInputStream(f)) {
                bitmap = BitmapFactory.decodeStream(in, null, o2);
            }
 
        } catch (IOException e) {
            // An IOException, such as a missing file, is printed and null is returned; data that
            // BitmapFactory can't decode also leaves null.
            e.printStackTrace();
        }
        return bitmap;
    }
 
 
    /**
     * Click handler tied to one adapter position; it reads the photo from the shared list at click
     * time.
     */
    class OnImageClickListener implements OnClickListener {
 
        int position;
       
        // constructor
        public OnImageClickListener(int position) {
            this.position = position;
          
        }
 
        @Override
        public void onClick(View v) {
           

            Intent i = new Intent(mContext, ProgressPhotoFullscreen.class);
            
            // Both branches send the same url extra and differ only in filepath: the expected
            // cached path, which may not exist because getView falls back to the URL, or the
            // pending photo's own path.
            if (!photos.get(position).getToUpload()){
                String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDProgressPhotos";
                String pathName = RootDir + "/" + photos.get(position).getFilename();
            	i.putExtra("filepath", pathName );
            	i.putExtra("url", photos.get(position).getUrl());

				} else {
					i.putExtra("filepath", photos.get(position).getFilePath() );
					i.putExtra("url", photos.get(position).getUrl());
				}
         
            // mContext is an Activity, so startActivity needs no new-task flag.
            mContext.startActivity(i);
        }
    }
}
