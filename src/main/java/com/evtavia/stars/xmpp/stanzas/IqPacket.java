package com.evtavia.stars.xmpp.stanzas;

import com.evtavia.stars.xml.Element;

import java.util.Locale;

/**
 * An iq stanza: a request (get, set) or its answer (result, error), matched by id.
 */
public class IqPacket extends AbstractStanza {

    public enum TYPE {
        GET, SET, RESULT, ERROR
    }

    public IqPacket(TYPE type) {
        super("iq");
        setAttribute("type", type.toString().toLowerCase(Locale.ROOT));
    }

    /**
     * A received iq; its type is taken over from the element.
     */
    public IqPacket(Element element) {
        super("iq");
        copy(element);
    }

    /**
     * The type, or null when the attribute is missing or unknown.
     */
    public TYPE getType() {
        for (TYPE type : TYPE.values()) {
            if (type.toString().equalsIgnoreCase(getAttribute("type"))) {
                return type;
            }
        }
        return null;
    }

    /**
     * An answer of the given type back to the sender, with the same id.
     */
    public IqPacket generateResponse(TYPE type) {
        IqPacket response = new IqPacket(type);
        response.setTo(getFrom());
        response.setId(getId());
        return response;
    }
}
