/*
 * Shows one NotificationMessage as a vertical block with a title, a date line and body text, using
 * a layout inflated into this view. The constructor stores the message and looks up the widgets
 * before calling setUp, which copies the message's title, content and time string into the text
 * views. Callers can collapse the trailing spacer with removeBottomSpace.
 */
package com.taldarel.views;

import android.app.Service;
import android.content.Context;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.R;
import com.taldarel.support.NotificationMessage;
import com.taldarel.support.TimeHelper;

public class NotificationMessageView extends LinearLayout {

    Context mContext;

    TimeHelper timeHelper;

    TextView titleText;
    TextView dateText;
    TextView contentText;
    Space bottomSpace;

    NotificationMessage theNotificationMessage;

    public NotificationMessageView(Context context, NotificationMessage theNotificationMessage) {
        this(context, null, theNotificationMessage);
    }

    public NotificationMessageView(Context context, AttributeSet attrs, NotificationMessage theNotificationMessage) {
        super(context, attrs);

        mContext = context;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.START);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.notification_message_view_layout, this, true);

        timeHelper = new TimeHelper();

        // The message must be set before setUp, because every setter below reads it.
        this.theNotificationMessage = theNotificationMessage;

        titleText = (TextView) findViewById(R.id.titleText);
        dateText = (TextView) findViewById(R.id.dateText);
        contentText = (TextView) findViewById(R.id.contentText);

        bottomSpace = (Space) findViewById(R.id.bottomSpace);

        setUp();
    }


    /**
     * Reads all three fields from the held message again, so calling it after those fields change
     * brings the view up to date.
     */
    public void setUp() {
        setTitleText();
        setContentText();
        setDateText();
    }

    public void setDateText() {
       dateText.setText(theNotificationMessage.getTimeString());
    }

    public void setTitleText() {
       titleText.setText(theNotificationMessage.getTitle());
    }

    public void setContentText() {
       contentText.setText(theNotificationMessage.getContent());
    }

    /**
     * GONE takes the spacer out of the layout entirely, so it also frees its room; INVISIBLE would
     * only hide it.
     */
    public void removeBottomSpace() {
        bottomSpace.setVisibility(View.GONE);
    }
}
