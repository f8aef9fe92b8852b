/*
 * Stand-in for Google Play services' Task, which no registry here serves: an already-finished result
 * that hands its value or error to the listeners added to it.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnFailureListener { void onFailure(Exception error); }

    private final T result;
    private final Exception error;

    private Task(T result, Exception error) { this.result = result; this.error = error; }

    public static <T> Task<T> failed(Exception error) { return new Task<>(null, error); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Inline here; Play services posts to main thread.
        if (error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
