/*
 * Binds the reader_core_fragment_transaction_reader layout into typed fields, following the same
 * inflate-then-bind path as the QR payment bindings but with a different set of views. Most
 * children are required and are checked in a fixed order, with the first missing one named in the
 * thrown exception. top_handle is looked up without a check and may be null. The
 * networks_footer_layout child is not stored as a plain view; it is passed to
 * ReaderCoreLayoutReaderNetworksFooterBinding.bind, and the resulting nested binding becomes a
 * field. All references are set once in the private constructor and never changed.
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
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import io.weldaria.softpos.R;

/**
 * Implements ViewBinding, so getRoot exposes the layout's top view to code that only knows the
 * interface.
 */
public final class ReaderCoreFragmentTransactionReaderBinding implements ViewBinding {
  /**
   * Top view of the layout. bind casts its argument to ConstraintLayout, so this layout's root
   * must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every field except topHandle is non-null: bind calls the constructor only after each required
   * lookup has succeeded.
   */
  @NonNull
  public final LinearLayoutCompat actionContainer;

  @NonNull
  public final MaterialTextView amountCurrencyText;

  @NonNull
  public final MaterialTextView amountText;

  @NonNull
  public final ConstraintLayout contentContainer;

  @NonNull
  public final MaterialButton doneButton;

  /**
   * Barrier is a ConstraintLayout helper that is itself a View, so it is found by id and required
   * like the visible children.
   */
  @NonNull
  public final Barrier messageBottomBarrier;

  @NonNull
  public final ImageView weldaria;

  /**
   * Holds a binding object rather than a view. It is built by that class's bind from the child
   * whose id is networks_footer_layout, so its own fields are reached through this one.
   */
  @NonNull
  public final ReaderCoreLayoutReaderNetworksFooterBinding networksFooterLayout;

  @NonNull
  public final View poweredByBg;

  @NonNull
  public final LinearLayout poweredByRow;

  @NonNull
  public final LinearLayout progressBar;

  @NonNull
  public final View progressStep1;

  @NonNull
  public final View progressStep2;

  @NonNull
  public final View progressStep3;

  @NonNull
  public final View progressStep4;

  @NonNull
  public final MaterialTextView tapMessageTextAr;

  @NonNull
  public final MaterialTextView tapMessageTextEn;

  /**
   * The only field bind does not require. It can be null, so any code touching it must check
   * first.
   */
  @Nullable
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
   * Private, so instances exist only after bind's checks. Many parameters share the View or
   * MaterialTextView type, so a swapped argument in bind would compile and silently misassign
   * fields.
   */
  private ReaderCoreFragmentTransactionReaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat actionContainer, @NonNull MaterialTextView amountCurrencyText,
      @NonNull MaterialTextView amountText, @NonNull ConstraintLayout contentContainer,
      @NonNull MaterialButton doneButton, @NonNull Barrier messageBottomBarrier,
      @NonNull ImageView weldaria,
      @NonNull ReaderCoreLayoutReaderNetworksFooterBinding networksFooterLayout,
      @NonNull View poweredByBg, @NonNull LinearLayout poweredByRow,
      @NonNull LinearLayout progressBar, @NonNull View progressStep1, @NonNull View progressStep2,
      @NonNull View progressStep3, @NonNull View progressStep4,
      @NonNull MaterialTextView tapMessageTextAr, @NonNull MaterialTextView tapMessageTextEn,
      @Nullable View topHandle, @NonNull CardView transactionTypeCardView,
      @NonNull TextView transactionTypeText, @NonNull MaterialTextView versionNumberText,
      @NonNull MaterialTextView versionText) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.amountCurrencyText = amountCurrencyText;
    this.amountText = amountText;
    this.contentContainer = contentContainer;
    this.doneButton = doneButton;
    this.messageBottomBarrier = messageBottomBarrier;
    this.weldaria = weldaria;
    this.networksFooterLayout = networksFooterLayout;
    this.poweredByBg = poweredByBg;
    this.poweredByRow = poweredByRow;
    this.progressBar = progressBar;
    this.progressStep1 = progressStep1;
    this.progressStep2 = progressStep2;
    this.progressStep3 = progressStep3;
    this.progressStep4 = progressStep4;
    this.tapMessageTextAr = tapMessageTextAr;
    this.tapMessageTextEn = tapMessageTextEn;
    this.topHandle = topHandle;
    this.transactionTypeCardView = transactionTypeCardView;
    this.transactionTypeText = transactionTypeText;
    this.versionNumberText = versionNumberText;
    this.versionText = versionText;
  }

  /**
   * Returns the same view passed to bind, which after inflate is the view the inflater produced.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root's XML layout parameters are not applied and the caller must
   * attach the view itself.
   */
  @NonNull
  public static ReaderCoreFragmentTransactionReaderBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false.
   */
  @NonNull
  public static ReaderCoreFragmentTransactionReaderBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the layout root itself rather than parent,
    // which bind needs; parent still supplies the root's layout parameters.
    View root = inflater.inflate(R.layout.reader_core_fragment_transaction_reader, parent, false);
    // Attaching is done by hand, calling addView on parent, so parent must be non-null whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the add, so a failed lookup throws with the root already inside parent.
    return bind(root);
  }

  /**
   * Expects the root of this layout, a ConstraintLayout holding every required child and the
   * networks footer. Otherwise it throws before any binding is built.
   */
  @NonNull
  public static ReaderCoreFragmentTransactionReaderBinding bind(@NonNull View rootView) {
    // The first required view that is missing breaks out with its id for the error message.
    int id;
    // id is set before every checked lookup, so a break leaves it holding the view that was
    // missing. With several absent views only the first in this order is reported; for example, if
    // doneButton and progress_step_3 are both missing, the message names doneButton.
    missingId: {
      id = R.id.action_container;
      // ViewBindings.findChildViewById returns null when no view with the id exists under
      // rootView, which is what triggers the break.
      LinearLayoutCompat actionContainer = ViewBindings.findChildViewById(rootView, id);
      if (actionContainer == null) {
        break missingId;
      }

      id = R.id.amount_currency_text;
      MaterialTextView amountCurrencyText = ViewBindings.findChildViewById(rootView, id);
      if (amountCurrencyText == null) {
        break missingId;
      }

      id = R.id.amount_text;
      MaterialTextView amountText = ViewBindings.findChildViewById(rootView, id);
      if (amountText == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      ConstraintLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.doneButton;
      MaterialButton doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      // Barrier, as a View, is found the same way; its absence stops binding like any other
      // required child.
      id = R.id.message_bottom_barrier;
      Barrier messageBottomBarrier = ViewBindings.findChildViewById(rootView, id);
      if (messageBottomBarrier == null) {
        break missingId;
      }

      id = R.id.weldaria;
      ImageView weldaria = ViewBindings.findChildViewById(rootView, id);
      if (weldaria == null) {
        break missingId;
      }

      // Fetched as a plain View because only its presence is checked here; typed access comes from
      // the nested binding built next.
      id = R.id.networks_footer_layout;
      View networksFooterLayout = ViewBindings.findChildViewById(rootView, id);
      if (networksFooterLayout == null) {
        break missingId;
      }
      // The nested bind runs in the middle of the sequence. Any exception it raises surfaces
      // before poweredByBg and later views are checked, and it propagates directly rather than
      // through the missingId break and its message.
      ReaderCoreLayoutReaderNetworksFooterBinding binding_networksFooterLayout = ReaderCoreLayoutReaderNetworksFooterBinding.bind(networksFooterLayout);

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

      id = R.id.progressBar;
      LinearLayout progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The four progress step views are each required separately, so a layout with fewer steps
      // fails here at the first absent one.
      id = R.id.progress_step_1;
      View progressStep1 = ViewBindings.findChildViewById(rootView, id);
      if (progressStep1 == null) {
        break missingId;
      }

      id = R.id.progress_step_2;
      View progressStep2 = ViewBindings.findChildViewById(rootView, id);
      if (progressStep2 == null) {
        break missingId;
      }

      id = R.id.progress_step_3;
      View progressStep3 = ViewBindings.findChildViewById(rootView, id);
      if (progressStep3 == null) {
        break missingId;
      }

      id = R.id.progress_step_4;
      View progressStep4 = ViewBindings.findChildViewById(rootView, id);
      if (progressStep4 == null) {
        break missingId;
      }

      id = R.id.tap_message_text_ar;
      MaterialTextView tapMessageTextAr = ViewBindings.findChildViewById(rootView, id);
      if (tapMessageTextAr == null) {
        break missingId;
      }

      id = R.id.tap_message_text_en;
      MaterialTextView tapMessageTextEn = ViewBindings.findChildViewById(rootView, id);
      if (tapMessageTextEn == null) {
        break missingId;
      }

      // Optional view: not present in every configuration of this layout.
      View topHandle = ViewBindings.findChildViewById(rootView, R.id.top_handle);

      // The top_handle lookup just above leaves id unchanged, so top_handle can never be the view
      // named in the error. id still holds tap_message_text_en until this assignment overwrites
      // it.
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

      // Reached only when all twenty-one required views were found; topHandle may still be null
      // here. The ConstraintLayout cast throws ClassCastException if the root is some other type.
      return new ReaderCoreFragmentTransactionReaderBinding((ConstraintLayout) rootView,
          actionContainer, amountCurrencyText, amountText, contentContainer, doneButton,
          messageBottomBarrier, weldaria, binding_networksFooterLayout, poweredByBg, poweredByRow,
          progressBar, progressStep1, progressStep2, progressStep3, progressStep4, tapMessageTextAr,
          tapMessageTextEn, topHandle, transactionTypeCardView, transactionTypeText,
          versionNumberText, versionText);
    }
    // Reached only after a break. getResourceName turns the id into package:type/entry form, or
    // throws Resources.NotFoundException if it cannot resolve it.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure arrives as a NullPointerException whose message is the fixed prefix followed by
    // that resource name. Failures from the nested footer bind do not arrive through this line.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
