package com.evtavia.stars.xmpp.jid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JidTest {

    @Test
    public void splitsFullBareAndDomainJids() throws InvalidJidException {
        Jid full = Jid.fromString("ann@Chat.Example/phone");
        assertEquals("ann", full.getLocalpart());
        assertEquals("chat.example", full.getDomainpart());
        assertEquals("phone", full.getResourcepart());
        assertEquals(Jid.fromString("ann@chat.example"), full.toBareJid());
        assertEquals("ann@chat.example", full.toBareJid().toString());

        Jid domain = Jid.fromString("chat.example");
        assertTrue(domain.isDomainJid());
        assertFalse(domain.hasLocalpart());
        assertFalse(full.isDomainJid());
    }

    @Test
    public void rejectsMalformedJids() {
        for (String bad : new String[]{"", "@chat.example", "ann@", "ann@chat.example/", "a b@chat.example", "ann@/phone"}) {
            try {
                Jid.fromString(bad);
                fail("accepted " + bad);
            } catch (InvalidJidException expected) {
                assertFalse(Jid.validateJid(bad));
            }
        }
        assertTrue(Jid.validateJid("ann@chat.example"));
    }
}
