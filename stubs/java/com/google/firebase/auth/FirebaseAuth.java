// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase.auth), written from this app's callers.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in: the in-process database and storage need no credentials, so a sign-in with the
 * server's custom token succeeds.
 */
public class FirebaseAuth {

    private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return forName(app.getName());
    }

    public static FirebaseAuth getInstance() {
        return forName(FirebaseApp.DEFAULT_APP_NAME);
    }

    private static FirebaseAuth forName(String name) {
        synchronized (INSTANCES) {
            FirebaseAuth auth = INSTANCES.get(name);
            if (auth == null) {
                auth = new FirebaseAuth();
                INSTANCES.put(name, auth);
            }
            return auth;
        }
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {
        });
        return source.getTask();
    }

    /** Nothing of the sign-in is kept, so there is nothing to forget. */
    public void signOut() {
    }
}
