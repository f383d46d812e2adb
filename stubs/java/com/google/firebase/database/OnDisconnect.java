// Stand-in for Firebase Realtime Database's OnDisconnect (com.google.firebase.database), written from this app's callers.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

/**
 * Writes for the server to make when this client's connection drops. The tree lives in this
 * process, so the connection only ends with the process and the tree with it: there is nothing
 * left to write to, and the registration is simply acknowledged.
 */
public class OnDisconnect {

    OnDisconnect() {
    }

    public Task<Void> removeValue() {
        return DatabaseReference.done();
    }
}
