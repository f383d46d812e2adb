/*
 * Defines one row of the ImMediaUrls table, keyed by firebaseURL and holding contentType,
 * deviceURL and thumbURL. Room uses the four-argument constructor, while the @Ignore constructor
 * fills thumbURL with an empty string.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

@Entity
public class ImMediaUrls {

    public ImMediaUrls(String firebaseURL, String contentType, String deviceURL, String thumbURL){
        this.firebaseURL = firebaseURL;
        this.contentType = contentType;
        this.deviceURL = deviceURL;
        this.thumbURL = thumbURL;
    }

    @Ignore
    public ImMediaUrls(String firebaseURL, String contentType, String deviceURL){
        this(firebaseURL,contentType,deviceURL,"");
    }

    @PrimaryKey
    public String firebaseURL = "";

    public String contentType = "";

    public String deviceURL = "";
    public String thumbURL = "";
}
