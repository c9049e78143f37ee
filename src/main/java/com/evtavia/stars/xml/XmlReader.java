package com.evtavia.stars.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an XMPP stream: the opening stream tag, then one top-level element (stanza, features,
 * SASL or TLS answer) at a time. Namespaces are not processed, so xmlns declarations stay
 * attributes and prefixed names keep their prefix (stream:features).
 */
public class XmlReader {

    private final XmlPullParser parser = Xml.newPullParser();

    public XmlReader(InputStream in) throws XmlPullParserException {
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, "UTF-8");
    }

    /**
     * Skips to the opening root tag (stream:stream) and returns it without children.
     */
    public Element readStreamStart() throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.START_TAG) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new IOException("stream ended before it began");
            }
        }
        return startElement();
    }

    /**
     * The next top-level element, or null when the server closes the stream.
     */
    public Element readElement() throws XmlPullParserException, IOException {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                return readRest(startElement());
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                return null;
            }
        }
    }

    private Element startElement() {
        Element element = new Element(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return element;
    }

    private Element readRest(Element element) throws XmlPullParserException, IOException {
        StringBuilder text = null;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.addChild(readRest(startElement()));
            } else if (event == XmlPullParser.TEXT) {
                text = text == null ? new StringBuilder() : text;
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                return element.setContent(text == null ? null : text.toString());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("stream ended inside <" + element.getName() + ">");
            }
        }
    }
}
