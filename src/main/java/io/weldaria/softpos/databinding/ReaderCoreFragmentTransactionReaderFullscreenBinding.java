/*
 * Wraps the inflated fullscreen transaction-reader layout and exposes its child views as typed
 * final fields. The inflate overloads inflate the layout resource without attaching it, optionally
 * add it to a parent, and then hand the root to bind. bind looks up each required id in a fixed
 * order and builds the instance through the private constructor. Every view is required except
 * topHandle: the first required id that is not found stops the lookup and raises a
 * NullPointerException naming that resource. The included networks footer is wrapped in its own
 * binding class before it is stored.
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

public final class ReaderCoreFragmentTransactionReaderFullscreenBinding implements ViewBinding {
  /**
   * The layout's root, cast from the view handed to bind; callers reach it through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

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

  @NonNull
  public final Barrier messageBottomBarrier;

  @NonNull
  public final ImageView weldaria;

  /**
   * Holds the binding wrapper built from the included footer view, not the raw view itself.
   */
  @NonNull
  public final ReaderCoreLayoutReaderNetworksFooterBinding networksFooterLayout;

  @NonNull
  public final View poweredByBg;

  @NonNull
  public final LinearLayout poweredByRow;

  @NonNull
  public final LinearLayout progressBar;

  /**
   * The four step views are required separately from their progressBar container, so each must
   * carry its own id in the layout.
   */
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
   * The only optional view here: bind stores whatever the lookup returns, so this is null when the
   * layout has no top_handle, and callers must check it before use.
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
   * Only stores references; all null checks happen in bind before this runs.
   */
  private ReaderCoreFragmentTransactionReaderFullscreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat actionContainer, @NonNull MaterialTextView amountCurrencyText,
      @NonNull MaterialTextView amountText, @NonNull ConstraintLayout contentContainer,
      @NonNull MaterialButton doneButton, @NonNull Barrier messageBottomBarrier,
      @NonNull ImageView weldaria,
      @NonNull ReaderCoreLayoutReaderNetworksFooterBinding networksFooterLayout,
      @NonNull View poweredByBg, @NonNull LinearLayout poweredByRow,
      @NonNull LinearLayout progressBar, @NonNull View progressStep1,
      @NonNull View progressStep2, @NonNull View progressStep3, @NonNull View progressStep4,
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
   * Narrows the ViewBinding return type to ConstraintLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout params generated from a
   * parent.
   */
  @NonNull
  public static ReaderCoreFragmentTransactionReaderFullscreenBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderCoreFragmentTransactionReaderFullscreenBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the returned view is the layout root itself
    // rather than the parent, which is what bind expects; parent is still used to generate the
    // root's layout params.
    View root = inflater.inflate(R.layout.reader_core_fragment_transaction_reader_fullscreen, parent, false);
    // Attaching is done by hand after inflation; passing attachToParent true with a null parent
    // throws a NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding from an already inflated root. rootView must be a ConstraintLayout that
   * contains every required id, or the lookup or the final cast fails.
   */
  @NonNull
  public static ReaderCoreFragmentTransactionReaderFullscreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step sets id before its lookup, so on a break the variable holds the id that failed.
    // The order of the steps decides which id is reported when several are absent: with both
    // amount_text and doneButton missing, for example, the message names amount_text.
    missingId: {
      id = R.id.action_container;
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

      id = R.id.networks_footer_layout;
      View networksFooterLayout = ViewBindings.findChildViewById(rootView, id);
      if (networksFooterLayout == null) {
        break missingId;
      }
      // The found footer view is handed to the footer binding's own bind, and only the resulting
      // wrapper is kept.
      ReaderCoreLayoutReaderNetworksFooterBinding bindingNetworksFooterLayout = ReaderCoreLayoutReaderNetworksFooterBinding.bind(networksFooterLayout);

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

      // Optional view, may be absent in some layout variants.
      View topHandle = ViewBindings.findChildViewById(rootView, R.id.top_handle);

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

      // Reached only when every required lookup has succeeded; topHandle is passed on as found,
      // possibly null.
      return new ReaderCoreFragmentTransactionReaderFullscreenBinding((ConstraintLayout) rootView,
          actionContainer, amountCurrencyText, amountText, contentContainer, doneButton,
          messageBottomBarrier, weldaria, bindingNetworksFooterLayout, poweredByBg, poweredByRow,
          progressBar, progressStep1, progressStep2, progressStep3, progressStep4, tapMessageTextAr,
          tapMessageTextEn, topHandle, transactionTypeCardView, transactionTypeText, versionNumberText,
          versionText);
    }
    // Turns the failing numeric id back into its full resource name so the exception message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException rather than left as a null field, so a
    // binding is never half filled.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
