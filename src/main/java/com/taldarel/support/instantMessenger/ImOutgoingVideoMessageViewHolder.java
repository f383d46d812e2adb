/*
 * Binds an outgoing video message, building on chatkit's base outgoing holder. The constructor
 * finds the overlays, rounds their corners, computes the bubble size from the screen width, and
 * fixes the thumbnail height, in that order. onBind adds a colored check to the time for seen
 * messages. It then shows one of two states: a translucent loading placeholder while the message
 * reports "NOTSET" as its video location, or a decoded thumbnail under a tinted play icon.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldarel.PTDApplicationClass;
import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.RoundedImageView;

public class ImOutgoingVideoMessageViewHolder extends MessageHolders.BaseOutcomingMessageViewHolder<ImMessage> {
    /**
     * Taken from itemView; used for the color lookup in setUpVideoIcon and the margin lookup in
     * calculateDefaultBubbleSize.
     */
    Context mContext;
    View itemView;
    TextView videoLoadingOverlay;
    ImRoundedImageView videoThumbView;
    ImRoundedImageView videoIconOverlay;
    ImRoundedImageView videoIconOverlayBackground;
    /**
     * Bubble size in pixels, computed once in the constructor and reused for every bitmap and
     * padding in onBind.
     */
    Integer defaultBubbleWidth; // TODO: get this into the constructor parms so we an resize after view re-used on something other the a video msg
    Integer defaultBubbleHeight;

    public ImOutgoingVideoMessageViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        mContext = this.itemView.getContext();
        videoLoadingOverlay = this.itemView.findViewById(R.id.videoLoadingOverlay);
        videoThumbView = (ImRoundedImageView) this.itemView.findViewById(R.id.videoThumb);
        videoIconOverlay = (ImRoundedImageView) this.itemView.findViewById(R.id.videoIconOverlay);
        videoIconOverlayBackground = (ImRoundedImageView) this.itemView.findViewById(R.id.videoIconOverlayBackground);
        roundCorners(videoThumbView);
        roundCorners(videoIconOverlayBackground);
        roundCorners(videoIconOverlay);
        // Needs mContext already set, and must precede setBubbleHeight, which unboxes
        // defaultBubbleHeight.
        calculateDefaultBubbleSize();
        setBubbleHeight();
    }

    @Override
    public void onBind(ImMessage message) {
        super.onBind(message);
        if (message.getSeenByCounterparty()) {
            // Runs after super.onBind, so the check is placed in front of the time text already in
            // the view.
            time.setText(getTimeWithCheck());
        }
        // "NOTSET" means a video URL exists but no device file yet. Each branch sets all three
        // overlays' visibility, because holders are reused between messages in either state.
        if (message.getVideoMediaUrl().equals("NOTSET")) {
            // TODO: change this to hide thumb view
            // and maybe hide icon overlays?
            videoThumbView.setColorFromNewBitmap(R.color.ptd_black_trans1, defaultBubbleWidth, defaultBubbleHeight);
            videoLoadingOverlay.setVisibility(View.VISIBLE);
            videoIconOverlay.setVisibility(View.GONE);
            videoIconOverlayBackground.setVisibility(View.GONE);
        } else {
            setUpVideoIcon();
            videoIconOverlayBackground.setColorFromNewBitmap(R.color.ptd_black_trans_light, defaultBubbleWidth, defaultBubbleHeight);
            videoLoadingOverlay.setVisibility(View.GONE);
            videoIconOverlay.setVisibility(View.VISIBLE);
            videoIconOverlayBackground.setVisibility(View.VISIBLE);
            // Decoded synchronously from the device file on every bind.
            Bitmap thumbBitmap =    ThumbnailUtils.createVideoThumbnail(
                    message.getVideoMediaUrl(),
                    MediaStore.Images.Thumbnails.MINI_KIND
            );
            Bitmap thumbBitmapOnBlackBg = ImHelper.getThumbOnBlackForBubble (
                    thumbBitmap,
                    defaultBubbleWidth,
                    defaultBubbleHeight
            );
            videoThumbView.setImageBitmap(thumbBitmapOnBlackBg);
        }
    }

    /**
     * For an opaque color, toHexString yields eight digits and substring(2) removes the alpha
     * pair: 0xFFE53935 becomes "#e53935". A colored check and a tab are prepended to the current
     * time, and Html.fromHtml styles the result.
     */
    public Spanned getTimeWithCheck () {
        int colorInt = PTDApplicationClass.getApplicationResources().getColor(R.color.ptd_red);
        String colorString = "#" + Integer.toHexString(colorInt).substring(2);
        String textWithCheck = "<font color=\""+colorString+"\">  &#10003;</font><pre>&#9;</pre>" + time.getText();
        return Html.fromHtml(textWithCheck);
    }

    /**
     * Passes the bubble-corner dimension resource for three corners and 0 for the third position,
     * where the incoming holder zeroes the fourth instead. A null view is skipped.
     */
    public void roundCorners (RoundedImageView viewToRound) {
        if (viewToRound!=null && viewToRound instanceof RoundedImageView ){
            ImRoundedImageView viewToModifyRounding = (ImRoundedImageView) viewToRound;
            //Round all corners except the one with the tail, which stays square
            viewToModifyRounding.setCorners(
                    R.dimen.message_bubble_corners_radius,
                    R.dimen.message_bubble_corners_radius,
                    0,
                    R.dimen.message_bubble_corners_radius
            );
        }
    }

    /**
     * SRC_IN recolors the drawable light grey while keeping its shape. The API check is there
     * because Context.getColor needs API 23. A 496-pixel bubble gives 124 pixels of padding on
     * each side.
     */
    public void setUpVideoIcon() {
        if (Build.VERSION.SDK_INT >= 23) {
            videoIconOverlay.getDrawable().setColorFilter(
                    mContext.getColor(R.color.ptd_light_grey),
                    PorterDuff.Mode.SRC_IN
            );
        } else {
            videoIconOverlay.getDrawable().setColorFilter(
                    mContext.getResources().getColor(R.color.ptd_light_grey),
                    PorterDuff.Mode.SRC_IN
            );
        }
        // Pad the icon by a quarter of the bubble width on every side, so the icon
        // takes up about half of the bubble width
        Integer padding = (int) (0.25 * defaultBubbleWidth);
        videoIconOverlay.setPadding(padding, padding, padding, padding);
    }

    /**
     * Width is (screen width - 32 - margin) / 2, and height is (width / 4) * 3 in integer steps. A
     * 1080-pixel screen with a 56-pixel margin gives 496 by 372.
     */
    public void calculateDefaultBubbleSize() {
        Integer screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        Integer bubbleMargin = (int) mContext.getResources().getDimension(R.dimen.im_no_avatar_message_bubble_margin);
        defaultBubbleWidth = (screenWidth-32-bubbleMargin) / 2;
        defaultBubbleHeight = (defaultBubbleWidth / 4) * 3;
    }

    /**
     * Sets only the thumbnail's height; its width stays as the layout defines it.
     */
    private void setBubbleHeight() {
        ViewGroup.LayoutParams params = videoThumbView.getLayoutParams();
        params.height = defaultBubbleHeight;
        videoThumbView.setLayoutParams(params);
    }
}
