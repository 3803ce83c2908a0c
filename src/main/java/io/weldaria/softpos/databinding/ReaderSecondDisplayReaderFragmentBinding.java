/*
 * Inflates or binds the reader_second_display_reader_fragment layout and holds typed references to
 * its ConstraintLayout root and twenty views found under it. One of those is held as a nested
 * footer binding rather than a plain view. Both inflate overloads funnel into bind. bind looks up
 * the views in a fixed order and hands the found networks_footer_layout view to
 * ReaderSecondDisplayReaderNetworksFooterBinding.bind. Only when every lookup succeeds does it
 * build the immutable holder through the private constructor; otherwise it throws, naming the
 * first missing id.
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

import com.google.android.material.textview.MaterialTextView;

import io.weldaria.softpos.R;

public final class ReaderSecondDisplayReaderFragmentBinding implements ViewBinding {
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
   * Held as a Barrier, the ConstraintLayout helper type, so its own methods can be called without
   * a cast.
   */
  @NonNull
  public final Barrier messageBottomBarrier;

  @NonNull
  public final ImageView weldaria;

  /**
   * A nested binding, not a view. The footer's images and row are reached through it, and its
   * getRoot returns the view found under networks_footer_layout.
   */
  @NonNull
  public final ReaderSecondDisplayReaderNetworksFooterBinding networksFooterLayout;

  @NonNull
  public final View poweredByBg;

  @NonNull
  public final LinearLayout poweredByRow;

  @NonNull
  public final LinearLayout progressBar;

  /**
   * The four progress step references are plain Views, so only View methods such as visibility or
   * background can be used on them without casting.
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

  @NonNull
  public final MaterialTextView versionNumberText;

  @NonNull
  public final MaterialTextView versionText;

  /**
   * Private, so instances come only from bind, after every argument has passed a null check. All
   * twenty-one fields are final and are assigned once here.
   */
  private ReaderSecondDisplayReaderFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayoutCompat actionContainer, @NonNull MaterialTextView amountCurrencyText,
      @NonNull MaterialTextView amountText, @NonNull ConstraintLayout contentContainer,
      @NonNull Barrier messageBottomBarrier, @NonNull ImageView weldaria,
      @NonNull ReaderSecondDisplayReaderNetworksFooterBinding networksFooterLayout,
      @NonNull View poweredByBg, @NonNull LinearLayout poweredByRow,
      @NonNull LinearLayout progressBar, @NonNull View progressStep1, @NonNull View progressStep2,
      @NonNull View progressStep3, @NonNull View progressStep4,
      @NonNull MaterialTextView tapMessageTextAr, @NonNull MaterialTextView tapMessageTextEn,
      @NonNull CardView transactionTypeCardView, @NonNull TextView transactionTypeText,
      @NonNull MaterialTextView versionNumberText, @NonNull MaterialTextView versionText) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.amountCurrencyText = amountCurrencyText;
    this.amountText = amountText;
    this.contentContainer = contentContainer;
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
    this.transactionTypeCardView = transactionTypeCardView;
    this.transactionTypeText = transactionTypeText;
    this.versionNumberText = versionNumberText;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReaderSecondDisplayReaderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach request, so the root is returned detached and without
    // layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderSecondDisplayReaderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; the parent only supplies layout params. The root is added by
    // hand below, so bind gets the layout's own root and not the parent that an attaching inflate
    // would return. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.reader_second_display_reader_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayReaderFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this labeled block with id still holding the id it just tried.
    // Because of this, the error reports the first missing view in this order. For example, if
    // both amount_text and versionText are absent, amount_text is named, since its lookup runs
    // earlier.
    missingId: {
      id = R.id.action_container;
      // findChildViewById searches beneath rootView, excluding rootView itself, and returns null
      // for an absent id rather than throwing.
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

      // Id constants mirror the layout's ids exactly as written, a mix of snake_case and camelCase
      // (contentContainer, poweredByBg, versionText). Renaming an id in the layout without
      // changing its constant here breaks the lookup.
      id = R.id.contentContainer;
      ConstraintLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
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
      // The footer view is handed to the footer binding's bind, which checks the footer's nine
      // children on its own. A missing child there throws from inside that call, naming the
      // child's id rather than networks_footer_layout, and this block does not catch it. The call
      // comes before the remaining lookups, so a broken footer is reported even when later views
      // are also missing.
      ReaderSecondDisplayReaderNetworksFooterBinding binding_networksFooterLayout = ReaderSecondDisplayReaderNetworksFooterBinding.bind(networksFooterLayout);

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

      // Arguments must follow the constructor's parameter order. Many neighbouring parameters
      // share a type: the four progress steps are all View, and several texts are
      // MaterialTextView. A swap would still compile but would bind the wrong views. The cast
      // throws ClassCastException if the root is not a ConstraintLayout.
      return new ReaderSecondDisplayReaderFragmentBinding((ConstraintLayout) rootView,
          actionContainer, amountCurrencyText, amountText, contentContainer, messageBottomBarrier,
          weldaria, binding_networksFooterLayout, poweredByBg, poweredByRow, progressBar,
          progressStep1, progressStep2, progressStep3, progressStep4, tapMessageTextAr,
          tapMessageTextEn, transactionTypeCardView, transactionTypeText, versionNumberText,
          versionText);
    }
    // Reached only through a break; getResourceName gives the full package:type/entry name of the
    // id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
