/*
 * Binds the compact complete-transaction layout, which offers the same three ImageView fields
 * under a ConstraintLayout root as the non-compact binding, so code driving either layout can use
 * the same field names. inflate creates the tree from the compact layout resource and hands it to
 * bind, the sole caller of the private constructor.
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

public final class ReaderSecondDisplayLayoutCompleteTransactionCompactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView rippleAnim;

  @NonNull
  public final ImageView statusAnimImg;

  /**
   * Like the other two images, this field is never null on a built binding, because bind throws
   * before the constructor when any lookup fails.
   */
  @NonNull
  public final ImageView statusBackgroundImg;

  private ReaderSecondDisplayLayoutCompleteTransactionCompactBinding(
      @NonNull ConstraintLayout rootView, @NonNull ImageView rippleAnim,
      @NonNull ImageView statusAnimImg, @NonNull ImageView statusBackgroundImg) {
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

  @NonNull
  public static ReaderSecondDisplayLayoutCompleteTransactionCompactBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with attach false lets parent shape the root's layout params; addView attaches
   * the root afterwards only when attachToParent is true.
   */
  @NonNull
  public static ReaderSecondDisplayLayoutCompleteTransactionCompactBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reader_second_display_layout_complete_transaction_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayLayoutCompleteTransactionCompactBinding bind(
      @NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Example: when status_anim_img is the only absent child, ripple_anim is found and id becomes
    // R.id.status_anim_img. The break then skips the last lookup, and the exception names
    // status_anim_img.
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

      // Casting after all lookups means a root that is not a ConstraintLayout surfaces as
      // ClassCastException.
      return new ReaderSecondDisplayLayoutCompleteTransactionCompactBinding(
          (ConstraintLayout) rootView, rippleAnim, statusAnimImg, statusBackgroundImg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
