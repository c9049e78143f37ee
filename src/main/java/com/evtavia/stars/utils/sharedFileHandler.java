/*
 * Implements Downloadable with fixed results: status, progress and size are zero, start returns
 * false and cancel does nothing. A static helper guesses a file's MIME type, first from its name
 * and then from its content.
 */
package com.evtavia.stars.utils;

import com.evtavia.stars.entities.Downloadable;
import com.brivania.common.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;

public class sharedFileHandler implements Downloadable {

    /**
     * Seeded by the constructor with a single entry, client_type set to Android.
     */
    private HashMap<String, String> headers;

    public sharedFileHandler() {
        this.headers = new HashMap();
        this.headers.put("client_type", "Android");
    }

    /**
     * A known extension resolves without touching the disk, so "a.png" gives image/png. Only when
     * the name gives null is the path opened and its leading bytes sniffed. A buffered stream is
     * used because the content sniffing needs mark and reset support. An unreadable file is logged
     * and null is returned.
     */
    public static String getMimeType(String url) {
        String type = URLConnection.guessContentTypeFromName(url);
        if (type == null) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(url))) {
                type = URLConnection.guessContentTypeFromStream(in);
            } catch (Exception e) {
                Logger.d("conversations", "upload file not found");
            }
        }
        return type;
    }

    public int getStatus() {
        return 0;
    }

    public int getProgress() {
        return 0;
    }

    public long getFileSize() {
        return 0;
    }

    public boolean start() {
        return false;
    }

    public void cancel() {
    }
}
