package com.prilaren.callback;

/**
 * Receives the result of an asynchronous call; the thread it arrives on is not fixed.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
