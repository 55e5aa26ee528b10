// Stand-in for com.huawei.hmf.tasks.Task (Huawei HMS is not served).
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of an asynchronous HMS call. Listeners added after completion are called at once;
 * listeners added before are called when the task completes.
 */
public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.setException(exception);
        return task;
    }

    public synchronized void setResult(TResult result) {
        this.result = result;
        this.complete = true;
        for (OnSuccessListener<? super TResult> l : successListeners) {
            l.onSuccess(result);
        }
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        this.complete = true;
        for (OnFailureListener l : failureListeners) {
            l.onFailure(exception);
        }
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /**
     * Listeners run synchronously on the calling thread while this task's lock is held, unlike the
     * HMS Task, which by default runs them on the main thread.
     */
    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!complete) {
            failureListeners.add(listener);
        } else if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
