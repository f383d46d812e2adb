// Stand-in for Firebase Storage's UploadTask (com.google.firebase.storage), written from this app's callers.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask() {
    }

    void succeed(TaskSnapshot snapshot) {
        setResult(snapshot);
    }

    void fail(Exception e) {
        setException(e);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
