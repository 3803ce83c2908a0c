/*
 * Wraps the views of the reader_core_fragment_qr_payment layout in one object, so callers reach
 * each child through a typed final field instead of repeated lookups. Instances come only from
 * bind. Callers reach bind directly on an existing view, or through inflate, which builds the
 * layout and then binds it. bind looks up each required child by id in a fixed order. It either
 * hands all of them to the private constructor or throws, naming the first one it could not find.
 * Once built, the object only holds references and changes nothing afterwards.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.weldaria.softpos.R;

/**
 * Implements ViewBinding, so code that only knows that interface can still fetch the layout's top
 * view through getRoot.
 */
public final class ReaderCoreFragmentQrPaymentBinding implements ViewBinding {
  /**
   * Top-level view of the layout. bind casts the view it is given to ConstraintLayout, so the
   * layout's root must be one. Callers reach it only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is final and non-null: bind supplies a found view for every one of
   * them, or throws before the constructor runs.
   */
  @NonNull
  public final LinearLayoutCompat actionContainer;

  @NonNull
  public final MaterialTextView amountCurrencyText;

  @NonNull
  public final LinearLayoutCompat amountRow;

  @NonNull
  public final MaterialTextView amountText;

  @NonNull
  public final ConstraintLayout contentContainer;

  @NonNull
  public final MaterialTextView hintText;

  @NonNull
  public final ImageView weldaria;

  @NonNull
  public final View poweredByBg;

  @NonNull
  public final LinearLayout poweredByRow;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialTextView statusText;

  @NonNull
  public final View topHandle;

  @NonNull
  public final CardView transactionTypeCardView;

  @NonNull
  public final TextView transactionTypeText;

  @NonNull
  public final MaterialTextView versionNumberText;

  @NonNull
  public final MaterialTextView versionText;

  /**
   * Private, so every instance passes through bind and its null checks first. It only stores the
   * references it is given, in parameter order, so the argument order in bind must match this
   * list.
   */
  private ReaderCoreFragmentQrPaymentBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat actionContainer, @NonNull MaterialTextView amountCurrencyText,
      @NonNull LinearLayoutCompat amountRow, @NonNull MaterialTextView amountText,
      @NonNull ConstraintLayout contentContainer, @NonNull MaterialTextView hintText,
      @NonNull ImageView weldaria, @NonNull View poweredByBg, @NonNull LinearLayout poweredByRow,
      @NonNull MaterialButton primaryButton, @NonNull MaterialTextView statusText,
      @NonNull View topHandle, @NonNull CardView transactionTypeCardView,
      @NonNull TextView transactionTypeText, @NonNull MaterialTextView versionNumberText,
      @NonNull MaterialTextView versionText) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.amountCurrencyText = amountCurrencyText;
    this.amountRow = amountRow;
    this.amountText = amountText;
    this.contentContainer = contentContainer;
    this.hintText = hintText;
    this.weldaria = weldaria;
    this.poweredByBg = poweredByBg;
    this.poweredByRow = poweredByRow;
    this.primaryButton = primaryButton;
    this.statusText = statusText;
    this.topHandle = topHandle;
    this.transactionTypeCardView = transactionTypeCardView;
    this.transactionTypeText = transactionTypeText;
    this.versionNumberText = versionNumberText;
    this.versionText = versionText;
  }

  /**
   * Returns the same view that was passed to bind. After inflate, this is the view inflate
   * created.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters from the XML are not applied and the
   * view is left unattached; the caller must add it to a container itself.
   */
  @NonNull
  public static ReaderCoreFragmentQrPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderCoreFragmentQrPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here makes the inflater return the layout's own root rather than parent, which
    // bind needs. A non-null parent still supplies the layout parameters the root is built with.
    View root = inflater.inflate(R.layout.reader_core_fragment_qr_payment, parent, false);
    // Attaching is done by hand instead. parent must be non-null when attachToParent is true,
    // since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a lookup fails the exception is thrown with the view
    // already added to parent.
    return bind(root);
  }

  /**
   * rootView must be the root of this layout, a ConstraintLayout with every listed child beneath
   * it. Otherwise this throws instead of returning a partial binding.
   */
  @NonNull
  public static ReaderCoreFragmentQrPaymentBinding bind(@NonNull View rootView) {
    // The first required view that is missing breaks out with its id for the error message.
    int id;
    // Each step stores the id before its lookup, so a break leaves id holding exactly the view
    // that was not found. Lookups run in the order below, and when several views are absent only
    // the first is reported. For example, if action_container and amount_currency_text are found
    // but amount_row is not, the break happens with id equal to R.id.amount_row. The message then
    // ends with that id's resource name, of the form package:id/amount_row.
    missingId: {
      id = R.id.action_container;
      // ViewBindings.findChildViewById returns null when no view with this id is found under
      // rootView. That null is the only thing that ends the block early.
      LinearLayoutCompat actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.amount_currency_text;
      MaterialTextView amountCurrencyText = ViewBindings.findChildViewById(rootView, id);
      if (amountCurrencyText == null) {
        break missingId;
      }

      id = R.id.amount_row;
      LinearLayoutCompat amountRow = ViewBindings.findChildViewById(rootView, id);
      if (amountRow == null) {
        break missingId;
      }

      id = R.id.amount_text;
      MaterialTextView amountText = ViewBindings.findChildViewById(rootView, id);
      if (amountText == null) {
        break missingId;
      }

      // Ids here mix snake_case and camelCase. Each constant must match the id written in the
      // layout, or this lookup returns null.
      id = R.id.contentContainer;
      ConstraintLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.hintText;
      MaterialTextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.weldaria;
      ImageView weldaria = ViewBindings.findChildViewById(rootView, id);
      if (weldaria == null) {
        break missingId;
      }

      id = R.id.poweredByBg;
      View poweredByBg = ViewBindings.findChildViewById(rootView, id);
      if (poweredByBg == null) {
        break missingId;
      }

      id = R.id.poweredByRow;
      LinearLayout poweredByRow = ViewBindings.findChildViewById(rootView, id);
      if (poweredByRow == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.status_text;
      MaterialTextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.top_handle;
      View topHandle = ViewBindings.findChildViewById(rootView, id);
      if (topHandle == null) {
        break missingId;
      }

      id = R.id.transaction_type_card_view;
      CardView transactionTypeCardView = ViewBindings.findChildViewById(rootView, id);
      if (transactionTypeCardView == null) {
        break missingId;
      }

      id = R.id.transaction_type_text;
      TextView transactionTypeText = ViewBindings.findChildViewById(rootView, id);
      if (transactionTypeText == null) {
        break missingId;
      }

      id = R.id.versionNumberText;
      MaterialTextView versionNumberText = ViewBindings.findChildViewById(rootView, id);
      if (versionNumberText == null) {
        break missingId;
      }

      id = R.id.versionText;
      MaterialTextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded. The cast throws ClassCastException if
      // rootView is not a ConstraintLayout, even though every child was found.
      return new ReaderCoreFragmentQrPaymentBinding((ConstraintLayout) rootView, actionContainer,
          amountCurrencyText, amountRow, amountText, contentContainer, hintText, weldaria, poweredByBg,
          poweredByRow, primaryButton, statusText, topHandle, transactionTypeCardView,
          transactionTypeText, versionNumberText, versionText);
    }
    // Reached only through a break. getResourceName turns the numeric id into its readable
    // package:type/entry form, and throws Resources.NotFoundException if the id cannot be
    // resolved.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by that resource name. A caller who needs to tell a
    // missing view apart from other failures must catch NullPointerException and read the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
