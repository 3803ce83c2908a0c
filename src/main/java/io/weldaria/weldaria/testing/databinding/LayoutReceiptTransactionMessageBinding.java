/*
 * Holds direct references to the receipt message section's views under a LinearLayout root: nine
 * TextViews and one nested binding, each found once by id so callers skip findViewById. inflate
 * builds the view tree and hands it to bind. bind looks each id up in a fixed order and wraps the
 * contactless view in its own binding. It throws as soon as one id is absent. The constructor is
 * private, so every instance comes from bind.
 */
package io.weldaria.weldaria.testing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.weldaria.weldaria.testing.R;

/**
 * Binding for layout_receipt_transaction_message: the closing messages of the receipt and the
 * contactless data block included with id contactless.
 */
public final class LayoutReceiptTransactionMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding rather than a view, so the views inside the contactless block are reached
   * through this field and not from this root.
   */
  @NonNull
  public final LayoutReceiptTransactionContactlessBinding contactless;

  @NonNull
  public final TextView firstMerchantMessageAr;

  @NonNull
  public final TextView firstMerchantMessageEn;

  @NonNull
  public final TextView pleaseRetainReceiptAr;

  @NonNull
  public final TextView pleaseRetainReceiptEn;

  @NonNull
  public final TextView secondMerchantMessageAr;

  @NonNull
  public final TextView secondMerchantMessageEn;

  @NonNull
  public final TextView textviewStarsTwo;

  @NonNull
  public final TextView thanksForUsingMadaAr;

  @NonNull
  public final TextView thanksForUsingMadaEn;

  /**
   * Stores the views it is given and checks nothing, so it relies on bind having found every one
   * of them non-null.
   */
  private LayoutReceiptTransactionMessageBinding(@NonNull LinearLayout rootView, @NonNull LayoutReceiptTransactionContactlessBinding contactless, @NonNull TextView firstMerchantMessageAr, @NonNull TextView firstMerchantMessageEn, @NonNull TextView pleaseRetainReceiptAr, @NonNull TextView pleaseRetainReceiptEn, @NonNull TextView secondMerchantMessageAr, @NonNull TextView secondMerchantMessageEn, @NonNull TextView textviewStarsTwo, @NonNull TextView thanksForUsingMadaAr, @NonNull TextView thanksForUsingMadaEn) {
    this.rootView = rootView;
    this.contactless = contactless;
    this.firstMerchantMessageAr = firstMerchantMessageAr;
    this.firstMerchantMessageEn = firstMerchantMessageEn;
    this.pleaseRetainReceiptAr = pleaseRetainReceiptAr;
    this.pleaseRetainReceiptEn = pleaseRetainReceiptEn;
    this.secondMerchantMessageAr = secondMerchantMessageAr;
    this.secondMerchantMessageEn = secondMerchantMessageEn;
    this.textviewStarsTwo = textviewStarsTwo;
    this.thanksForUsingMadaAr = thanksForUsingMadaAr;
    this.thanksForUsingMadaEn = thanksForUsingMadaEn;
  }

  /**
   * The LinearLayout at the top of the layout file, as ViewBinding requires.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutReceiptTransactionMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout_ attributes of the XML root become no LayoutParams, so the
    // container the caller later adds the root to decides them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutReceiptTransactionMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and adds the view afterwards. With attach true the
    // inflater would return the parent, whereas bind needs the layout's own root.
    View root = inflater.inflate(R.layout.layout_receipt_transaction_message, parent, false);
    // Precondition: attachToParent true needs a non-null parent, since addView on a null parent
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutReceiptTransactionMessageBinding bind(@NonNull View rootView) {
    int id;
    // Labelled block used as a jump target: each lookup stores its id before searching, so any
    // break leaves id naming the first missing view for the code after the block.
    missingId: {
      id = R.id.contactless;
      // findChildViewById searches the root's descendants, not the root itself, so every id here
      // must sit on a child view.
      View contactless = ViewBindings.findChildViewById(rootView, id);
      if (contactless == null) {
        break missingId;
      }
      LayoutReceiptTransactionContactlessBinding binding_contactless = LayoutReceiptTransactionContactlessBinding.bind(contactless);

      id = R.id.first_merchant_message_ar;
      TextView firstMerchantMessageAr = ViewBindings.findChildViewById(rootView, id);
      if (firstMerchantMessageAr == null) {
        break missingId;
      }

      id = R.id.first_merchant_message_en;
      TextView firstMerchantMessageEn = ViewBindings.findChildViewById(rootView, id);
      if (firstMerchantMessageEn == null) {
        break missingId;
      }

      id = R.id.please_retain_receipt_ar;
      TextView pleaseRetainReceiptAr = ViewBindings.findChildViewById(rootView, id);
      if (pleaseRetainReceiptAr == null) {
        break missingId;
      }

      id = R.id.please_retain_receipt_en;
      TextView pleaseRetainReceiptEn = ViewBindings.findChildViewById(rootView, id);
      if (pleaseRetainReceiptEn == null) {
        break missingId;
      }

      id = R.id.second_merchant_message_ar;
      TextView secondMerchantMessageAr = ViewBindings.findChildViewById(rootView, id);
      if (secondMerchantMessageAr == null) {
        break missingId;
      }

      id = R.id.second_merchant_message_en;
      TextView secondMerchantMessageEn = ViewBindings.findChildViewById(rootView, id);
      if (secondMerchantMessageEn == null) {
        break missingId;
      }

      id = R.id.textview_stars_two;
      TextView textviewStarsTwo = ViewBindings.findChildViewById(rootView, id);
      if (textviewStarsTwo == null) {
        break missingId;
      }

      id = R.id.thanks_for_using_mada_ar;
      TextView thanksForUsingMadaAr = ViewBindings.findChildViewById(rootView, id);
      if (thanksForUsingMadaAr == null) {
        break missingId;
      }

      id = R.id.thanks_for_using_mada_en;
      TextView thanksForUsingMadaEn = ViewBindings.findChildViewById(rootView, id);
      if (thanksForUsingMadaEn == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root fails here with
      // ClassCastException, after all the lookups succeeded.
      return new LayoutReceiptTransactionMessageBinding((LinearLayout) rootView, binding_contactless, firstMerchantMessageAr, firstMerchantMessageEn, pleaseRetainReceiptAr, pleaseRetainReceiptEn, secondMerchantMessageAr, secondMerchantMessageEn, textviewStarsTwo, thanksForUsingMadaAr, thanksForUsingMadaEn);
    }
    // Reached only through a break; turns the int id back into its resource name
    // (package:id/name), so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so bind declares no exception, and a layout missing any required view fails at
    // bind time rather than on first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
