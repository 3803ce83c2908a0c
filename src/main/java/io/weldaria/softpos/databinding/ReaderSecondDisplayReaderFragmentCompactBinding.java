/*
 * Inflates or binds the reader_second_display_reader_fragment_compact layout and holds typed
 * references to its ConstraintLayout root and fourteen views beneath it. It follows the same
 * lookup pattern as ReaderSecondDisplayReaderFragmentBinding, but with a smaller set. It has no
 * barrier, no weldaria image, no powered-by views and no version texts. Its footer is held as a
 * ReaderSecondDisplayReaderNetworksFooterCompactBinding. Both inflate overloads end in bind. bind
 * builds the holder only when every lookup succeeds and otherwise throws, naming the first missing
 * id.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;

import io.weldaria.softpos.R;

public final class ReaderSecondDisplayReaderFragmentCompactBinding implements ViewBinding {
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

  /**
   * Typed as the compact footer binding, so bind must pass the networks_footer_layout view to that
   * class's bind rather than the full footer binding's.
   */
  @NonNull
  public final ReaderSecondDisplayReaderNetworksFooterCompactBinding networksFooterLayout;

  @NonNull
  public final LinearLayout progressBar;

  /**
   * The four progress steps are plain Views; only View methods are available on them without
   * casting.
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

  @NonNull
  public final CardView transactionTypeCardView;

  @NonNull
  public final TextView transactionTypeText;

  /**
   * Private, so instances come only from bind, once every reference has been found. The fields are
   * final and assigned once.
   */
  private ReaderSecondDisplayReaderFragmentCompactBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat actionContainer, @NonNull MaterialTextView amountCurrencyText,
      @NonNull MaterialTextView amountText, @NonNull ConstraintLayout contentContainer,
      @NonNull ReaderSecondDisplayReaderNetworksFooterCompactBinding networksFooterLayout,
      @NonNull LinearLayout progressBar, @NonNull View progressStep1, @NonNull View progressStep2,
      @NonNull View progressStep3, @NonNull View progressStep4,
      @NonNull MaterialTextView tapMessageTextAr, @NonNull MaterialTextView tapMessageTextEn,
      @NonNull CardView transactionTypeCardView, @NonNull TextView transactionTypeText) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.amountCurrencyText = amountCurrencyText;
    this.amountText = amountText;
    this.contentContainer = contentContainer;
    this.networksFooterLayout = networksFooterLayout;
    this.progressBar = progressBar;
    this.progressStep1 = progressStep1;
    this.progressStep2 = progressStep2;
    this.progressStep3 = progressStep3;
    this.progressStep4 = progressStep4;
    this.tapMessageTextAr = tapMessageTextAr;
    this.tapMessageTextEn = tapMessageTextEn;
    this.transactionTypeCardView = transactionTypeCardView;
    this.transactionTypeText = transactionTypeText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReaderSecondDisplayReaderFragmentCompactBinding inflate(
      @NonNull LayoutInflater inflater) {
    // A null parent with no attach request leaves the root detached and without layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderSecondDisplayReaderFragmentCompactBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with attach false; the parent, if given, only supplies layout params.
    // The root is added by hand below, so bind gets the layout root itself. Passing true with a
    // null parent throws at addView.
    View root = inflater.inflate(R.layout.reader_second_display_reader_fragment_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayReaderFragmentCompactBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run in a fixed order, and the first null breaks out of this labeled block with id
    // still set to the failed id. For example, with progress_step_2 and transaction_type_text both
    // absent, the message names progress_step_2.
    missingId: {
      id = R.id.action_container;
      // findChildViewById looks only at views under rootView, not rootView itself, and yields null
      // for an absent id.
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

      // A ConstraintLayout nested under the root ConstraintLayout; the id constant is camelCase
      // because it mirrors the layout's id as written.
      id = R.id.contentContainer;
      ConstraintLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.networks_footer_layout;
      View networksFooterLayout = ViewBindings.findChildViewById(rootView, id);
      if (networksFooterLayout == null) {
        break missingId;
      }
      // Any check of the footer's children happens inside the compact footer binding's bind. A
      // failure there throws from that call and is not caught here, so the message would name the
      // footer's child and not networks_footer_layout.
      ReaderSecondDisplayReaderNetworksFooterCompactBinding binding_networksFooterLayout = ReaderSecondDisplayReaderNetworksFooterCompactBinding.bind(networksFooterLayout);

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

      // Arguments must match the constructor's parameter order. Neighbouring parameters of the
      // same type, such as the four Views or the two tap message texts, would still compile if
      // swapped. The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ReaderSecondDisplayReaderFragmentCompactBinding((ConstraintLayout) rootView,
          actionContainer, amountCurrencyText, amountText, contentContainer, binding_networksFooterLayout,
          progressBar, progressStep1, progressStep2, progressStep3, progressStep4, tapMessageTextAr,
          tapMessageTextEn, transactionTypeCardView, transactionTypeText);
    }
    // Reached only via a break; getResourceName turns the stored id into its full
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
