/*
 * Binds the join_group layout, whose LinearLayout root holds an included toolbar plus group number
 * and PIN fields, their input layouts, an error label and a join button. inflate creates the tree
 * and passes the root to bind, which can also be used alone on an existing tree. bind looks up ten
 * IDs in order, and for the included toolbar it hands the found view to ToolbarBinding.bind to get
 * a nested holder. Any missing view stops bind with a NullPointerException naming it, so a
 * returned holder has no null field.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.textfield.TextInputLayout;
import com.evtavia.stars.R;

public final class JoinGroupBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested holder rather than a View; its toolbar and txtTitle fields reach the included
   * toolbar's parts.
   */
  @NonNull
  public final ToolbarBinding actionBar;

  @NonNull
  public final EditText enterGroupNumber;

  @NonNull
  public final EditText enterGroupPin;

  @NonNull
  public final TextView errorLabel;

  @NonNull
  public final TextInputLayout groupNumberLayout;

  @NonNull
  public final TextInputLayout groupPinLayout;

  @NonNull
  public final AppCompatTextView joinGroupButton;

  private JoinGroupBinding(@NonNull LinearLayout rootView, @NonNull ToolbarBinding actionBar,
      @NonNull LinearLayout buttonBar, @NonNull EditText enterGroupNumber,
      @NonNull EditText enterGroupPin, @NonNull AppCompatTextView enterStarUsernameLabel,
      @NonNull TextView errorLabel, @NonNull TextInputLayout groupNumberLayout,
      @NonNull TextInputLayout groupPinLayout, @NonNull AppCompatTextView joinGroupButton) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.enterGroupNumber = enterGroupNumber;
    this.enterGroupPin = enterGroupPin;
    this.errorLabel = errorLabel;
    this.groupNumberLayout = groupNumberLayout;
    this.groupPinLayout = groupPinLayout;
    this.joinGroupButton = joinGroupButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JoinGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JoinGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the join_group root itself, which bind needs; the
    // parent only supplies layout parameters.
    View root = inflater.inflate(R.layout.join_group, parent, false);
    // addView is called on parent directly, so attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JoinGroupBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the view that was not found.
    missingId: {
      id = R.id.actionBar;
      View actionBar = rootView.findViewById(id);
      if (actionBar == null) {
        break missingId;
      }
      // The toolbar is bound right after it is found, so a txt_title missing inside it throws from
      // ToolbarBinding.bind before any later ID here is checked, and that message names txt_title
      // rather than actionBar.
      ToolbarBinding binding_actionBar = ToolbarBinding.bind(actionBar);

      id = R.id.button_bar;
      LinearLayout buttonBar = rootView.findViewById(id);
      if (buttonBar == null) {
        break missingId;
      }

      id = R.id.enter_group_number;
      EditText enterGroupNumber = rootView.findViewById(id);
      if (enterGroupNumber == null) {
        break missingId;
      }

      id = R.id.enter_group_pin;
      EditText enterGroupPin = rootView.findViewById(id);
      if (enterGroupPin == null) {
        break missingId;
      }

      id = R.id.enter_star_username_label;
      AppCompatTextView enterStarUsernameLabel = rootView.findViewById(id);
      if (enterStarUsernameLabel == null) {
        break missingId;
      }

      id = R.id.error_label;
      TextView errorLabel = rootView.findViewById(id);
      if (errorLabel == null) {
        break missingId;
      }

      id = R.id.group_number_layout;
      TextInputLayout groupNumberLayout = rootView.findViewById(id);
      if (groupNumberLayout == null) {
        break missingId;
      }

      id = R.id.group_pin_layout;
      TextInputLayout groupPinLayout = rootView.findViewById(id);
      if (groupPinLayout == null) {
        break missingId;
      }

      id = R.id.join_group_button;
      AppCompatTextView joinGroupButton = rootView.findViewById(id);
      if (joinGroupButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws ClassCastException.
      return new JoinGroupBinding((LinearLayout) rootView, binding_actionBar, buttonBar,
          enterGroupNumber, enterGroupPin, enterStarUsernameLabel, errorLabel, groupNumberLayout,
          groupPinLayout, joinGroupButton);
    }
    // Example: if enter_group_pin is missing, id holds R.id.enter_group_pin and the message ends
    // with its package-qualified resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
