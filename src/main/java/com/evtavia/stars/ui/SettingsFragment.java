/*
 * Shows the app's preferences from an XML resource. When a tap opens a nested PreferenceScreen, it
 * looks for that screen's dialog and makes its home button dismiss the dialog. initializeActionBar
 * puts the dismiss listener on the home button's enclosing LinearLayout if there is one, otherwise
 * on its FrameLayout parent, otherwise on the button itself.
 */
package com.evtavia.stars.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evtavia.stars.R;

public class SettingsFragment extends PreferenceFragment {



    /**
     * Does nothing when the screen has no dialog or the dialog has no view with the home id.
     */
    private void initializeActionBar(final PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();
        if (dialog != null) {
            final View homeBtn = dialog.findViewById(android.R.id.home);
            if (homeBtn != null) {
                final View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
                final ViewParent homeBtnContainer = homeBtn.getParent();
                // The listener goes on the widest container it can find: the grandparent
                // LinearLayout, otherwise the FrameLayout, and the button itself only when its
                // parent is not a FrameLayout.
                if (homeBtnContainer instanceof FrameLayout) {
                    final ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
                    if (containerParent instanceof LinearLayout) {
                        final LinearLayout container = (LinearLayout) containerParent;
                        container.setOnClickListener(dismissDialogClickListener);
                    } else {
                        ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                    }
                } else {
                    homeBtn.setOnClickListener(dismissDialogClickListener);
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        // Nested screens open in a dialog; let its home button dismiss it
        if (preference instanceof PreferenceScreen) {
            initializeActionBar((PreferenceScreen) preference);
        }
        // Returns false whatever the superclass returned.
        return false;
    }

}
