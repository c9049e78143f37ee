/*
 * Binds the dialog_dob_update layout, giving typed references to its two buttons, icon, header and
 * description text, progress bar, and the edDob field with its tilDob wrapper. Callers either
 * inflate a new tree, whose root goes straight to bind, or call bind on a tree they already hold.
 * bind checks eight child IDs in turn and builds the holder only after all are found. The first
 * absent child ends the search with a NullPointerException carrying that child's resource name.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputLayout;
import com.evtavia.stars.R;

public final class DialogDobUpdateBinding {
  /**
   * Private so callers reach the root only through getRoot, typed as the LinearLayout bind casts
   * it to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNegative;

  @NonNull
  public final Button btnPositive;

  @NonNull
  public final AppCompatEditText edDob;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextInputLayout tilDob;

  @NonNull
  public final AppCompatTextView txtDesc;

  @NonNull
  public final AppCompatTextView txtHeader;

  private DialogDobUpdateBinding(@NonNull LinearLayout rootView, @NonNull Button btnNegative,
      @NonNull Button btnPositive, @NonNull AppCompatEditText edDob, @NonNull ImageView icon,
      @NonNull ProgressBar progress, @NonNull TextInputLayout tilDob,
      @NonNull AppCompatTextView txtDesc, @NonNull AppCompatTextView txtHeader) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.edDob = edDob;
    this.icon = icon;
    this.progress = progress;
    this.tilDob = tilDob;
    this.txtDesc = txtDesc;
    this.txtHeader = txtHeader;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDobUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDobUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so it returns the inflated root instead of the parent;
    // attaching is then done by hand below.
    View root = inflater.inflate(R.layout.dialog_dob_update, parent, false);
    // When attachToParent is true the parent must not be null, since addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDobUpdateBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so when a check fails and breaks out of this block, id
    // still holds the ID that was searched for last and not found.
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

      // Lookups use the layout's IDs exactly as declared, camel-case here and snake_case
      // elsewhere; a renamed ID in the layout makes this lookup fail at run time.
      id = R.id.edDob;
      AppCompatEditText edDob = rootView.findViewById(id);
      if (edDob == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tilDob;
      TextInputLayout tilDob = rootView.findViewById(id);
      if (tilDob == null) {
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

      // The root must be a LinearLayout or the cast throws ClassCastException.
      return new DialogDobUpdateBinding((LinearLayout) rootView, btnNegative, btnPositive, edDob,
          icon, progress, tilDob, txtDesc, txtHeader);
    }
    // For example, if progress is missing, edDob and icon were found, id equals R.id.progress, and
    // the exception message ends with that ID's package-qualified resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
