// Stand-in for Firebase Storage's FileDownloadTask (com.google.firebase.storage), written from this app's callers.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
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
