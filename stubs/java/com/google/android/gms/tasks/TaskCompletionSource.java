// Stand-in for Google Play services' TaskCompletionSource (com.google.android.gms.tasks), written from this app's callers.
package com.google.android.gms.tasks;

/**
 * Creates a Task and completes it; used by the other stand-ins for their plain (non-subclassed)
 * tasks.
 */
public class TaskCompletionSource<TResult> {

    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.setResult(result);
    }

    public void setException(Exception e) {
        task.setException(e);
    }
}
