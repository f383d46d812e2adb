/*
 * Binds an outgoing image message through chatkit's outgoing image holder. Once the counterparty
 * has seen the message, it puts a colored check mark before the time. It also shows a loading
 * overlay while the image has no on-device location.
 */
package com.taldarel.support.instantMessenger;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.taldarel.PTDApplicationClass;
import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;

public class ImOutgoingImageMessageViewHolder extends MessageHolders.OutcomingImageMessageViewHolder<ImMessage> {
    TextView imageLoadingOverlay;

    public ImOutgoingImageMessageViewHolder(View itemView) {
        super(itemView);
        this.imageLoadingOverlay = itemView.findViewById(R.id.imageLoadingOverlay);
    }

    @Override
    public void onBind(ImMessage message) {
        super.onBind(message);
        if (message.getSeenByCounterparty()) {
            // Runs after super.onBind, so the check goes in front of the time text the base holder
            // has just set.
            time.setText(getTimeWithCheck());
        }
        //If media message doesn't (yet) have media device url, show loading overlay
        if (message.getImageUrl().equals("NOTSET")){
            imageLoadingOverlay.setVisibility(View.VISIBLE);
        } else {
            imageLoadingOverlay.setVisibility(View.GONE);
        }

    }

    /**
     * Integer.toHexString of an opaque color gives eight digits, and substring(2) drops the alpha
     * pair; 0xFFE53935 becomes "#e53935". The colored check-mark entity, a tab inside pre and the
     * current time text are joined, then Html.fromHtml turns the markup into styled text.
     */
    public Spanned getTimeWithCheck () {
        int colorInt = PTDApplicationClass.getApplicationResources().getColor(R.color.ptd_red);
        String colorString = "#" + Integer.toHexString(colorInt).substring(2);
        String textWithCheck = "<font color=\""+colorString+"\">  &#10003;</font><pre>&#9;</pre>" + time.getText();
        return Html.fromHtml(textWithCheck);
    }
}
