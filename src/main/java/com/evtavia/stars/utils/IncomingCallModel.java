/*
 * A plain serializable holder for an incoming call's fields: setters fill it and getters read it
 * back without checks, so any unset string stays null and groupCall stays false. Being
 * Serializable, it can travel whole inside an Intent or Bundle; any field added later must itself
 * be Serializable, or writing the object fails.
 */
package com.evtavia.stars.utils;

import java.io.Serializable;

/**
 * An incoming call as read from a voip_push: passed to the call screen under the extra "data" and
 * rebuilt by the Telecom connection service from the call extras.
 */
public class IncomingCallModel implements Serializable {
    private String body;
    private String title;
    private String mesg_type;
    private String jid;
    private String vid;
    private String target_jid;
    private String id;
    private String channel_id;
    private String caller_name;
    /**
     * Written by setCall_type and read by getCallType, the one getter and setter pair whose names
     * differ.
     */
    private String call_type;
    /**
     * The only non-string field. It reads false until setGroupCall is called.
     */
    private boolean groupCall;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMesg_type() {
        return mesg_type;
    }

    public void setMesg_type(String mesg_type) {
        this.mesg_type = mesg_type;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getTarget_jid() {
        return target_jid;
    }

    public void setTarget_jid(String target_jid) {
        this.target_jid = target_jid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public String getCaller_name() {
        return caller_name;
    }

    public void setCaller_name(String caller_name) {
        this.caller_name = caller_name;
    }

    /**
     * "video_call" for a video call; any other value is an audio call.
     */
    public String getCallType() {
        return call_type;
    }

    public void setCall_type(String call_type) {
        this.call_type = call_type;
    }

    public boolean isGroupCall() {
        return groupCall;
    }

    public void setGroupCall(boolean groupCall) {
        this.groupCall = groupCall;
    }
}
