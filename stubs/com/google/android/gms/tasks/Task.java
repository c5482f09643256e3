// Stand-in for Play services' Task, which no registry here serves: work run on a background
// thread whose outcome reaches the listeners on the main thread, as the real one does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /**
     * Play services' Task is abstract and is handed out by Tasks or a TaskCompletionSource. This
     * one starts its work on a new thread as soon as it is made.
     */
    Task(Callable<TResult> work) {
        Thread thread = new Thread(() -> {
            try {
                finish(work.call(), null);
            } catch (Exception e) {
                finish(null, e);
            }
        }, "task");
        thread.start();
    }

    private synchronized void finish(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (OnSuccessListener<? super TResult> listener : successListeners) {
            deliver(listener, null);
        }
        for (OnFailureListener listener : failureListeners) {
            deliver(null, listener);
        }
    }

    private void deliver(OnSuccessListener<? super TResult> onSuccess, OnFailureListener onFailure) {
        mainHandler.post(() -> {
            if (exception == null && onSuccess != null) {
                onSuccess.onSuccess(result);
            } else if (exception != null && onFailure != null) {
                onFailure.onFailure(exception);
            }
        });
    }

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (complete) {
            deliver(listener, null);
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (complete) {
            deliver(null, listener);
        } else {
            failureListeners.add(listener);
        }
        return this;
    }
}
