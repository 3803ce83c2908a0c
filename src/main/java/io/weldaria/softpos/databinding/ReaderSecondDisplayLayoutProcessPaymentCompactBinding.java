/*
 * Binds the compact process-payment layout, which has the same counterText field and
 * ConstraintLayout root as the non-compact binding but inflates a different layout resource. Both
 * inflate overloads end in bind, and bind returns a binding only when counter_text is found.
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

public final class ReaderSecondDisplayLayoutProcessPaymentCompactBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found in bind with the same R.id.counter_text as the non-compact layout, so both layouts must
   * give their counter that ID.
   */
  @NonNull
  public final MaterialTextView counterText;

  private ReaderSecondDisplayLayoutProcessPaymentCompactBinding(@NonNull ConstraintLayout rootView,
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
  public static ReaderSecondDisplayLayoutProcessPaymentCompactBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent with attach false, so the root gets parent-specific layout params, and
   * attaches it by hand only if asked.
   */
  @NonNull
  public static ReaderSecondDisplayLayoutProcessPaymentCompactBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reader_second_display_layout_process_payment_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayLayoutProcessPaymentCompactBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // There is a single lookup, so the only message this can produce names counter_text.
    missingId: {
      id = R.id.counter_text;
      MaterialTextView counterText = ViewBindings.findChildViewById(rootView, id);
      if (counterText == null) {
        break missingId;
      }

      // The cast comes last, so a wrong root type throws ClassCastException here rather than the
      // missing-view message.
      return new ReaderSecondDisplayLayoutProcessPaymentCompactBinding((ConstraintLayout) rootView,
          counterText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
