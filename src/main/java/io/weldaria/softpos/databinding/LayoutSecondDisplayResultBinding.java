/*
 * Gives typed access to the second-display result layout, a ConstraintLayout root holding a
 * background image and an icon image. inflate builds the layout and calls bind, which resolves
 * both images or throws naming the first one it could not find.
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

public final class LayoutSecondDisplayResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up first in bind, so if both images are missing the error reports this one.
   */
  @NonNull
  public final ImageView resultBackground;

  @NonNull
  public final ImageView resultIcon;

  private LayoutSecondDisplayResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView resultBackground, @NonNull ImageView resultIcon) {
    this.rootView = rootView;
    this.resultBackground = resultBackground;
    this.resultIcon = resultIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSecondDisplayResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSecondDisplayResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is only consulted for layout params; attaching is done manually when
    // attachToParent is true and then needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_second_display_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSecondDisplayResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so a missing view leaves id naming that view; e.g. when
    // result_background is found and result_icon is not, the error names result_icon.
    missingId: {
      id = R.id.result_background;
      ImageView resultBackground = ViewBindings.findChildViewById(rootView, id);
      if (resultBackground == null) {
        break missingId;
      }

      id = R.id.result_icon;
      ImageView resultIcon = ViewBindings.findChildViewById(rootView, id);
      if (resultIcon == null) {
        break missingId;
      }

      return new LayoutSecondDisplayResultBinding((ConstraintLayout) rootView, resultBackground,
          resultIcon);
    }
    // Only reached after a break; the id is turned into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
