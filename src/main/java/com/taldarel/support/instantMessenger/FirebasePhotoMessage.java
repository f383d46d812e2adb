package com.taldarel.support.instantMessenger;

/**
 * A photo message node. photoURL holds "NOTSET" until the upload finishes and ImMessenger writes
 * the storage URL, so the message is listed at once with its loading overlay.
 */
public class FirebasePhotoMessage {

    public String photoURL = "NOTSET";
    public String date;
    public String senderId;
    public String senderName;

    public FirebasePhotoMessage(String date, String senderId, String senderName) {
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
    }
}
