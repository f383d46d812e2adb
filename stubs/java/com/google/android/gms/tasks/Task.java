// Stand-in for Google Play services' Task (com.google.android.gms.tasks), written from this app's callers.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation that completes once. Listeners are called on the main thread, also
 * when they are added after completion.
 */
public class Task<TResult> {

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    protected Task() {
    }

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (complete) {
            if (exception == null) {
                deliverSuccess(listener, result);
            }
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (complete) {
            if (exception != null) {
                deliverFailure(listener, exception);
            }
        } else {
            failureListeners.add(listener);
        }
        return this;
    }

    protected synchronized void setResult(TResult value) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        result = value;
        for (OnSuccessListener<? super TResult> listener : successListeners) {
            deliverSuccess(listener, value);
        }
        successListeners.clear();
        failureListeners.clear();
    }

    protected synchronized void setException(Exception e) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        exception = e;
        for (OnFailureListener listener : failureListeners) {
            deliverFailure(listener, e);
        }
        successListeners.clear();
        failureListeners.clear();
    }

    private static <T> void deliverSuccess(final OnSuccessListener<? super T> listener, final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(value);
            }
        });
    }

    private static void deliverFailure(final OnFailureListener listener, final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(e);
            }
        });
    }
}
