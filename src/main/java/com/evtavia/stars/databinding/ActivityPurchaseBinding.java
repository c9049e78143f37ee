/*
 * Holds typed references to the purchase layout's start button, back icon and feedback text. Both
 * inflate overloads end in bind, which resolves the three ids in order and throws
 * NullPointerException with the resource name of the first missing one.
 */
package com.evtavia.stars.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.evtavia.stars.R;

public final class ActivityPurchaseBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnStart;

  @NonNull
  public final AppCompatImageView icBack;

  @NonNull
  public final AppCompatTextView txtFeedback;

  private ActivityPurchaseBinding(@NonNull LinearLayout rootView, @NonNull Button btnStart,
      @NonNull AppCompatImageView icBack, @NonNull AppCompatTextView txtFeedback) {
    this.rootView = rootView;
    this.btnStart = btnStart;
    this.icBack = icBack;
    this.txtFeedback = txtFeedback;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_purchase, parent, false);
    if (attachToParent) {
      // Attaching is manual; asking for it with a null parent throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPurchaseBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // E.g. if ic_back is absent, btn_start passes, id is set to R.id.ic_back, and the break
    // carries that id to the message below.
    missingId: {
      id = R.id.btn_start;
      Button btnStart = rootView.findViewById(id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.ic_back;
      AppCompatImageView icBack = rootView.findViewById(id);
      if (icBack == null) {
        break missingId;
      }

      id = R.id.txt_feedback;
      AppCompatTextView txtFeedback = rootView.findViewById(id);
      if (txtFeedback == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so the layout's top element must be a
      // LinearLayout.
      return new ActivityPurchaseBinding((LinearLayout) rootView, btnStart, icBack, txtFeedback);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
