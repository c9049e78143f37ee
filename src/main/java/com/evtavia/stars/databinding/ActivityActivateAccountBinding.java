/*
 * Holds typed references to the views of the activate-account layout, created by inflating it or
 * by binding an existing root. Every inflate path ends in bind, which checks ten ids in a fixed
 * order and throws NullPointerException naming the first absent one. The regbox and save_button
 * views are checked as well, so layouts lacking them fail to bind.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputLayout;
import com.evtavia.stars.R;

public final class ActivityActivateAccountBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnResend;

  @NonNull
  public final EditText edEmail;

  @NonNull
  public final ImageView imgBack;

  @NonNull
  public final AppCompatImageView imgVerify;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final AppCompatTextView txtDayLeft;

  @NonNull
  public final TextView txtSubTitle;

  @NonNull
  public final TextView txtTitle1;

  /**
   * Private so that only bind, after its null checks, constructs instances.
   */
  private ActivityActivateAccountBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnResend, @NonNull EditText edEmail, @NonNull ImageView imgBack,
      @NonNull AppCompatImageView imgVerify, @NonNull LinearLayout regbox,
      @NonNull Button saveButton, @NonNull TextInputLayout tilEmail,
      @NonNull AppCompatTextView txtDayLeft, @NonNull TextView txtSubTitle,
      @NonNull TextView txtTitle1) {
    this.rootView = rootView;
    this.btnResend = btnResend;
    this.edEmail = edEmail;
    this.imgBack = imgBack;
    this.imgVerify = imgVerify;
    this.tilEmail = tilEmail;
    this.txtDayLeft = txtDayLeft;
    this.txtSubTitle = txtSubTitle;
    this.txtTitle1 = txtTitle1;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivateAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the root is not attached and gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivateAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call; when requested, it happens on the next line,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_activate_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivateAccountBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step stores its id before the lookup; e.g. if img_verify is missing, btn_resend,
    // edEmail and imgBack pass and the break leaves id equal to R.id.img_verify.
    missingId: {
      id = R.id.btn_resend;
      TextView btnResend = rootView.findViewById(id);
      if (btnResend == null) {
        break missingId;
      }

      id = R.id.edEmail;
      EditText edEmail = rootView.findViewById(id);
      if (edEmail == null) {
        break missingId;
      }

      id = R.id.imgBack;
      ImageView imgBack = rootView.findViewById(id);
      if (imgBack == null) {
        break missingId;
      }

      id = R.id.img_verify;
      AppCompatImageView imgVerify = rootView.findViewById(id);
      if (imgVerify == null) {
        break missingId;
      }

      id = R.id.regbox;
      // Required like the others: a layout without regbox or save_button makes bind throw.
      LinearLayout regbox = rootView.findViewById(id);
      if (regbox == null) {
        break missingId;
      }

      id = R.id.save_button;
      Button saveButton = rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      // The field types assume a Material TextInputLayout at tilEmail and a plain EditText at
      // edEmail, each found separately.
      TextInputLayout tilEmail = rootView.findViewById(id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.txt_day_left;
      AppCompatTextView txtDayLeft = rootView.findViewById(id);
      if (txtDayLeft == null) {
        break missingId;
      }

      id = R.id.txt_sub_title;
      TextView txtSubTitle = rootView.findViewById(id);
      if (txtSubTitle == null) {
        break missingId;
      }

      id = R.id.txt_title1;
      TextView txtTitle1 = rootView.findViewById(id);
      if (txtTitle1 == null) {
        break missingId;
      }

      // The root itself is cast, not looked up, so bind fails with ClassCastException if the
      // layout's top element is not a LinearLayout.
      return new ActivityActivateAccountBinding((LinearLayout) rootView, btnResend, edEmail,
          imgBack, imgVerify, regbox, saveButton, tilEmail, txtDayLeft, txtSubTitle, txtTitle1);
    }
    // Turns the id left by the first failed check into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
