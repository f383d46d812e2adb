/*
 * Carries a sender id and name to chatkit through the IUser getters; the constructor overwrites
 * the "" defaults, so a null argument comes back as null.
 */
package com.taldarel.support.instantMessenger;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * Message sender as chatkit shows it.
 */
public class ImAuthor implements IUser {

    String id = "";
    String name = "";

    public ImAuthor(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
