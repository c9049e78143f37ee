package com.evtavia.stars.xmpp.stanzas;

import static org.junit.Assert.assertEquals;

import com.evtavia.stars.xmpp.jid.Jid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StanzaWriterTest {

    @Test
    public void rawChildIsWrittenAsGivenWhileTextAndAttributesAreEscaped() throws Exception {
        IqPacket iq = new IqPacket(IqPacket.TYPE.GET);
        iq.setTo(Jid.fromString("bob@chat.example"));
        iq.addChild("wakeup xmlns=\"vclik:wakeup:iq\" type=\"add\" message=\"\"");
        assertEquals("<iq type=\"get\" to=\"bob@chat.example\">"
                + "<wakeup xmlns=\"vclik:wakeup:iq\" type=\"add\" message=\"\"/></iq>", iq.toString());

        MessagePacket message = new MessagePacket();
        message.setId("a\"<b>'&");
        message.setBody("1 < 2 & \"x\" > 'y'");
        assertEquals("<message id=\"a&quot;&lt;b&gt;&apos;&amp;\">"
                + "<body>1 &lt; 2 &amp; &quot;x&quot; &gt; &apos;y&apos;</body></message>", message.toString());
    }
}
