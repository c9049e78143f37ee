/*
 * When the backend connects, finds the account, then the conversation with the contact named in
 * the extras, and shows the fingerprint of the remote OTR public key. Any exception on the way,
 * such as no matching conversation or no OTR session, shows a "session not started" message and
 * closes the screen.
 */
package com.evtavia.stars.ui;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.entities.Conversation;
import com.evtavia.stars.xmpp.jid.Jid;

import net.java.otr4j.crypto.OtrCryptoEngineImpl;

/**
 * Shows the OTR fingerprint of the contact ("contact") in the account's ("account") chat, to be
 * compared with the contact's own.
 */
public class VerifyOTRActivity extends XmppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otr);
    }

    @Override
    void onBackendConnected() {
        try {
            Account account = xmppConnectionService.findAccountByJid(Jid.fromString(getIntent().getStringExtra("account")));
            Conversation conversation = xmppConnectionService.find(account, Jid.fromString(getIntent().getStringExtra("contact")));
            // The fingerprint is of the contact's key, so it should match the one the contact sees
            // for their own key.
            String fingerprint = new OtrCryptoEngineImpl().getFingerprint(conversation.getOtrSession().getRemotePublicKey());
            ((TextView) findViewById(R.id.remote_fingerprint)).setText(fingerprint);
        } catch (Exception e) {
            Toast.makeText(this, R.string.otr_session_not_started, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
