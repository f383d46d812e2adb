package com.taldarel.support.instantMessenger;

/**
 * A text message node under channels/<id>/messages. date is the Unix time in seconds as a string.
 */
public class FirebaseTextMessage {

    public String text;
    public String date;
    public String senderId;
    public String senderName;

    public FirebaseTextMessage(String text, String date, String senderId, String senderName) {
        this.text = text;
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
    }
}
