/*
 * Binds the transaction body layout, a LinearLayout root holding twenty-two TextViews. Most come
 * in pairs whose names differ only by an Ar or En suffix. bind locates each TextView by id in a
 * fixed order and keeps each in a local until all are found. Only then does it pass all twenty-two
 * to the private constructor. Because bind is the only caller of that constructor, every instance
 * holds a non-null view in each field, and getRoot returns the same root the lookups searched.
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

public final class LayoutReceiptTransactionBodyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView approveCodeLabelAr;

  @NonNull
  public final TextView approveCodeLabelEn;

  @NonNull
  public final TextView approveCodeValueAr;

  @NonNull
  public final TextView approveCodeValueEn;

  /**
   * cardExpireDate, endDate, endTime and pan are the only four fields bound without an Ar/En pair;
   * the other eighteen form nine pairs.
   */
  @NonNull
  public final TextView cardExpireDate;

  @NonNull
  public final TextView cardSchemeAr;

  @NonNull
  public final TextView cardSchemeEn;

  @NonNull
  public final TextView endDate;

  @NonNull
  public final TextView endTime;

  @NonNull
  public final TextView pan;

  @NonNull
  public final TextView paymentTypeAr;

  @NonNull
  public final TextView paymentTypeEn;

  @NonNull
  public final TextView purchaseAmountCurrencyAr;

  @NonNull
  public final TextView purchaseAmountCurrencyEn;

  @NonNull
  public final TextView purchaseAmountLabelAr;

  @NonNull
  public final TextView purchaseAmountLabelEn;

  @NonNull
  public final TextView purchaseAmountValueAr;

  @NonNull
  public final TextView purchaseAmountValueEn;

  @NonNull
  public final TextView statusMessageAr;

  @NonNull
  public final TextView statusMessageEn;

  @NonNull
  public final TextView verificationMethodAr;

  @NonNull
  public final TextView verificationMethodEn;

  /**
   * Parameter order must match the argument order in bind. Every parameter after the root is a
   * TextView, so a swap would still compile but wire fields to the wrong views; the order follows
   * the fields alphabetically.
   */
  private LayoutReceiptTransactionBodyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView approveCodeLabelAr, @NonNull TextView approveCodeLabelEn,
      @NonNull TextView approveCodeValueAr, @NonNull TextView approveCodeValueEn,
      @NonNull TextView cardExpireDate, @NonNull TextView cardSchemeAr,
      @NonNull TextView cardSchemeEn, @NonNull TextView endDate, @NonNull TextView endTime,
      @NonNull TextView pan, @NonNull TextView paymentTypeAr, @NonNull TextView paymentTypeEn,
      @NonNull TextView purchaseAmountCurrencyAr, @NonNull TextView purchaseAmountCurrencyEn,
      @NonNull TextView purchaseAmountLabelAr, @NonNull TextView purchaseAmountLabelEn,
      @NonNull TextView purchaseAmountValueAr, @NonNull TextView purchaseAmountValueEn,
      @NonNull TextView statusMessageAr, @NonNull TextView statusMessageEn,
      @NonNull TextView verificationMethodAr, @NonNull TextView verificationMethodEn) {
    this.rootView = rootView;
    this.approveCodeLabelAr = approveCodeLabelAr;
    this.approveCodeLabelEn = approveCodeLabelEn;
    this.approveCodeValueAr = approveCodeValueAr;
    this.approveCodeValueEn = approveCodeValueEn;
    this.cardExpireDate = cardExpireDate;
    this.cardSchemeAr = cardSchemeAr;
    this.cardSchemeEn = cardSchemeEn;
    this.endDate = endDate;
    this.endTime = endTime;
    this.pan = pan;
    this.paymentTypeAr = paymentTypeAr;
    this.paymentTypeEn = paymentTypeEn;
    this.purchaseAmountCurrencyAr = purchaseAmountCurrencyAr;
    this.purchaseAmountCurrencyEn = purchaseAmountCurrencyEn;
    this.purchaseAmountLabelAr = purchaseAmountLabelAr;
    this.purchaseAmountLabelEn = purchaseAmountLabelEn;
    this.purchaseAmountValueAr = purchaseAmountValueAr;
    this.purchaseAmountValueEn = purchaseAmountValueEn;
    this.statusMessageAr = statusMessageAr;
    this.statusMessageEn = statusMessageEn;
    this.verificationMethodAr = verificationMethodAr;
    this.verificationMethodEn = verificationMethodEn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no parent-derived layout params and stays detached
   * until the caller adds it somewhere.
   */
  @NonNull
  public static LayoutReceiptTransactionBodyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutReceiptTransactionBodyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater's attach flag is always false so the root, not the parent, is returned, while a
    // given parent still shapes the root's layout params. With attachToParent true and parent
    // null, addView throws.
    View root = inflater.inflate(R.layout.layout_receipt_transaction_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutReceiptTransactionBodyBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view.
    int id;
    // The labeled block is the single exit for all twenty-two checks: each lookup first stores its
    // id, and a null result breaks out here with id still on the missing view.
    missingId: {
      // Lookups run in alphabetical id order, so when several views are missing only the first is
      // reported. For example, a layout lacking both card_scheme_ar and pan fails naming
      // card_scheme_ar, and only after that is fixed does pan show up.
      id = R.id.approve_code_label_ar;
      TextView approveCodeLabelAr = ViewBindings.findChildViewById(rootView, id);
      if (approveCodeLabelAr == null) {
        break missingId;
      }

      id = R.id.approve_code_label_en;
      TextView approveCodeLabelEn = ViewBindings.findChildViewById(rootView, id);
      if (approveCodeLabelEn == null) {
        break missingId;
      }

      id = R.id.approve_code_value_ar;
      TextView approveCodeValueAr = ViewBindings.findChildViewById(rootView, id);
      if (approveCodeValueAr == null) {
        break missingId;
      }

      id = R.id.approve_code_value_en;
      TextView approveCodeValueEn = ViewBindings.findChildViewById(rootView, id);
      if (approveCodeValueEn == null) {
        break missingId;
      }

      id = R.id.card_expire_date;
      TextView cardExpireDate = ViewBindings.findChildViewById(rootView, id);
      if (cardExpireDate == null) {
        break missingId;
      }

      id = R.id.card_scheme_ar;
      TextView cardSchemeAr = ViewBindings.findChildViewById(rootView, id);
      if (cardSchemeAr == null) {
        break missingId;
      }

      id = R.id.card_scheme_en;
      TextView cardSchemeEn = ViewBindings.findChildViewById(rootView, id);
      if (cardSchemeEn == null) {
        break missingId;
      }

      id = R.id.end_date;
      TextView endDate = ViewBindings.findChildViewById(rootView, id);
      if (endDate == null) {
        break missingId;
      }

      id = R.id.end_time;
      TextView endTime = ViewBindings.findChildViewById(rootView, id);
      if (endTime == null) {
        break missingId;
      }

      // Reached only after the nine checks above have passed; a missing pan is reported alone even
      // if later views are also absent.
      id = R.id.pan;
      TextView pan = ViewBindings.findChildViewById(rootView, id);
      if (pan == null) {
        break missingId;
      }

      id = R.id.payment_type_ar;
      TextView paymentTypeAr = ViewBindings.findChildViewById(rootView, id);
      if (paymentTypeAr == null) {
        break missingId;
      }

      id = R.id.payment_type_en;
      TextView paymentTypeEn = ViewBindings.findChildViewById(rootView, id);
      if (paymentTypeEn == null) {
        break missingId;
      }

      id = R.id.purchase_amount_currency_ar;
      TextView purchaseAmountCurrencyAr = ViewBindings.findChildViewById(rootView, id);
      if (purchaseAmountCurrencyAr == null) {
        break missingId;
      }

      id = R.id.purchase_amount_currency_en;
      TextView purchaseAmountCurrencyEn = ViewBindings.findChildViewById(rootView, id);
      if (purchaseAmountCurrencyEn == null) {
        break missingId;
      }

      id = R.id.purchase_amount_label_ar;
      TextView purchaseAmountLabelAr = ViewBindings.findChildViewById(rootView, id);
      if (purchaseAmountLabelAr == null) {
        break missingId;
      }

      id = R.id.purchase_amount_label_en;
      TextView purchaseAmountLabelEn = ViewBindings.findChildViewById(rootView, id);
      if (purchaseAmountLabelEn == null) {
        break missingId;
      }

      id = R.id.purchase_amount_value_ar;
      TextView purchaseAmountValueAr = ViewBindings.findChildViewById(rootView, id);
      if (purchaseAmountValueAr == null) {
        break missingId;
      }

      id = R.id.purchase_amount_value_en;
      TextView purchaseAmountValueEn = ViewBindings.findChildViewById(rootView, id);
      if (purchaseAmountValueEn == null) {
        break missingId;
      }

      id = R.id.status_message_ar;
      TextView statusMessageAr = ViewBindings.findChildViewById(rootView, id);
      if (statusMessageAr == null) {
        break missingId;
      }

      id = R.id.status_message_en;
      TextView statusMessageEn = ViewBindings.findChildViewById(rootView, id);
      if (statusMessageEn == null) {
        break missingId;
      }

      id = R.id.verification_method_ar;
      TextView verificationMethodAr = ViewBindings.findChildViewById(rootView, id);
      if (verificationMethodAr == null) {
        break missingId;
      }

      // This is the last check, so reaching the return below means all twenty-two lookups found a
      // view.
      id = R.id.verification_method_en;
      TextView verificationMethodEn = ViewBindings.findChildViewById(rootView, id);
      if (verificationMethodEn == null) {
        break missingId;
      }

      // Arguments are positional and, after the root, all TextViews, so this list must line up
      // field by field with the constructor's parameter order.
      return new LayoutReceiptTransactionBodyBinding((LinearLayout) rootView, approveCodeLabelAr,
          approveCodeLabelEn, approveCodeValueAr, approveCodeValueEn, cardExpireDate, cardSchemeAr,
          cardSchemeEn, endDate, endTime, pan, paymentTypeAr, paymentTypeEn,
          purchaseAmountCurrencyAr, purchaseAmountCurrencyEn, purchaseAmountLabelAr,
          purchaseAmountLabelEn, purchaseAmountValueAr, purchaseAmountValueEn, statusMessageAr,
          statusMessageEn, verificationMethodAr, verificationMethodEn);
    }
    // getResourceName turns the int id into the full package:type/entry name for a readable
    // message. It runs only on failure, so the success path never resolves resource names.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
