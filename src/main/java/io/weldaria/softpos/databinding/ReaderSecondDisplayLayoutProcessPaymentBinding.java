/*
 * Binds the process-payment layout, exposing the MaterialTextView counter found under its
 * ConstraintLayout root. inflate builds the tree and passes it to bind, which finds the text view
 * by ID and only then builds the binding through the private constructor.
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

public final class ReaderSecondDisplayLayoutProcessPaymentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Never null on a built binding; bind throws a NullPointerException naming counter_text instead.
   */
  @NonNull
  public final MaterialTextView counterText;

  private ReaderSecondDisplayLayoutProcessPaymentBinding(@NonNull ConstraintLayout rootView,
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
  public static ReaderSecondDisplayLayoutProcessPaymentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params during inflation, but the inflater does not attach to it;
   * addView does that when attachToParent is true.
   */
  @NonNull
  public static ReaderSecondDisplayLayoutProcessPaymentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reader_second_display_layout_process_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayLayoutProcessPaymentBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.counter_text;
      MaterialTextView counterText = ViewBindings.findChildViewById(rootView, id);
      if (counterText == null) {
        break missingId;
      }

      // The cast after the lookup means a root of another type yields ClassCastException rather
      // than the missing-view message.
      return new ReaderSecondDisplayLayoutProcessPaymentBinding((ConstraintLayout) rootView,
          counterText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
