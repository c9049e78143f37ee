/*
 * Bottom sheet explaining one of three actions, with a button to start it. showSheet stores a type
 * string in the arguments, and setupDialog reads it into the type field. For "add_friend",
 * "create_group" or "join_group" it fills two icons and two texts. The button's listener reads the
 * same field, dismisses the sheet and opens AddStarActivity, StartGroup or JoinGroupActivity.
 */
package com.evtavia.stars.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.evtavia.stars.R;
import com.evtavia.stars.ui.AddStarActivity;
import com.evtavia.stars.ui.JoinGroupActivity;
import com.evtavia.stars.ui.StartGroup;
import com.evtavia.stars.ui.XmppActivity;

public class HowWorksBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    ImageView img_icon_1, img_icon_2;
    TextView txt_1, txt_2;
    Button btn;
    /**
     * Set in setupDialog and read later by the click listener, so both use the same value.
     */
    String type;

    /**
     * Any other type string is accepted here. The sheet then shows the layout's default content,
     * and its button only dismisses.
     */
    public static void showSheet(String type, FragmentManager fragmentManager) {
        Bundle b = new Bundle();
        b.putString("type", type);
        HowWorksBottomSheet sheet = new HowWorksBottomSheet();
        sheet.setArguments(b);
        sheet.show(fragmentManager, "");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an XmppActivity, even though the
        // result is not kept.
        XmppActivity activity = (XmppActivity) context;
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        View contentView = View.inflate(getContext(), R.layout.how_works_bottom_sheet, null);
        dialog.setContentView(contentView);
        img_icon_1 = contentView.findViewById(R.id.img_icon_1);
        img_icon_2 = contentView.findViewById(R.id.img_icon_2);
        txt_1 = contentView.findViewById(R.id.txt_1);
        txt_2 = contentView.findViewById(R.id.txt_2);
        btn = contentView.findViewById(R.id.btn);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Defaults to an empty string when the key is missing, so the equals checks below never
        // meet null. getArguments itself must be non-null, which showSheet ensures.
        type = getArguments().getString("type", "");

        // Example: showSheet("join_group", fm) shows the group icon then the invitation icon with
        // the join-group texts, and the button then opens JoinGroupActivity.
        if (type.equals("add_friend")) {
            img_icon_1.setImageResource(R.drawable.how_group);
            img_icon_2.setImageResource(R.drawable.how_invitation);
            txt_1.setText(R.string.to_add_a_frnd_you);
            txt_2.setText(R.string.you_can_also_add_a_friend);
        } else if (type.equals("create_group")) {
            img_icon_1.setImageResource(R.drawable.intro_icon_3);
            img_icon_2.setImageResource(R.drawable.how_group);
            txt_1.setText(R.string.on_stars_you_can_create);
            txt_2.setText(R.string.simply_create_a_group);
        } else if (type.equals("join_group")) {
            img_icon_1.setImageResource(R.drawable.how_group);
            img_icon_2.setImageResource(R.drawable.how_invitation);
            txt_1.setText(R.string.to_join_a_group_you_need);
            txt_2.setText(R.string.you_can_also_join_a_group);
        }
        // These branches mirror the chain above, so a new type needs an entry in both chains.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed for every type, including an unknown one where nothing else happens.
                dismiss();
                if (type.equals("add_friend")) {
                    Intent i = new Intent(v.getContext(), AddStarActivity.class);
                    startActivity(i);
                } else if (type.equals("create_group")) {
                    Intent i = new Intent(v.getContext(), StartGroup.class);
                    startActivity(i);
                } else if (type.equals("join_group")) {
                    Intent i = new Intent(v.getContext(), JoinGroupActivity.class);
                    startActivity(i);
                }
            }
        });

    }
}
