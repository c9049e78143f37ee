/*
 * Holds typed references to the add-star layout: a nested toolbar binding, an add button, username
 * and PIN fields with their text input layouts, and an error label. Both inflate overloads end in
 * bind, which resolves nine ids under the root in a fixed order, wraps the actionBar view with
 * ToolbarBinding.bind, and throws NullPointerException naming the first absent id.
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

public final class AddStarBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ToolbarBinding actionBar;

  @NonNull
  public final AppCompatTextView addStarButton;

  @NonNull
  public final EditText enterStarPin;

  @NonNull
  public final EditText enterStarUsername;

  @NonNull
  public final TextView errorLabel;

  @NonNull
  public final TextInputLayout starPinLayout;

  @NonNull
  public final TextInputLayout usernameLayout;

  /**
   * Private so that every instance comes through bind and its null checks.
   */
  private AddStarBinding(@NonNull LinearLayout rootView, @NonNull ToolbarBinding actionBar,
      @NonNull AppCompatTextView addStarButton, @NonNull LinearLayout buttonBar,
      @NonNull EditText enterStarPin, @NonNull EditText enterStarUsername,
      @NonNull AppCompatTextView enterStarUsernameLabel, @NonNull TextView errorLabel,
      @NonNull TextInputLayout starPinLayout, @NonNull TextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.addStarButton = addStarButton;
    this.enterStarPin = enterStarPin;
    this.enterStarUsername = enterStarUsername;
    this.errorLabel = errorLabel;
    this.starPinLayout = starPinLayout;
    this.usernameLayout = usernameLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddStarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, returning a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddStarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.add_star, parent, false);
    if (attachToParent) {
      // The inflater is told never to attach; this line does it, and throws if attach is true
      // while parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddStarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookup order decides which id is reported; e.g. with both button_bar and error_label absent,
    // the break happens at button_bar, so only that name appears.
    missingId: {
      id = R.id.actionBar;
      View actionBar = rootView.findViewById(id);
      if (actionBar == null) {
        break missingId;
      }
      ToolbarBinding binding_actionBar = ToolbarBinding.bind(actionBar);

      id = R.id.add_star_button;
      AppCompatTextView addStarButton = rootView.findViewById(id);
      if (addStarButton == null) {
        break missingId;
      }

      id = R.id.button_bar;
      // button_bar and enter_star_username_label must also be present, or bind throws for them
      // like for any other view.
      LinearLayout buttonBar = rootView.findViewById(id);
      if (buttonBar == null) {
        break missingId;
      }

      id = R.id.enter_star_pin;
      EditText enterStarPin = rootView.findViewById(id);
      if (enterStarPin == null) {
        break missingId;
      }

      id = R.id.enter_star_username;
      EditText enterStarUsername = rootView.findViewById(id);
      if (enterStarUsername == null) {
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

      id = R.id.star_pin_layout;
      TextInputLayout starPinLayout = rootView.findViewById(id);
      if (starPinLayout == null) {
        break missingId;
      }

      id = R.id.username_layout;
      TextInputLayout usernameLayout = rootView.findViewById(id);
      if (usernameLayout == null) {
        break missingId;
      }

      // Reached only once all nine lookups succeed; the root cast requires a LinearLayout top
      // element.
      return new AddStarBinding((LinearLayout) rootView, binding_actionBar, addStarButton,
          buttonBar, enterStarPin, enterStarUsername, enterStarUsernameLabel, errorLabel,
          starPinLayout, usernameLayout);
    }
    // Turns the id left by the break into a resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
