/*
 * Holds typed references to the views of the change-password layout: a nested toolbar binding, a
 * submit button, and three text input layouts, each with its EditText. Both inflate overloads
 * finish in bind, which resolves eight ids under the root in a fixed order and throws
 * NullPointerException naming the first absent one, so callers never see a partly filled instance.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.textfield.TextInputLayout;
import com.evtavia.stars.R;

public final class ActivityChangePasswordBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Built by ToolbarBinding.bind from the view at R.id.actionBar, not kept as a raw view.
   */
  @NonNull
  public final ToolbarBinding actionBar;

  @NonNull
  public final AppCompatButton btnSubmit;

  @NonNull
  public final TextInputLayout confirmPwdLayout;

  @NonNull
  public final EditText edConfirmPwd;

  @NonNull
  public final EditText edNewPwd;

  @NonNull
  public final EditText edOldPwd;

  @NonNull
  public final TextInputLayout newPwdLayout;

  @NonNull
  public final TextInputLayout oldPwdLayout;

  private ActivityChangePasswordBinding(@NonNull LinearLayout rootView,
      @NonNull ToolbarBinding actionBar, @NonNull AppCompatButton btnSubmit,
      @NonNull TextInputLayout confirmPwdLayout, @NonNull EditText edConfirmPwd,
      @NonNull EditText edNewPwd, @NonNull EditText edOldPwd,
      @NonNull TextInputLayout newPwdLayout, @NonNull TextInputLayout oldPwdLayout) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.btnSubmit = btnSubmit;
    this.confirmPwdLayout = confirmPwdLayout;
    this.edConfirmPwd = edConfirmPwd;
    this.edNewPwd = edNewPwd;
    this.edOldPwd = edOldPwd;
    this.newPwdLayout = newPwdLayout;
    this.oldPwdLayout = oldPwdLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout attributes have no container to produce layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_change_password, parent, false);
    // The inflater never attaches; a true flag attaches here, and then parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChangePasswordBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Checks run in declaration order; with ed_new_pwd missing, for instance, the first four
    // lookups succeed and the break leaves id at R.id.ed_new_pwd.
    missingId: {
      id = R.id.actionBar;
      View actionBar = rootView.findViewById(id);
      if (actionBar == null) {
        break missingId;
      }
      // Made only after the actionBar view is known to be non-null, so ToolbarBinding.bind always
      // receives a view.
      ToolbarBinding binding_actionBar = ToolbarBinding.bind(actionBar);

      id = R.id.btn_submit;
      AppCompatButton btnSubmit = rootView.findViewById(id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.confirm_pwd_layout;
      TextInputLayout confirmPwdLayout = rootView.findViewById(id);
      if (confirmPwdLayout == null) {
        break missingId;
      }

      id = R.id.ed_confirm_pwd;
      EditText edConfirmPwd = rootView.findViewById(id);
      if (edConfirmPwd == null) {
        break missingId;
      }

      id = R.id.ed_new_pwd;
      EditText edNewPwd = rootView.findViewById(id);
      if (edNewPwd == null) {
        break missingId;
      }

      id = R.id.ed_old_pwd;
      EditText edOldPwd = rootView.findViewById(id);
      if (edOldPwd == null) {
        break missingId;
      }

      id = R.id.new_pwd_layout;
      TextInputLayout newPwdLayout = rootView.findViewById(id);
      if (newPwdLayout == null) {
        break missingId;
      }

      id = R.id.old_pwd_layout;
      TextInputLayout oldPwdLayout = rootView.findViewById(id);
      if (oldPwdLayout == null) {
        break missingId;
      }

      // Reached only when all eight lookups passed; the root is cast to LinearLayout, so any other
      // top element throws ClassCastException.
      return new ActivityChangePasswordBinding((LinearLayout) rootView, binding_actionBar, btnSubmit,
          confirmPwdLayout, edConfirmPwd, edNewPwd, edOldPwd, newPwdLayout, oldPwdLayout);
    }
    // Maps the id left by the break to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
