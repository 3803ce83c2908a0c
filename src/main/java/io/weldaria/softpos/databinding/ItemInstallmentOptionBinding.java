/*
 * Gives typed access to one installment option row, a card holding a count, a label and a plan
 * text. A caller gets an instance through inflate, which builds the card and passes it to bind, or
 * calls bind on a card it already holds. bind finds all three texts or throws, so a binding never
 * carries a null text view.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import io.weldaria.softpos.R;

public final class ItemInstallmentOptionBinding implements ViewBinding {
  /**
   * The card returned by getRoot; bind casts the given root to MaterialCardView, so the layout's
   * top element must be a card.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialTextView installmentCountText;

  @NonNull
  public final MaterialTextView installmentLabelText;

  @NonNull
  public final MaterialTextView installmentPlanText;

  private ItemInstallmentOptionBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialTextView installmentCountText,
      @NonNull MaterialTextView installmentLabelText,
      @NonNull MaterialTextView installmentPlanText) {
    this.rootView = rootView;
    this.installmentCountText = installmentCountText;
    this.installmentLabelText = installmentLabelText;
    this.installmentPlanText = installmentPlanText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInstallmentOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches, so parent only shapes the layout params; with attachToParent true
   * the root is added by hand and a null parent would make addView throw.
   */
  @NonNull
  public static ItemInstallmentOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_installment_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInstallmentOptionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run count, label, plan, and the first null stops the chain with id still holding
    // that view's id; e.g. a missing label means the plan text is never searched and the error
    // names installment_label_text.
    missingId: {
      id = R.id.installment_count_text;
      MaterialTextView installmentCountText = ViewBindings.findChildViewById(rootView, id);
      if (installmentCountText == null) {
        break missingId;
      }

      id = R.id.installment_label_text;
      MaterialTextView installmentLabelText = ViewBindings.findChildViewById(rootView, id);
      if (installmentLabelText == null) {
        break missingId;
      }

      id = R.id.installment_plan_text;
      MaterialTextView installmentPlanText = ViewBindings.findChildViewById(rootView, id);
      if (installmentPlanText == null) {
        break missingId;
      }

      return new ItemInstallmentOptionBinding((MaterialCardView) rootView, installmentCountText,
          installmentLabelText, installmentPlanText);
    }
    // The numeric id is turned into its resource name so the exception message says which view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
