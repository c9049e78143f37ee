/*
 * Holds one gallery item: type, res_id and title are fixed by the constructor, while timestamp and
 * senderJid start null and are filled in later through their setters.
 */
package com.evtavia.stars.entities;

import java.io.Serializable;

/**
 * A picture (type 5) or video (type 6) shown in a conversation's gallery.
 */
public class Gallery implements Serializable {

    private final int type;
    private final String res_id;
    private final String title;
    /**
     * Null until setTimestamp is called; it is kept as text, so it must be parsed before any
     * arithmetic on it.
     */
    private String timestamp;
    private String senderJid;

    public Gallery(int type, String res_id, String title) {
        this.type = type;
        this.res_id = res_id;
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public String getRes_id() {
        return res_id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Seconds since the epoch, as text.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public void setSenderJid(String senderJid) {
        this.senderJid = senderJid;
    }
}
