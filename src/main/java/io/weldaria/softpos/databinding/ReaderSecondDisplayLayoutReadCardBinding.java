/*
 * Binds the read-card layout, whose one action ImageView sits under a ConstraintLayout root.
 * inflate creates the tree and calls bind, which looks the image up by ID and passes it, with the
 * cast root, to the private constructor.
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

public final class ReaderSecondDisplayLayoutReadCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Always non-null on a built binding, since bind throws before construction if action_img is
   * absent.
   */
  @NonNull
  public final ImageView actionImg;

  private ReaderSecondDisplayLayoutReadCardBinding(@NonNull ConstraintLayout rootView,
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
  public static ReaderSecondDisplayLayoutReadCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is used only for layout params during inflation; the root is added to it afterwards
   * when attachToParent is true.
   */
  @NonNull
  public static ReaderSecondDisplayLayoutReadCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reader_second_display_layout_read_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayLayoutReadCardBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.action_img;
      ImageView actionImg = ViewBindings.findChildViewById(rootView, id);
      if (actionImg == null) {
        break missingId;
      }

      // The root is cast after the lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException here.
      return new ReaderSecondDisplayLayoutReadCardBinding((ConstraintLayout) rootView, actionImg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
