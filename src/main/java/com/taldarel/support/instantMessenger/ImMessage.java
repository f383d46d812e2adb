/*
 * Chat message model read by the chatkit adapter and by this package's view holders. Id, text,
 * author and creation time back the IMessage contract. The media getters combine two fields into
 * one value: null when there is no media of that kind, "NOTSET" while the media has no on-device
 * location, or that location once it is set. Holders compare against "NOTSET" to decide whether to
 * draw a loading overlay.
 */
package com.taldarel.support.instantMessenger;

import com.taldarel.support.TimeHelper;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

public class  ImMessage implements IMessage, MessageContentType.Image, MessageContentType {

    String idKey = "";
    String text = "";
    ImAuthor author;
    /**
     * Holds the construction time until a timestamp string replaces it.
     */
    Date createdAt;
    String photoURL = null;
    String videoURL = null;
    String mediaDeviceURL = null;
    Boolean isForGroupChannel = false;
    Boolean seenByCounterparty = false;

    public ImMessage(ImAuthor authorIn) {
        this.author = authorIn;
        this.createdAt = new Date();
    }

    @Override
    public String getId() {
        return idKey;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public ImAuthor getUser() {
        return author;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public Boolean getSeenByCounterparty() {
        return seenByCounterparty;
    }

    public void setKey(String idKey) {
        this.idKey = idKey;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSeenByCounterparty(Boolean seenByCounterparty) {
        this.seenByCounterparty = seenByCounterparty;
    }

    public Boolean getForGroupChannel() {
        return isForGroupChannel;
    }

    public void setForGroupChannel(Boolean forGroupChannel) {
        isForGroupChannel = forGroupChannel;
    }

    /**
     * A null string keeps the current date; any non-null string replaces it, even one that fails
     * to parse.
     */
    public void setCreatedAtFromTimestampString(String timestampString) {
        if (timestampString != null) {
            // Make sure timestampString refers to a not null value below
            this.createdAt = timestampStringToDate(timestampString);
        }
    }

    /**
     * Any string that is not a whole number, including an empty one, is converted as 0 through
     * TimeHelper; for example, "abc" and "12.5" both become 0.
     */
    public static Date timestampStringToDate(String timestampString) {
        TimeHelper timeHelper = new TimeHelper();
        long dateLong;
        try{
            dateLong = Long.parseLong(timestampString);
        }
        catch(NumberFormatException e){
            dateLong = 0;
        }

        return timeHelper.timeSince1970ToDate(dateLong);
    }

    @Override
    public String getImageUrl() {
        // Example: photoURL set and mediaDeviceURL null gives "NOTSET"; photoURL null gives null
        // whatever the device URL is.
        return photoURL == null ? null : mediaDeviceURL == null ? "NOTSET" : mediaDeviceURL;
    }

    public String getVideoMediaUrl() {
        // Same rule as getImageUrl, but keyed on videoURL; both getters share the one
        // mediaDeviceURL.
        return videoURL == null ? null : mediaDeviceURL == null ? "NOTSET" : mediaDeviceURL;
    }

    public void setPhotoURL(String url) {
        photoURL = url;
    }

    public void setMediaDeviceURL(String mediaDeviceURL) {
        this.mediaDeviceURL = mediaDeviceURL;
    }

    public String getMediaDeviceURL() {
        return this.mediaDeviceURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

}
