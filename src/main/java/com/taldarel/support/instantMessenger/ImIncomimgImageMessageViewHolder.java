package com.taldarel.support.instantMessenger;

import android.view.View;
import android.widget.TextView;

import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Incoming photo bubble: the sender's name above it in group channels and a loading overlay until
 * the photo has a device copy.
 */
public class ImIncomimgImageMessageViewHolder extends MessageHolders.IncomingImageMessageViewHolder<ImMessage> {
    TextView messageTopText;
    TextView imageLoadingOverlay;

    public ImIncomimgImageMessageViewHolder(View itemView) {
        super(itemView);
        this.messageTopText = itemView.findViewById(R.id.messageTopText);
        this.imageLoadingOverlay = itemView.findViewById(R.id.imageLoadingOverlay);
    }

    @Override
    public void onBind(ImMessage message) {
        super.onBind(message);
        // Show sender name if message is for group chat channel
        if (message.getForGroupChannel()) {
            messageTopText.setVisibility(View.VISIBLE);
            messageTopText.setText(message.getUser().getName());
        } else {
            messageTopText.setVisibility(View.GONE);
            messageTopText.setText("");
        }
        //If media message doesn't (yet) have media device url, show loading overlay
        if (message.getImageUrl().equals("NOTSET")){
            imageLoadingOverlay.setVisibility(View.VISIBLE);
        } else {
            imageLoadingOverlay.setVisibility(View.GONE);
        }
    }
}
