package com.evtavia.stars.entities;

/**
 * A file transfer attached to a message, with its state for the message row.
 */
public interface Downloadable {

    int STATUS_UPLOADING = 1;
    int STATUS_OFFER = 2;
    int STATUS_OFFER_CHECK_FILESIZE = 3;
    int STATUS_FAILED = 4;

    int getStatus();

    int getProgress();

    long getFileSize();

    boolean start();

    void cancel();
}
