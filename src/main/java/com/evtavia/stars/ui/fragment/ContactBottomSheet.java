/*
 * Bottom sheet offering two help paths. One row dismisses the sheet and opens the HELP email flow
 * through Util.openHelp. The other row logs a "help_click" event, dismisses the sheet, finishes
 * the host activity and sends a broadcast with the action "BOT_RECEIVER" for any receiver
 * registered for it.
 */
package com.evtavia.stars.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.evtavia.stars.R;
import com.evtavia.stars.ui.XmppActivity;
import com.evtavia.stars.utils.Util;
import com.brivania.common.Logger;

public class ContactBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment  {
    Context context;
    XmppActivity activity;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context=context;
        this.activity = (XmppActivity) context;
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        // Inflated with no parent, because the dialog becomes the parent in setContentView. The
        // parent lookup below depends on that call having run first.
        View contentView = View.inflate(getContext(), R.layout.contact_invite_option_bottomsheet, null);
        dialog.setContentView(contentView);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        final LinearLayout star_mail_layout=contentView.findViewById(R.id.star_mail_layout);
        final LinearLayout bot_layout=contentView.findViewById(R.id.bot_layout);

        star_mail_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                com.evtavia.stars.utils.Util.openHelp(context, com.evtavia.stars.utils.Util.EmailType.HELP);

            }
        });
        bot_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.trackMixpanel(activity,"help_click",null);
                dismiss();
                // The broadcast below is sent through this activity's context after finish has
                // been requested.
                activity.finish();
                Intent broadcastIntent = new Intent("BOT_RECEIVER");
                activity.sendBroadcast(broadcastIntent);
            }
        });

    }
}
