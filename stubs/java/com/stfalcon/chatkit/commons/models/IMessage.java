// Stand-in for chatkit's IMessage (com.stfalcon.chatkit.commons.models), written from this app's callers.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
