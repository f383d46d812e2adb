// Stand-in for Google Play services' Task (com.google.android.gms.tasks), written from this app's callers.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of an operation. The stand-ins complete each task before they hand it out, so a
 * listener hears of the result as soon as it is added, on the main thread.
 */
public class Task<TResult> {

    private TResult result;
    private Exception exception;

    protected Task() {
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    protected void setResult(TResult value) {
        result = value;
    }

    protected void setException(Exception e) {
        exception = e;
    }
}
