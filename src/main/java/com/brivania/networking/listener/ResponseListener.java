/*
 * Returns raw string results tagged by response id and caller flag, or reports a failure flagged.
 */
package com.brivania.networking.listener;

public interface ResponseListener {
    void onResponse(int responseId, int customFlag, String result);

    void onFailed(int customFlag);
}
