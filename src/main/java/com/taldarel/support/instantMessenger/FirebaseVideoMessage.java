package com.taldarel.support.instantMessenger;

/**
 * A video message node. videoURL and videoThumbURL hold "NOTSET" until their uploads finish and
 * ImMessenger writes the storage URLs.
 */
public class FirebaseVideoMessage {

    public String videoURL = "NOTSET";
    public String videoThumbURL = "NOTSET";
    public String date;
    public String senderId;
    public String senderName;

    public FirebaseVideoMessage(String date, String senderId, String senderName) {
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
    }
}
