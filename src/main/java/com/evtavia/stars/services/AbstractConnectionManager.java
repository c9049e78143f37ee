/*
 * Gives connection managers their StarsConnect service and reads the "auto_accept_file_size"
 * preference as a long, returning 524288 when it is unset or not a valid number.
 */
package com.evtavia.stars.services;

public class AbstractConnectionManager {
    protected StarsConnect mXmppConnectionService;

    public AbstractConnectionManager(StarsConnect service) {
        this.mXmppConnectionService = service;
    }

    public StarsConnect getXmppConnectionService() {
        return mXmppConnectionService;
    }

    public long getAutoAcceptFileSize() {
        String threshold = mXmppConnectionService.getPreferences().getString("auto_accept_file_size", "524288");
        try {
            return Long.parseLong(threshold);
        } catch (NumberFormatException e) {
            return 524288L;
        }
    }
}
