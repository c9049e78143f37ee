/*
 * Displays the first account's bare jid and its readable connection status, refreshing both on
 * each account update. Updates may come off the UI thread, so the views are set inside
 * runOnUiThread. The first refresh happens when the backend connects. Once the status is ONLINE
 * the screen opens the conversation list and closes itself.
 */
package com.evtavia.stars.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Account;
import com.evtavia.stars.services.StarsConnect;

/**
 * Shown when the new account drops offline during setup: shows the account and its connection
 * state, and goes on to the conversations once it is online again.
 */
public class ManageAccountActivity extends XmppActivity implements StarsConnect.OnAccountUpdate {

    private TextView txtAccount;
    private TextView txtStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_account);
        txtAccount = findViewById(R.id.txt_account);
        txtStatus = findViewById(R.id.txt_status);
    }

    @Override
    void onBackendConnected() {
        onAccountUpdate();
    }

    @Override
    public void onAccountUpdate() {
        runOnUiThread(() -> {
            // With no accounts yet there is nothing to show, so the views keep their layout text.
            if (xmppConnectionService.getAccounts().isEmpty()) {
                return;
            }
            // Only the first account is shown and checked.
            Account account = xmppConnectionService.getAccounts().get(0);
            txtAccount.setText(account.getJid().toBareJid().toString());
            txtStatus.setText(account.getStatus().getReadableId());
            if (account.getStatus() == Account.State.ONLINE) {
                startActivity(new Intent(this, ConversationActivity.class));
                finish();
            }
        });
    }
}
