// Stand-in for chatkit's ImageLoader (com.stfalcon.chatkit.commons), written from this app's callers.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Supplied by the app: puts the picture named by url into the view.
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
