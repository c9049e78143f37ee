/*
 * Callback receiving a result string together with its remote request id.
 */
package com.evtavia.stars.utils;

public interface OnDownloaded {

    public void downloaded(String res, String remoteRequestId);
}
