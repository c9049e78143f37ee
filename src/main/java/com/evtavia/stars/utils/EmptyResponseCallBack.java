package com.evtavia.stars.utils;

/**
 * Told that a request has finished, whatever its outcome; the result is read elsewhere.
 */
public interface EmptyResponseCallBack {
    void onResponseReceived();
}
