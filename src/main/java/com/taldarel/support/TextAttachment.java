/*
 * A holder filled through its setters; the fields have no initial values, so the id reads 0 and
 * title and content read null until they are set.
 */
package com.taldarel.support;

/**
 * A text attachment from the server: its id, title and HTML content.
 */
public class TextAttachment {

    private int attachmentId;
    private String title;
    private String content;

    public int getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
