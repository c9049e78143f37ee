/*
 * Binds the fragment_signup_second layout, rooted at a ScrollView, exposing the done button, four
 * text fields, the terms and other text views, and three TextInputLayout wrappers. inflate creates
 * the tree and returns the result of bind on its root, while bind alone works on any tree already
 * inflated. Eleven IDs are checked in a fixed order, and the holder is constructed only after all
 * are found. The first ID not found stops bind with a NullPointerException whose message gives
 * that ID's resource name.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;
import com.evtavia.stars.R;

public final class FragmentSignupSecondBinding {
  /**
   * Reachable only through getRoot, which returns it as the ScrollView bind cast it to.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnDone;

  @NonNull
  public final AppCompatEditText edConfirmPassword;

  @NonNull
  public final AppCompatEditText edPassword;

  @NonNull
  public final AppCompatEditText edSource;

  @NonNull
  public final AppCompatEditText edSourceOther;

  @NonNull
  public final TextView terms;

  @NonNull
  public final TextInputLayout tilCPassword;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilSourceOther;

  @NonNull
  public final TextView txtOther;

  private FragmentSignupSecondBinding(@NonNull ScrollView rootView, @NonNull Button btnDone,
      @NonNull AppCompatEditText edConfirmPassword, @NonNull AppCompatEditText edPassword,
      @NonNull AppCompatEditText edSource, @NonNull AppCompatEditText edSourceOther,
      @NonNull TextView terms, @NonNull TextInputLayout tilCPassword,
      @NonNull TextInputLayout tilPassword, @NonNull TextInputLayout tilSource,
      @NonNull TextInputLayout tilSourceOther, @NonNull TextView txtOther) {
    this.rootView = rootView;
    this.btnDone = btnDone;
    this.edConfirmPassword = edConfirmPassword;
    this.edPassword = edPassword;
    this.edSource = edSource;
    this.edSourceOther = edSourceOther;
    this.terms = terms;
    this.tilCPassword = tilCPassword;
    this.tilPassword = tilPassword;
    this.tilSourceOther = tilSourceOther;
    this.txtOther = txtOther;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSignupSecondBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSignupSecondBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation makes inflate return the new root rather than the parent, so
    // bind receives the right view.
    View root = inflater.inflate(R.layout.fragment_signup_second, parent, false);
    // A null parent with attachToParent true fails at addView, so the two arguments must be
    // supplied together.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSignupSecondBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first records its ID in id; a failed null check breaks to the code after this
    // block, where id still identifies the failing view.
    missingId: {
      id = R.id.btn_done;
      Button btnDone = rootView.findViewById(id);
      if (btnDone == null) {
        break missingId;
      }

      // IDs mix camel-case and snake_case, and each must match the layout's declaration exactly or
      // the lookup returns null.
      id = R.id.edConfirmPassword;
      AppCompatEditText edConfirmPassword = rootView.findViewById(id);
      if (edConfirmPassword == null) {
        break missingId;
      }

      id = R.id.edPassword;
      AppCompatEditText edPassword = rootView.findViewById(id);
      if (edPassword == null) {
        break missingId;
      }

      id = R.id.edSource;
      AppCompatEditText edSource = rootView.findViewById(id);
      if (edSource == null) {
        break missingId;
      }

      id = R.id.edSourceOther;
      AppCompatEditText edSourceOther = rootView.findViewById(id);
      if (edSourceOther == null) {
        break missingId;
      }

      id = R.id.terms;
      TextView terms = rootView.findViewById(id);
      if (terms == null) {
        break missingId;
      }

      id = R.id.tilCPassword;
      TextInputLayout tilCPassword = rootView.findViewById(id);
      if (tilCPassword == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = rootView.findViewById(id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.til_source;
      TextInputLayout tilSource = rootView.findViewById(id);
      if (tilSource == null) {
        break missingId;
      }

      id = R.id.til_sourceOther;
      TextInputLayout tilSourceOther = rootView.findViewById(id);
      if (tilSourceOther == null) {
        break missingId;
      }

      id = R.id.txt_other;
      TextView txtOther = rootView.findViewById(id);
      if (txtOther == null) {
        break missingId;
      }

      // The cast requires the root to be a ScrollView; anything else throws ClassCastException.
      return new FragmentSignupSecondBinding((ScrollView) rootView, btnDone, edConfirmPassword,
          edPassword, edSource, edSourceOther, terms, tilCPassword, tilPassword, tilSource,
          tilSourceOther, txtOther);
    }
    // If, say, txt_other is the only child missing, every earlier check passes, id equals
    // R.id.txt_other, and the exception message ends with its package-qualified resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
