/*
 * Binds the fragment_signup_first layout, whose root is a ScrollView, to typed fields for the next
 * button, four text fields with their TextInputLayout wrappers, and two info images. inflate
 * builds the view tree and hands its root to bind; bind may also be given a tree inflated by other
 * means. bind searches for eleven children one after another and only constructs the holder once
 * every one is present. If any is absent, a NullPointerException naming the first missing ID ends
 * the call, so all public fields of a returned holder are non-null.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.textfield.TextInputLayout;
import com.evtavia.stars.R;

public final class FragmentSignupFirstBinding {
  /**
   * Unlike the dialog holders, the root here is a ScrollView, and getRoot returns it with that
   * type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final AppCompatEditText edDob;

  @NonNull
  public final AppCompatEditText edEmail;

  @NonNull
  public final AppCompatEditText edName;

  @NonNull
  public final AppCompatEditText edUsername;

  @NonNull
  public final AppCompatImageView imgDobInfo;

  @NonNull
  public final AppCompatImageView imgEmailInfo;

  @NonNull
  public final TextInputLayout tilDob;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilName;

  @NonNull
  public final TextInputLayout tilUsername;

  private FragmentSignupFirstBinding(@NonNull ScrollView rootView, @NonNull Button btnNext,
      @NonNull AppCompatEditText edDob, @NonNull AppCompatEditText edEmail,
      @NonNull AppCompatEditText edName, @NonNull AppCompatEditText edUsername,
      @NonNull AppCompatImageView imgDobInfo, @NonNull AppCompatImageView imgEmailInfo,
      @NonNull TextInputLayout tilDob, @NonNull TextInputLayout tilEmail,
      @NonNull TextInputLayout tilName, @NonNull TextInputLayout tilUsername) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.edDob = edDob;
    this.edEmail = edEmail;
    this.edName = edName;
    this.edUsername = edUsername;
    this.imgDobInfo = imgDobInfo;
    this.imgEmailInfo = imgEmailInfo;
    this.tilDob = tilDob;
    this.tilEmail = tilEmail;
    this.tilName = tilName;
    this.tilUsername = tilUsername;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSignupFirstBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSignupFirstBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the inflated root, not the parent; passing the
    // parent still lets the root's layout parameters be resolved.
    View root = inflater.inflate(R.layout.fragment_signup_first, parent, false);
    // Callers asking for attachment must pass a non-null parent, because addView is called on it
    // without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSignupFirstBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed check jump to the shared error code below with id still
    // set to the ID that was just searched for.
    missingId: {
      id = R.id.btn_next;
      Button btnNext = rootView.findViewById(id);
      if (btnNext == null) {
        break missingId;
      }

      // Each child is searched for in the whole tree under rootView, so the ID only has to be
      // unique within this layout, not a direct child of the root.
      id = R.id.edDob;
      AppCompatEditText edDob = rootView.findViewById(id);
      if (edDob == null) {
        break missingId;
      }

      id = R.id.edEmail;
      AppCompatEditText edEmail = rootView.findViewById(id);
      if (edEmail == null) {
        break missingId;
      }

      id = R.id.edName;
      AppCompatEditText edName = rootView.findViewById(id);
      if (edName == null) {
        break missingId;
      }

      id = R.id.edUsername;
      AppCompatEditText edUsername = rootView.findViewById(id);
      if (edUsername == null) {
        break missingId;
      }

      id = R.id.img_dob_info;
      AppCompatImageView imgDobInfo = rootView.findViewById(id);
      if (imgDobInfo == null) {
        break missingId;
      }

      id = R.id.img_email_info;
      AppCompatImageView imgEmailInfo = rootView.findViewById(id);
      if (imgEmailInfo == null) {
        break missingId;
      }

      id = R.id.tilDob;
      TextInputLayout tilDob = rootView.findViewById(id);
      if (tilDob == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      TextInputLayout tilEmail = rootView.findViewById(id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.tilName;
      TextInputLayout tilName = rootView.findViewById(id);
      if (tilName == null) {
        break missingId;
      }

      id = R.id.tilUsername;
      TextInputLayout tilUsername = rootView.findViewById(id);
      if (tilUsername == null) {
        break missingId;
      }

      // The cast needs the root view to be a ScrollView; another type throws ClassCastException
      // after all the lookups have succeeded.
      return new FragmentSignupFirstBinding((ScrollView) rootView, btnNext, edDob, edEmail, edName,
          edUsername, imgDobInfo, imgEmailInfo, tilDob, tilEmail, tilName, tilUsername);
    }
    // Example: with btn_next and all four text fields found but img_dob_info missing, id holds
    // R.id.img_dob_info and the message ends with its package-qualified resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
