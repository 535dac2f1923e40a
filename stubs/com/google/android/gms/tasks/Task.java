// Stand-in for Google Play services Tasks (com.google.android.gms.tasks): a result that arrives
// later; listeners are called on the main thread, also when added after the result. Nothing here
// fails, so failure listeners are never called.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;

    Task() {
    }

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else {
            final TResult r = result;
            post(() -> listener.onSuccess(r));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    synchronized void complete(TResult r) {
        complete = true;
        result = r;
        for (OnSuccessListener<? super TResult> l : successListeners) post(() -> l.onSuccess(r));
        successListeners.clear();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
