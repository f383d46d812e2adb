/*
 * Binds an incoming text message with chatkit's standard text holder, adding the sender's name
 * above the bubble only for group-channel messages.
 */
package com.taldarel.support.instantMessenger;

import android.view.View;
import android.widget.TextView;

import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;

public class ImIncomingMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder<ImMessage> {
    TextView messageTopText;

    public ImIncomingMessageViewHolder(View itemView) {
        super(itemView);
        this.messageTopText = itemView.findViewById(R.id.messageTopText);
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
    }
}
