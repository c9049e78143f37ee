/*
 * Downloads the file a message links to and reports the download's state through the Downloadable
 * interface. init must run first: it sets the message and resolves the target file, registers this
 * object on the message, and calls start, which hands the body and file to DownloadFile. The
 * callbacks then either record the saved path and persist the message, or mark the download
 * failed. Both paths finish the connection with the manager and refresh the conversation screen.
 */
package com.evtavia.stars.http;

import com.evtavia.stars.entities.Downloadable;
import com.evtavia.stars.entities.DownloadableFile;
import com.evtavia.stars.entities.Message;
import com.evtavia.stars.services.StarsConnect;
import com.evtavia.stars.utils.DownloadFile;
import com.evtavia.stars.utils.ProfileDownloadCallback;

/**
 * Fetches the file a message's body links to into the message's local file.
 */
public class HttpConnection implements Downloadable {

    private final HttpConnectionManager mHttpConnectionManager;
    private final StarsConnect mXmppConnectionService;
    private Message message;
    private DownloadableFile file;
    /**
     * Starts as an offer and, in this class, changes only to failed; a completed download shows
     * instead as the message losing its downloadable.
     */
    private int mStatus = STATUS_OFFER;
    private int mProgress = 0;

    public HttpConnection(HttpConnectionManager manager) {
        this.mHttpConnectionManager = manager;
        this.mXmppConnectionService = manager.getXmppConnectionService();
    }

    /**
     * Attaches this download to the message and starts it.
     */
    public void init(Message message) {
        this.message = message;
        this.file = mXmppConnectionService.getFileBackend().getFile(message);
        message.setDownloadable(this);
        start();
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public int getProgress() {
        return mProgress;
    }

    @Override
    public long getFileSize() {
        return file.length();
    }

    /**
     * On success the message points at the file and is saved; on failure it keeps this download in
     * the failed state.
     */
    @Override
    public boolean start() {
        DownloadFile.execute(message.getBody(), file, new ProfileDownloadCallback() {
            @Override
            public void onDownloadCompleted(String path) {
                message.setRelativeFilePath(path);
                // Cleared before the update so the stored message no longer shows a pending
                // download.
                message.setDownloadable(null);
                mXmppConnectionService.databaseBackend.updateMessage(message);
                mHttpConnectionManager.finishConnection(HttpConnection.this);
                mXmppConnectionService.updateConversationUi();
            }

            @Override
            public void onFailed() {
                mStatus = STATUS_FAILED;
                mHttpConnectionManager.finishConnection(HttpConnection.this);
                mXmppConnectionService.updateConversationUi();
            }

            @Override
            public void onProgressUpdate(int progress) {
                mProgress = progress;
            }
        });
        // Returns true as soon as the download is handed off; its outcome arrives only through the
        // callbacks above.
        return true;
    }

    @Override
    public void cancel() {
        message.setDownloadable(null);
        mHttpConnectionManager.finishConnection(this);
    }
}
