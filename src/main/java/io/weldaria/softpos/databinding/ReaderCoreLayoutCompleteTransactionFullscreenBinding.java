/*
 * Binds the fullscreen complete-transaction layout; it looks up the same three image ids as the
 * non-fullscreen complete-transaction binding but inflates a separate layout resource.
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
 * Only bind constructs instances, so all three image fields have been checked for null.
 */
public final class ReaderCoreLayoutCompleteTransactionFullscreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView rippleAnim;

  @NonNull
  public final ImageView statusAnimImg;

  @NonNull
  public final ImageView statusBackgroundImg;

  private ReaderCoreLayoutCompleteTransactionFullscreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView rippleAnim, @NonNull ImageView statusAnimImg,
      @NonNull ImageView statusBackgroundImg) {
    this.rootView = rootView;
    this.rippleAnim = rippleAnim;
    this.statusAnimImg = statusAnimImg;
    this.statusBackgroundImg = statusBackgroundImg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout_ attributes from XML are not turned into
   * layout params at this point.
   */
  @NonNull
  public static ReaderCoreLayoutCompleteTransactionFullscreenBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderCoreLayoutCompleteTransactionFullscreenBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout resource named here is what separates this path from the non-fullscreen binding's
    // inflate. The view is inflated unattached and added by hand when attachToParent is true,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.reader_core_layout_complete_transaction_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderCoreLayoutCompleteTransactionFullscreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in a fixed order and a break leaves the failing id in id; a layout lacking both
    // status images, for example, reports status_anim_img.
    missingId: {
      id = R.id.ripple_anim;
      ImageView rippleAnim = ViewBindings.findChildViewById(rootView, id);
      if (rippleAnim == null) {
        break missingId;
      }

      id = R.id.status_anim_img;
      ImageView statusAnimImg = ViewBindings.findChildViewById(rootView, id);
      if (statusAnimImg == null) {
        break missingId;
      }

      id = R.id.status_background_img;
      ImageView statusBackgroundImg = ViewBindings.findChildViewById(rootView, id);
      if (statusBackgroundImg == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast.
      return new ReaderCoreLayoutCompleteTransactionFullscreenBinding((ConstraintLayout) rootView,
          rippleAnim, statusAnimImg, statusBackgroundImg);
    }
    // Missing views surface as a NullPointerException carrying the resource name, never as a null
    // field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
