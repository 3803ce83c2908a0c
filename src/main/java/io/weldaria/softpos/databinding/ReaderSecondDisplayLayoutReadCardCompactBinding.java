/*
 * Binds the compact read-card layout, offering the same actionImg field and ConstraintLayout root
 * as the non-compact binding while inflating its own layout resource. The inflate overloads
 * delegate to bind, which finds action_img and only then calls the private constructor.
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

public final class ReaderSecondDisplayLayoutReadCardCompactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Shares R.id.action_img with the non-compact layout, so both layouts must keep that ID for bind
   * to succeed.
   */
  @NonNull
  public final ImageView actionImg;

  private ReaderSecondDisplayLayoutReadCardCompactBinding(@NonNull ConstraintLayout rootView,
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
  public static ReaderSecondDisplayLayoutReadCardCompactBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with parent and attach false gives the root layout params for parent; addView
   * attaches it only when attachToParent is set.
   */
  @NonNull
  public static ReaderSecondDisplayLayoutReadCardCompactBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reader_second_display_layout_read_card_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayLayoutReadCardCompactBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // There is one lookup, so any failure here is reported as a missing action_img.
    missingId: {
      id = R.id.action_img;
      ImageView actionImg = ViewBindings.findChildViewById(rootView, id);
      if (actionImg == null) {
        break missingId;
      }

      return new ReaderSecondDisplayLayoutReadCardCompactBinding((ConstraintLayout) rootView,
          actionImg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
