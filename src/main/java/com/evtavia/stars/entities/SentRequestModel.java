package com.evtavia.stars.entities;

/**
 * A pending add request, as listed by the server: who, their name, the request text and picture.
 */
public class SentRequestModel {

    private final String jid;
    private final String name;
    private final String request;
    private final String image;

    public SentRequestModel(String jid, String name, String request, String image) {
        this.jid = jid;
        this.name = name;
        this.request = request;
        this.image = image;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getRequest() {
        return request;
    }

    public String getImage() {
        return image;
    }
}
