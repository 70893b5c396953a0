// Stand-in for the Huawei HMF tasks library (not served). Every Task made by the HMS stand-ins is
// already complete, either with a result or with an exception. As with a real task, a listener
// added to it is not called inside addOn...Listener but posted to the main thread, and only the
// listener that matches the outcome is called.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task completed successfully with the given result (used by the stand-ins). */
    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    /** A task that failed with the given exception (used by the stand-ins). */
    public static <T> Task<T> forException(Exception e) {
        return new Task<T>(null, e);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<TResult> listener) {
        if (isSuccessful()) {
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
        if (!isSuccessful()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }
}
