/*
 * Wraps the views of the reader_core_fragment_qr_payment_fullscreen layout in one object with
 * typed final fields. It uses the same field names, field types and lookup order as
 * ReaderCoreFragmentQrPaymentBinding, but the two classes share no type beyond ViewBinding, so
 * code cannot use them interchangeably. inflate builds the layout and passes its root to bind.
 * bind checks each required child in a fixed order and either builds the object through the
 * private constructor or throws, naming the first missing id. Nothing in an instance changes after
 * construction.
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
 * As a ViewBinding, its layout's top view is reachable through getRoot without knowing the
 * concrete class.
 */
public final class ReaderCoreFragmentQrPaymentFullscreenBinding implements ViewBinding {
  /**
   * Top view of the layout. bind casts its argument to ConstraintLayout, so the fullscreen
   * layout's root must be one too.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public field is final and non-null, because bind only calls the constructor once each
   * lookup has found its view.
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
   * Private, so instances only come from bind after its checks. Argument order must line up with
   * the call in bind, since several parameters share a type and a swap would still compile.
   */
  private ReaderCoreFragmentQrPaymentFullscreenBinding(@NonNull ConstraintLayout rootView,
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
   * Gives back the view bind received, so after inflate this is the freshly inflated root.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent: XML layout parameters on the root are not applied and the view stays
   * unattached until the caller adds it somewhere.
   */
  @NonNull
  public static ReaderCoreFragmentQrPaymentFullscreenBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderCoreFragmentQrPaymentFullscreenBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout root itself rather than parent,
    // which is what bind expects. parent, if given, still shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.reader_core_fragment_qr_payment_fullscreen, parent, false);
    // Attaching happens by hand. A true attachToParent needs a non-null parent, since addView is
    // called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the view is added, so a missing child throws while the root is already in
    // parent.
    return bind(root);
  }

  /**
   * Accepts the root of this fullscreen layout. Any other view fails either a lookup or the final
   * cast, so no partially filled binding is ever returned.
   */
  @NonNull
  public static ReaderCoreFragmentQrPaymentFullscreenBinding bind(@NonNull View rootView) {
    // The first required view that is missing breaks out with its id for the error message.
    int id;
    // id is assigned before each lookup, so when the block is left early id names the view that
    // was not found. The order is fixed: if, say, amount_text and status_text are both absent,
    // amount_text is reported because it is checked first.
    missingId: {
      id = R.id.action_container;
      // findChildViewById yields null when no view carries this id under rootView. That null is
      // the only reason to break.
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

      // Ids mix naming styles, so each constant must match the layout's id exactly, or the lookup
      // here returns null.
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

      // All sixteen required views were found. The ConstraintLayout cast can still throw
      // ClassCastException if the root is some other view type.
      return new ReaderCoreFragmentQrPaymentFullscreenBinding((ConstraintLayout) rootView,
          actionContainer, amountCurrencyText, amountRow, amountText, contentContainer, hintText,
          weldaria, poweredByBg, poweredByRow, primaryButton, statusText, topHandle,
          transactionTypeCardView, transactionTypeText, versionNumberText, versionText);
    }
    // Reached only after a break. getResourceName gives the id in package:type/entry form, or
    // throws Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a NullPointerException whose message is the fixed prefix plus that resource
    // name. Telling this case apart from other null failures means reading the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
