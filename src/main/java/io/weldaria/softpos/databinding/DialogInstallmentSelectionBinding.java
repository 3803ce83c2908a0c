/*
 * Gives typed access to the installment-selection dialog layout: its confirm button, installment
 * list, hint and title texts, and top handle. Both inflate methods build the view tree and then
 * call bind. bind can also take a view tree that already exists. Any instance holds non-null
 * references to all five children, because bind throws rather than return a partial binding.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.weldaria.softpos.R;

public final class DialogInstallmentSelectionBinding implements ViewBinding {
  /**
   * getRoot returns this view; bind casts the supplied root to ConstraintLayout, so a root of any
   * other type ends in ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton confirmButton;

  @NonNull
  public final RecyclerView installmentsRecycler;

  @NonNull
  public final MaterialTextView selectHintText;

  @NonNull
  public final MaterialTextView titleText;

  @NonNull
  public final View topHandle;

  private DialogInstallmentSelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton confirmButton, @NonNull RecyclerView installmentsRecycler,
      @NonNull MaterialTextView selectHintText, @NonNull MaterialTextView titleText,
      @NonNull View topHandle) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.installmentsRecycler = installmentsRecycler;
    this.selectHintText = selectHintText;
    this.titleText = titleText;
    this.topHandle = topHandle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout params from a container and is left detached.
   */
  @NonNull
  public static DialogInstallmentSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params, because the inflater is always told not to attach;
   * attaching is done by hand when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static DialogInstallmentSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_installment_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInstallmentSelectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup so that a null result leaves it naming the missing view; e.g.
    // if confirm_button is found but installments_recycler is not, the block exits there and the
    // three later ids are never searched.
    missingId: {
      id = R.id.confirm_button;
      MaterialButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.installments_recycler;
      RecyclerView installmentsRecycler = ViewBindings.findChildViewById(rootView, id);
      if (installmentsRecycler == null) {
        break missingId;
      }

      id = R.id.select_hint_text;
      MaterialTextView selectHintText = ViewBindings.findChildViewById(rootView, id);
      if (selectHintText == null) {
        break missingId;
      }

      id = R.id.title_text;
      MaterialTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.top_handle;
      View topHandle = ViewBindings.findChildViewById(rootView, id);
      if (topHandle == null) {
        break missingId;
      }

      return new DialogInstallmentSelectionBinding((ConstraintLayout) rootView, confirmButton,
          installmentsRecycler, selectHintText, titleText, topHandle);
    }
    // Reached only through a break; the numeric id is turned into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
