package com.evtavia.stars.xmpp.jid;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * An XMPP address of the form [localpart@]domainpart[/resourcepart]. Parts that are absent are
 * empty strings. Instances are immutable and compare by their string form.
 */
public final class Jid {

    private static final int MAX_PART_BYTES = 1023;
    /**
     * Characters a localpart may not contain.
     */
    private static final String FORBIDDEN_IN_LOCALPART = "\"&'/:<>@";

    private final String localpart;
    private final String domainpart;
    private final String resourcepart;
    private final String string;

    private Jid(String localpart, String domainpart, String resourcepart) {
        this.localpart = localpart;
        this.domainpart = domainpart;
        this.resourcepart = resourcepart;
        this.string = (localpart.isEmpty() ? "" : localpart + "@") + domainpart
                + (resourcepart.isEmpty() ? "" : "/" + resourcepart);
    }

    public static Jid fromString(final String jid) throws InvalidJidException {
        return fromString(jid, false);
    }

    /**
     * With safe set, the string is taken as already checked (it came from the server or from a
     * stored row): it is only split into its parts, and only a missing domain is rejected.
     * Otherwise each part is checked for emptiness, length and forbidden characters.
     */
    public static Jid fromString(final String jid, final boolean safe) throws InvalidJidException {
        if (jid == null || jid.isEmpty()) {
            throw new InvalidJidException("empty jid");
        }
        final int slash = jid.indexOf('/');
        final String bare = slash == -1 ? jid : jid.substring(0, slash);
        final String resource = slash == -1 ? "" : jid.substring(slash + 1);
        final int at = bare.indexOf('@');
        final String local = at == -1 ? "" : bare.substring(0, at);
        String domain = at == -1 ? bare : bare.substring(at + 1);
        if (domain.endsWith(".")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        domain = domain.toLowerCase(Locale.ROOT);
        if (domain.isEmpty()) {
            throw new InvalidJidException("missing domainpart: " + jid);
        }
        if (!safe) {
            if (at != -1) {
                check(local, "localpart", jid);
                for (int i = 0; i < local.length(); i++) {
                    final char c = local.charAt(i);
                    if (FORBIDDEN_IN_LOCALPART.indexOf(c) != -1 || Character.isWhitespace(c)) {
                        throw new InvalidJidException("invalid localpart: " + jid);
                    }
                }
            }
            check(domain, "domainpart", jid);
            for (int i = 0; i < domain.length(); i++) {
                final char c = domain.charAt(i);
                if (c == '@' || Character.isWhitespace(c)) {
                    throw new InvalidJidException("invalid domainpart: " + jid);
                }
            }
            if (slash != -1) {
                check(resource, "resourcepart", jid);
            }
        }
        return new Jid(local, domain, resource);
    }

    private static void check(String part, String name, String jid) throws InvalidJidException {
        if (part.isEmpty() || part.getBytes(StandardCharsets.UTF_8).length > MAX_PART_BYTES) {
            throw new InvalidJidException("invalid " + name + ": " + jid);
        }
    }

    /**
     * True when the string parses as a JID.
     */
    public static boolean validateJid(final String jid) {
        try {
            fromString(jid);
            return true;
        } catch (InvalidJidException e) {
            return false;
        }
    }

    public Jid toBareJid() {
        return resourcepart.isEmpty() ? this : new Jid(localpart, domainpart, "");
    }

    public String getLocalpart() {
        return localpart;
    }

    public String getDomainpart() {
        return domainpart;
    }

    public String getResourcepart() {
        return resourcepart;
    }

    public boolean hasLocalpart() {
        return !localpart.isEmpty();
    }

    /**
     * True for a JID that is a domain alone, with no localpart and no resource.
     */
    public boolean isDomainJid() {
        return localpart.isEmpty() && resourcepart.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Jid && string.equals(((Jid) o).string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @Override
    public String toString() {
        return string;
    }
}
