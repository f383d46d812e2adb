// Stand-in for Firebase Storage's StorageMetadata (com.google.firebase.storage), written from this app's callers.
package com.google.firebase.storage;

public class StorageMetadata {

    private final String contentType;

    StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
