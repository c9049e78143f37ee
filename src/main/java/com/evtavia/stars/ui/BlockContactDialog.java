/*
 * Shows a confirmation dialog that names the bare JID of the address to be blocked. Only the
 * positive button acts: it passes the Blockable to the service's block request, while cancel just
 * closes the dialog. The class keeps no state and cannot be instantiated.
 */
package com.evtavia.stars.ui;

import android.app.AlertDialog;

import com.evtavia.stars.R;
import com.evtavia.stars.entities.Blockable;
import com.evtavia.stars.services.StarsConnect;

/**
 * Asks before blocking a contact or group; the block list answer refreshes the screens.
 */
public final class BlockContactDialog {

    private BlockContactDialog() {
    }

    public static void show(final XmppActivity activity, final StarsConnect service, final Blockable blockable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.action_block_contact)
                .setMessage(activity.getString(R.string.block_contact_text, blockable.getBlockedJid().toBareJid().toString()))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.action_block_contact, (dialog, which) -> service.sendBlockRequest(blockable))
                .show();
    }
}
