/*
 * Chatkit RoundedImageView with one added helper that replaces the image with a solid-color bitmap
 * of a given size. The video holders use it for the loading placeholder and for the icon's
 * translucent backdrop.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;

import com.stfalcon.chatkit.utils.RoundedImageView;

public class ImRoundedImageView extends RoundedImageView {

    public ImRoundedImageView(Context context) {
        super(context);
    }

    public ImRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * The color resource is resolved through Context.getColor on API 23 and later, and through
     * Resources.getColor before that. Every call allocates a new ARGB_8888 bitmap. Width and
     * height must be positive, or Bitmap.createBitmap throws, and a null argument fails on
     * unboxing.
     */
    public void setColorFromNewBitmap (Integer colorResource, Integer bitmapWidth, Integer bitmapHeight) {
        int bgColor;
        if (Build.VERSION.SDK_INT >= 23) {
            bgColor = super.getContext().getColor(colorResource);
        } else {
            bgColor = super.getContext().getResources().getColor(colorResource);
        }
        Bitmap imageBitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight, Bitmap.Config.ARGB_8888);
        imageBitmap.eraseColor(bgColor);
        setImageBitmap(imageBitmap);
    }

}
