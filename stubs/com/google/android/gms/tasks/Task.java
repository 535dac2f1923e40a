// Stand-in for Google Play services Tasks (com.google.android.gms.tasks): a result that arrives
// later; listeners are called on the main thread, also when added after the result.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            final TResult r = result;
            post(() -> listener.onSuccess(r));
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!complete) {
            failureListeners.add(listener);
        } else if (exception != null) {
            final Exception e = exception;
            post(() -> listener.onFailure(e));
        }
        return this;
    }

    synchronized void complete(TResult r, Exception e) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        result = r;
        exception = e;
        if (e == null) {
            for (OnSuccessListener<? super TResult> l : successListeners) post(() -> l.onSuccess(r));
        } else {
            for (OnFailureListener l : failureListeners) post(() -> l.onFailure(e));
        }
        successListeners.clear();
        failureListeners.clear();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
