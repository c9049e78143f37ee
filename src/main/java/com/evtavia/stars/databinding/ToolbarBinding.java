/*
 * Wraps an already inflated toolbar view, as used inside JoinGroupBinding, exposing the Toolbar
 * and its txt_title text; it has only bind, no inflate or getRoot.
 */
package com.evtavia.stars.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.evtavia.stars.R;

public final class ToolbarBinding {
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView txtTitle;

  private ToolbarBinding(@NonNull Toolbar rootView, @NonNull Toolbar toolbar,
      @NonNull TextView txtTitle) {
    this.toolbar = toolbar;
    this.txtTitle = txtTitle;
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    // The cast throws ClassCastException unless the given view is itself a Toolbar.
    Toolbar toolbar = (Toolbar) rootView;

    int id = R.id.txt_title;
    TextView txtTitle = rootView.findViewById(id);
    // A missing txt_title throws here directly, naming that ID.
    if (txtTitle == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ToolbarBinding((Toolbar) rootView, toolbar, txtTitle);
  }
}
