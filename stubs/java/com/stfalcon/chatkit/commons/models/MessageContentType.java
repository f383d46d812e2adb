// Stand-in for chatkit's MessageContentType (com.stfalcon.chatkit.commons.models), written from this app's callers.
package com.stfalcon.chatkit.commons.models;

/**
 * Marks a message that may carry content other than text. A message is shown with the image
 * holders when it is an Image whose url is not null.
 */
public interface MessageContentType extends IMessage {

    interface Image extends IMessage {
        String getImageUrl();
    }
}
