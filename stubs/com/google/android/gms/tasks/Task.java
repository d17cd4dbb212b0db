// Stand-in for Play services Tasks: com.google.android.gms.tasks.Task. Listeners are called on
// the main thread (posted to the main Looper) once the task completes; a listener tied to an
// Activity is dropped once that Activity is destroyed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    synchronized void complete(TResult result, Exception exception) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.result = result;
        this.exception = exception;
        this.complete = true;
        for (Runnable r : waiting) main.post(r);
        waiting.clear();
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    private synchronized void whenDone(Runnable r) {
        if (complete) main.post(r);
        else waiting.add(r);
    }

    @SuppressWarnings("unchecked")
    public Task<TResult> addOnCompleteListener(OnCompleteListener<? super TResult> listener) {
        whenDone(() -> ((OnCompleteListener<TResult>) listener).onComplete(this));
        return this;
    }

    /**
     * Unlike Play services, which drops an Activity-scoped listener at that Activity's onStop,
     * this stub still calls it after onStop and skips it only once the Activity is destroyed.
     */
    @SuppressWarnings("unchecked")
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<? super TResult> listener) {
        whenDone(() -> {
            if (!activity.isDestroyed())
                ((OnCompleteListener<TResult>) listener).onComplete(this);
        });
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenDone(() -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenDone(() -> {
            if (!isSuccessful()) listener.onFailure(exception);
        });
        return this;
    }
}
