/*
 * Wraps the waiting-for-PIN layout: bind finds its single ImageView under the ConstraintLayout
 * root and hands both to the private constructor, while the inflate overloads create the view tree
 * and then call bind.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.weldaria.softpos.R;

public final class ReaderCoreLayoutWaitingForPinBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView pinWaitingIcon;

  private ReaderCoreLayoutWaitingForPinBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView pinWaitingIcon) {
    this.rootView = rootView;
    this.pinWaitingIcon = pinWaitingIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReaderCoreLayoutWaitingForPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent without attaching, so the layout params fit that parent, then adds the
   * root itself when attachToParent is true.
   */
  @NonNull
  public static ReaderCoreLayoutWaitingForPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reader_core_layout_waiting_for_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderCoreLayoutWaitingForPinBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // With one child, the block breaks only when pin_waiting_icon is absent, and id then names it
    // in the exception.
    missingId: {
      id = R.id.pin_waiting_icon;
      ImageView pinWaitingIcon = ViewBindings.findChildViewById(rootView, id);
      if (pinWaitingIcon == null) {
        break missingId;
      }

      // The cast comes after the lookup, so a root of another type fails with ClassCastException
      // instead.
      return new ReaderCoreLayoutWaitingForPinBinding((ConstraintLayout) rootView, pinWaitingIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
