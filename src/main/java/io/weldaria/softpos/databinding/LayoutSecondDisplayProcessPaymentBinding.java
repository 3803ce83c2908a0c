/*
 * Gives typed access to the payment-processing layout used on a second display, made of a
 * ConstraintLayout root with a single required counter text. Both inflate overloads end in bind,
 * which returns a binding only when counter_text is present and otherwise throws naming it.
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

public final class LayoutSecondDisplayProcessPaymentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView counterText;

  private LayoutSecondDisplayProcessPaymentBinding(@NonNull ConstraintLayout rootView,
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
  public static LayoutSecondDisplayProcessPaymentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * No attach happens inside inflate because false is always passed; when attachToParent is true
   * the root is added to parent afterwards, so parent must then be non-null.
   */
  @NonNull
  public static LayoutSecondDisplayProcessPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_second_display_process_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSecondDisplayProcessPaymentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // If the counter text cannot be found, the break skips the constructor and id still holds
    // R.id.counter_text for the error.
    missingId: {
      id = R.id.counter_text;
      MaterialTextView counterText = ViewBindings.findChildViewById(rootView, id);
      if (counterText == null) {
        break missingId;
      }

      // The root cast comes after the lookup, so a non-ConstraintLayout root fails with
      // ClassCastException once counter_text is found.
      return new LayoutSecondDisplayProcessPaymentBinding((ConstraintLayout) rootView, counterText);
    }
    // The integer id becomes its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
