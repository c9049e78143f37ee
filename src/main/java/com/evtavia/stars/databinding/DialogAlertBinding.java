/*
 * Gives typed access to the views of the dialog_alert layout. inflate creates the layout and
 * passes its root to bind; bind can also be called alone on a tree inflated elsewhere. bind finds
 * each required child by ID and builds a holder whose fields are fixed at construction. A missing
 * child stops it with a NullPointerException naming that child, so no holder with a null field is
 * returned.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.evtavia.stars.R;

public final class DialogAlertBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNegative;

  @NonNull
  public final Button btnPositive;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final AppCompatTextView txtDesc;

  @NonNull
  public final AppCompatTextView txtHeader;

  @NonNull
  public final LinearLayout viewContainer;

  private DialogAlertBinding(@NonNull LinearLayout rootView, @NonNull Button btnNegative,
      @NonNull Button btnPositive, @NonNull ImageView icon, @NonNull AppCompatTextView txtDesc,
      @NonNull AppCompatTextView txtHeader, @NonNull LinearLayout viewContainer) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.icon = icon;
    this.txtDesc = txtDesc;
    this.txtHeader = txtHeader;
    this.viewContainer = viewContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false as attachToRoot makes the inflater return the new view rather than the parent,
    // which bind needs; the parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.dialog_alert, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAlertBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the view that
    // was not found; checks run in this order and stop at the first miss.
    missingId: {
      id = R.id.btn_negative;
      Button btnNegative = rootView.findViewById(id);
      if (btnNegative == null) {
        break missingId;
      }

      id = R.id.btn_positive;
      Button btnPositive = rootView.findViewById(id);
      if (btnPositive == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.txt_desc;
      AppCompatTextView txtDesc = rootView.findViewById(id);
      if (txtDesc == null) {
        break missingId;
      }

      id = R.id.txt_header;
      AppCompatTextView txtHeader = rootView.findViewById(id);
      if (txtHeader == null) {
        break missingId;
      }

      id = R.id.view_container;
      LinearLayout viewContainer = rootView.findViewById(id);
      if (viewContainer == null) {
        break missingId;
      }

      // The cast requires the root itself to be a LinearLayout, otherwise ClassCastException is
      // thrown even when every child was found.
      return new DialogAlertBinding((LinearLayout) rootView, btnNegative, btnPositive, icon,
          txtDesc, txtHeader, viewContainer);
    }
    // Reached only through a break; if btn_positive is absent, id still holds R.id.btn_positive
    // and the message ends with its full resource name, such as package:id/btn_positive.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
