package com.evtavia.stars.xmpp.stanzas;

import com.evtavia.stars.xml.Element;

/**
 * A message stanza. The app's own details (message type, style) travel in a stars child.
 */
public class MessagePacket extends AbstractStanza {

    /** The namespace of the stars child (same value as StarsConnect.NS_STARS). */
    private static final String NS_STARS = "urn:stars:message";

    public static final int TYPE_CHAT = 0;
    public static final int TYPE_GROUPCHAT = 1;

    public MessagePacket() {
        super("message");
    }

    public MessagePacket(Element element) {
        super("message");
        copy(element);
    }

    public void setType(int type) {
        setAttribute("type", type == TYPE_GROUPCHAT ? "groupchat" : "chat");
    }

    public String getBody() {
        return findChildContent("body");
    }

    public void setBody(String text) {
        Element body = findChild("body");
        (body == null ? addChild("body") : body).setContent(text);
    }

    /**
     * The sender's style (JSON), or null when the message carries none.
     */
    public String getStyle() {
        Element stars = findChild("stars", NS_STARS);
        return stars == null ? null : stars.getAttribute("style");
    }
}
