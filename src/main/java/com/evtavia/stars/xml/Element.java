/*
 * Holds an XML element tree in memory and writes it back out as text. Attributes keep the order in
 * which they were set, so startTag() writes them in that order. toString() builds on startTag(),
 * writes the escaped content before the children, and recurses into each child. An element with
 * neither content nor children becomes a self-closing tag. Setters return this and addChild
 * returns the child, so calls can be chained.
 */
package com.evtavia.stars.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An XML element with attributes, child elements and text content. toString() writes it as XML:
 * text and attribute values are escaped, the name is written as given (so a name may carry
 * attributes written by hand, e.g. {@code wakeup xmlns="vclik:wakeup:iq" type="add"}).
 */
public class Element {

    private final String name;
    /**
     * Setting an existing key replaces its value but keeps its original position.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> children = new ArrayList<>();
    private String content;

    public Element(String name) {
        this.name = name;
    }

    /**
     * Takes over the attributes, children and content of a parsed element.
     */
    protected void copy(Element element) {
        // Adds to any existing attributes and children instead of replacing them; the child
        // objects end up shared by both elements.
        attributes.putAll(element.attributes);
        children.addAll(element.children);
        content = element.content;
    }

    public String getName() {
        return name;
    }

    public Element addChild(Element child) {
        children.add(child);
        return child;
    }

    public Element addChild(String name) {
        return addChild(new Element(name));
    }

    public Element addChild(String name, String xmlns) {
        return addChild(name).setAttribute("xmlns", xmlns);
    }

    public List<Element> getChildren() {
        // The live list, so a caller's changes alter this element's output.
        return children;
    }

    public Element findChild(String name) {
        for (Element child : children) {
            // Only the first child with that name is returned.
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public Element findChild(String name, String xmlns) {
        for (Element child : children) {
            // The xmlns argument must not be null, since equals is called on it.
            if (child.name.equals(name) && xmlns.equals(child.getAttribute("xmlns"))) {
                return child;
            }
        }
        return null;
    }

    public String findChildContent(String name) {
        Element child = findChild(name);
        // Null when no child matches, and also when the first match has no content.
        return child == null ? null : child.content;
    }

    public Element setAttribute(String name, String value) {
        // A null value removes the attribute rather than storing it.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
        return this;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Element setContent(String content) {
        this.content = content;
        return this;
    }

    public String getContent() {
        return content;
    }

    /**
     * The start tag without its end, as a stream header is written.
     */
    public String startTag() {
        StringBuilder builder = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            builder.append(' ').append(attribute.getKey()).append("=\"")
                    .append(escape(attribute.getValue())).append('"');
        }
        return builder.append('>').toString();
    }

    @Override
    public String toString() {
        String start = startTag();
        if (content == null && children.isEmpty()) {
            // For example, "<a x="1">" becomes "<a x="1"/>" by dropping the final '>'.
            return start.substring(0, start.length() - 1) + "/>";
        }
        StringBuilder builder = new StringBuilder(start);
        if (content != null) {
            // Text is always written before every child, so text that sat between children is not
            // kept in place.
            builder.append(escape(content));
        }
        for (Element child : children) {
            builder.append(child);
        }
        return builder.append("</").append(name).append('>').toString();
    }

    private static String escape(String text) {
        // The & is replaced first; otherwise the entities added afterwards would be escaped again,
        // turning "<" into "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
