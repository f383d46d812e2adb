// Stand-in for Firebase Storage's FirebaseStorage (com.google.firebase.storage), written from this app's callers.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * A storage bucket kept on this device: the object gs://bucket/path is the file
 * files/firebase-storage/bucket/path of the app, and its content type is kept beside it in
 * path.contentType. References name their bucket in their gs:// url.
 */
public class FirebaseStorage {

    private final Context context;

    private FirebaseStorage(Context context) {
        this.context = context;
    }

    public static FirebaseStorage getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        return new FirebaseStorage(app.getApplicationContext());
    }

    /** Takes a gs://bucket/path name. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        String rest = fullUrl.substring("gs://".length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return new StorageReference(this, rest, "");
        }
        return new StorageReference(this, rest.substring(0, slash), StorageReference.normalize(rest.substring(slash + 1)));
    }

    Context getContext() {
        return context;
    }

    File fileFor(String objectBucket, String path) {
        return new File(new File(new File(context.getFilesDir(), "firebase-storage"), objectBucket), path);
    }
}
