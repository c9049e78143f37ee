/*
 * Holds typed references to the views of the account settings layout, built either by inflating
 * that layout or by binding a root that is already inflated. Both inflate overloads end in bind,
 * which looks up each required id under the root, stores the results in final fields and nests a
 * toolbar binding for the actionBar view. Any absent id stops binding with a NullPointerException
 * naming that id, so a returned instance has every field set.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.evtavia.stars.R;

public final class ActivityAccountSettingBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ToolbarBinding actionBar;

  @NonNull
  public final ImageView imgWarningSign;

  @NonNull
  public final ImageView imgWarningSignPower;

  @NonNull
  public final SwitchCompat mediaVisibility;

  @NonNull
  public final LinearLayout txtAccountRecovery;

  @NonNull
  public final TextView txtAppLang;

  @NonNull
  public final TextView txtChangeDob;

  @NonNull
  public final TextView txtChangePwd;

  @NonNull
  public final TextView txtDelete;

  @NonNull
  public final TextView txtEditProfile;

  @NonNull
  public final TextView txtLogout;

  @NonNull
  public final TextView txtMediaVisibility;

  @NonNull
  public final LinearLayout txtPowerMode;

  @NonNull
  public final TextView txtSendReport;

  @NonNull
  public final TextView txtViewPwd;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * is non-null.
   */
  private ActivityAccountSettingBinding(@NonNull LinearLayout rootView,
      @NonNull ToolbarBinding actionBar, @NonNull ImageView imgWarningSign,
      @NonNull ImageView imgWarningSignPower, @NonNull SwitchCompat mediaVisibility,
      @NonNull LinearLayout txtAccountRecovery, @NonNull TextView txtAppLang,
      @NonNull TextView txtChangeDob, @NonNull TextView txtChangePwd, @NonNull TextView txtDelete,
      @NonNull TextView txtEditProfile, @NonNull TextView txtLogout,
      @NonNull TextView txtMediaVisibility, @NonNull LinearLayout txtPowerMode,
      @NonNull TextView txtSendReport, @NonNull TextView txtViewPwd) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.imgWarningSign = imgWarningSign;
    this.imgWarningSignPower = imgWarningSignPower;
    this.mediaVisibility = mediaVisibility;
    this.txtAccountRecovery = txtAccountRecovery;
    this.txtAppLang = txtAppLang;
    this.txtChangeDob = txtChangeDob;
    this.txtChangePwd = txtChangePwd;
    this.txtDelete = txtDelete;
    this.txtEditProfile = txtEditProfile;
    this.txtLogout = txtLogout;
    this.txtMediaVisibility = txtMediaVisibility;
    this.txtPowerMode = txtPowerMode;
    this.txtSendReport = txtSendReport;
    this.txtViewPwd = txtViewPwd;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the inflater has no container to build the root's
    // layout parameters from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than the
    // parent; the parent still supplies layout parameters for it.
    View root = inflater.inflate(R.layout.activity_account_setting, parent, false);
    if (attachToParent) {
      // Attaching is done by hand after inflation; a true flag with a null parent throws
      // NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountSettingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Every lookup below writes its id to id first, so a break leaves id on the view that was
    // missing; e.g. with txt_delete absent, the first eight checks pass and id is R.id.txt_delete
    // when control leaves the block.
    missingId: {
      id = R.id.actionBar;
      // Looked up as a plain View because it is turned into a toolbar binding next, not used by
      // its own type.
      View actionBar = rootView.findViewById(id);
      if (actionBar == null) {
        break missingId;
      }
      ToolbarBinding binding_actionBar = ToolbarBinding.bind(actionBar);

      id = R.id.img_warning_sign;
      ImageView imgWarningSign = rootView.findViewById(id);
      if (imgWarningSign == null) {
        break missingId;
      }

      id = R.id.img_warning_sign_power;
      ImageView imgWarningSignPower = rootView.findViewById(id);
      if (imgWarningSignPower == null) {
        break missingId;
      }

      id = R.id.media_visibility;
      SwitchCompat mediaVisibility = rootView.findViewById(id);
      if (mediaVisibility == null) {
        break missingId;
      }

      id = R.id.txt_account_recovery;
      // The declared type drives the generic findViewById cast, so if this id marked something
      // other than a LinearLayout, this line would throw ClassCastException.
      LinearLayout txtAccountRecovery = rootView.findViewById(id);
      if (txtAccountRecovery == null) {
        break missingId;
      }

      id = R.id.txt_app_lang;
      TextView txtAppLang = rootView.findViewById(id);
      if (txtAppLang == null) {
        break missingId;
      }

      id = R.id.txt_change_dob;
      TextView txtChangeDob = rootView.findViewById(id);
      if (txtChangeDob == null) {
        break missingId;
      }

      id = R.id.txt_change_pwd;
      TextView txtChangePwd = rootView.findViewById(id);
      if (txtChangePwd == null) {
        break missingId;
      }

      id = R.id.txt_delete;
      TextView txtDelete = rootView.findViewById(id);
      if (txtDelete == null) {
        break missingId;
      }

      id = R.id.txt_edit_profile;
      TextView txtEditProfile = rootView.findViewById(id);
      if (txtEditProfile == null) {
        break missingId;
      }

      id = R.id.txt_logout;
      TextView txtLogout = rootView.findViewById(id);
      if (txtLogout == null) {
        break missingId;
      }

      id = R.id.txt_media_visibility;
      TextView txtMediaVisibility = rootView.findViewById(id);
      if (txtMediaVisibility == null) {
        break missingId;
      }

      id = R.id.txt_power_mode;
      LinearLayout txtPowerMode = rootView.findViewById(id);
      if (txtPowerMode == null) {
        break missingId;
      }

      id = R.id.txt_send_report;
      TextView txtSendReport = rootView.findViewById(id);
      if (txtSendReport == null) {
        break missingId;
      }

      id = R.id.txt_view_pwd;
      TextView txtViewPwd = rootView.findViewById(id);
      if (txtViewPwd == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded; the cast assumes the root passed in is a
      // LinearLayout.
      return new ActivityAccountSettingBinding((LinearLayout) rootView, binding_actionBar,
          imgWarningSign, imgWarningSignPower, mediaVisibility, txtAccountRecovery, txtAppLang,
          txtChangeDob, txtChangePwd, txtDelete, txtEditProfile, txtLogout, txtMediaVisibility,
          txtPowerMode, txtSendReport, txtViewPwd);
    }
    // Converts the numeric id left by the break into its package:type/name resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
