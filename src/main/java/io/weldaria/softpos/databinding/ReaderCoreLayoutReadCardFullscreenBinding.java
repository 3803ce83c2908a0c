/*
 * Binds the fullscreen read-card layout; it requires the same single action_img child as the
 * non-fullscreen read-card binding but inflates its own layout resource.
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

/**
 * Only bind constructs it, after confirming that actionImg exists.
 */
public final class ReaderCoreLayoutReadCardFullscreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView actionImg;

  private ReaderCoreLayoutReadCardFullscreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView actionImg) {
    this.rootView = rootView;
    this.actionImg = actionImg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReaderCoreLayoutReadCardFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderCoreLayoutReadCardFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates the fullscreen resource without attaching it; attachToParent true then adds the
    // root to parent, which must not be null.
    View root = inflater.inflate(R.layout.reader_core_layout_read_card_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderCoreLayoutReadCardFullscreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id holds action_img before the lookup, so the break path always reports that id.
    missingId: {
      id = R.id.action_img;
      ImageView actionImg = ViewBindings.findChildViewById(rootView, id);
      if (actionImg == null) {
        break missingId;
      }

      // Casts the root to ConstraintLayout; any other root type throws a ClassCastException.
      return new ReaderCoreLayoutReadCardFullscreenBinding((ConstraintLayout) rootView, actionImg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing action_img is raised as a NullPointerException with the full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
