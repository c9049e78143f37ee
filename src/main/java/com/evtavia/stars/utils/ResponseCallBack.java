/*
 * Callback receiving a response string paired with a remote request id.
 */
package com.evtavia.stars.utils;

public interface ResponseCallBack {

    public void onResponseReceived(String res, String remoteRequestId);
}
