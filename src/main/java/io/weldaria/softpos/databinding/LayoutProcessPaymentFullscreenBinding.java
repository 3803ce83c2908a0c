/*
 * Gives typed access to the full-screen payment-processing layout: a ConstraintLayout root and one
 * required counter text. inflate builds that layout and calls bind; bind also accepts an existing
 * root and throws if counter_text cannot be found under it.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.weldaria.softpos.R;

public final class LayoutProcessPaymentFullscreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView counterText;

  private LayoutProcessPaymentFullscreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView counterText) {
    this.rootView = rootView;
    this.counterText = counterText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutProcessPaymentFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, so parent only provides layout params; the root is added manually
   * when attachToParent is true, which needs a non-null parent.
   */
  @NonNull
  public static LayoutProcessPaymentFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_process_payment_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProcessPaymentFullscreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The counter text is the only required child; when its lookup returns null the block is left
    // with id still set to R.id.counter_text.
    missingId: {
      id = R.id.counter_text;
      MaterialTextView counterText = ViewBindings.findChildViewById(rootView, id);
      if (counterText == null) {
        break missingId;
      }

      // The root is cast only after the lookup succeeds, so a root of the wrong type surfaces as
      // ClassCastException rather than as a missing-view error.
      return new LayoutProcessPaymentFullscreenBinding((ConstraintLayout) rootView, counterText);
    }
    // The resource name of the id is put in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
