// Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase.database), written from this app's callers.
package com.google.firebase.database;

/**
 * Passed to onCancelled. The in-process tree never refuses a listener, so none is created.
 */
public class DatabaseError {

    private DatabaseError() {
    }
}
