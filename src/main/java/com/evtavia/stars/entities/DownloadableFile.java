package com.evtavia.stars.entities;

import java.io.File;
import java.net.URLConnection;

/**
 * The local file of a message's attachment.
 */
public class DownloadableFile extends File {

    public DownloadableFile(String path) {
        super(path);
    }

    /**
     * Guessed from the file name; null when the extension is unknown.
     */
    public String getMimeType() {
        return URLConnection.guessContentTypeFromName(getName());
    }
}
