/*
 * Binds an outgoing text message with chatkit's outgoing text holder, adding a colored check mark
 * before the time once the message is marked as seen by the counterparty.
 */
package com.taldarel.support.instantMessenger;

import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.taldarel.PTDApplicationClass;
import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;

public class ImOutgoingMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<ImMessage> {

    public ImOutgoingMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(ImMessage message) {
        super.onBind(message);
        if (message.getSeenByCounterparty()) {
            // Called after super.onBind, so the check is added in front of the time text already
            // in the view.
            time.setText(getTimeWithCheck());
        }
    }

    /**
     * Drops the alpha pair from the color's hex string; for an opaque color, 0xFFE53935 becomes
     * "#e53935". The check mark and a tab are prepended to the current time text, which
     * Html.fromHtml then styles.
     */
    public Spanned getTimeWithCheck () {
        int colorInt = PTDApplicationClass.getApplicationResources().getColor(R.color.ptd_red);
        String colorString = "#" + Integer.toHexString(colorInt).substring(2);
        String textWithCheck = "<font color=\""+colorString+"\">  &#10003;</font><pre>&#9;</pre>" + time.getText();
        return Html.fromHtml(textWithCheck);
    }

}
