// Stand-in for chatkit's IUser (com.stfalcon.chatkit.commons.models), written from this app's callers.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();
}
