/*
 * Binds the transaction header layout, a LinearLayout root with nine TextViews, into one object
 * with a final field for each view. inflate creates the tree and defers to bind, and the receipt
 * content binding calls bind directly on the nested header root it finds. bind looks up each
 * TextView by id in alphabetical order and builds the instance only after all nine are found. The
 * root is also exposed as receiptTransactionHeader alongside getRoot.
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

public final class LayoutReceiptTransactionHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bankId;

  @NonNull
  public final TextView merchantCategoryCode;

  @NonNull
  public final TextView merchantId;

  @NonNull
  public final TextView posSoftwareVersionNumber;

  /**
   * This is the same object as rootView. bind sets it by casting the root rather than by a lookup,
   * so it is never reported missing.
   */
  @NonNull
  public final LinearLayout receiptTransactionHeader;

  @NonNull
  public final TextView retrievalReferenceNumber;

  @NonNull
  public final TextView startDate;

  @NonNull
  public final TextView startTime;

  @NonNull
  public final TextView systemTraceAuditNumber;

  @NonNull
  public final TextView terminalId;

  /**
   * Parameter order must match the argument order in bind. Nine parameters share the TextView
   * type, so a swap would compile but bind fields to the wrong views.
   */
  private LayoutReceiptTransactionHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bankId, @NonNull TextView merchantCategoryCode,
      @NonNull TextView merchantId, @NonNull TextView posSoftwareVersionNumber,
      @NonNull LinearLayout receiptTransactionHeader, @NonNull TextView retrievalReferenceNumber,
      @NonNull TextView startDate, @NonNull TextView startTime,
      @NonNull TextView systemTraceAuditNumber, @NonNull TextView terminalId) {
    this.rootView = rootView;
    this.bankId = bankId;
    this.merchantCategoryCode = merchantCategoryCode;
    this.merchantId = merchantId;
    this.posSoftwareVersionNumber = posSoftwareVersionNumber;
    this.receiptTransactionHeader = receiptTransactionHeader;
    this.retrievalReferenceNumber = retrievalReferenceNumber;
    this.startDate = startDate;
    this.startTime = startTime;
    this.systemTraceAuditNumber = systemTraceAuditNumber;
    this.terminalId = terminalId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutReceiptTransactionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutReceiptTransactionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false so the inflater returns the new root, while parent still shapes its
    // layout params. addView attaches it only when asked, and it throws if parent is null.
    View root = inflater.inflate(R.layout.layout_receipt_transaction_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutReceiptTransactionHeaderBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view.
    int id;
    // Each check stores its id before looking up, so a break leaves id on the missing view. For
    // example, if only terminal_id is absent, all eight earlier checks pass and the error names
    // terminal_id.
    missingId: {
      id = R.id.bank_id;
      TextView bankId = ViewBindings.findChildViewById(rootView, id);
      if (bankId == null) {
        break missingId;
      }

      id = R.id.merchant_category_code;
      TextView merchantCategoryCode = ViewBindings.findChildViewById(rootView, id);
      if (merchantCategoryCode == null) {
        break missingId;
      }

      id = R.id.merchant_id;
      TextView merchantId = ViewBindings.findChildViewById(rootView, id);
      if (merchantId == null) {
        break missingId;
      }

      id = R.id.pos_software_version_number;
      TextView posSoftwareVersionNumber = ViewBindings.findChildViewById(rootView, id);
      if (posSoftwareVersionNumber == null) {
        break missingId;
      }

      // This sits between lookups but needs no null check, since it is the root cast. A root of
      // another type throws ClassCastException here after four TextViews were already found.
      LinearLayout receiptTransactionHeader = (LinearLayout) rootView;

      id = R.id.retrieval_reference_number;
      TextView retrievalReferenceNumber = ViewBindings.findChildViewById(rootView, id);
      if (retrievalReferenceNumber == null) {
        break missingId;
      }

      id = R.id.start_date;
      TextView startDate = ViewBindings.findChildViewById(rootView, id);
      if (startDate == null) {
        break missingId;
      }

      id = R.id.start_time;
      TextView startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
        break missingId;
      }

      id = R.id.system_trace_audit_number;
      TextView systemTraceAuditNumber = ViewBindings.findChildViewById(rootView, id);
      if (systemTraceAuditNumber == null) {
        break missingId;
      }

      id = R.id.terminal_id;
      TextView terminalId = ViewBindings.findChildViewById(rootView, id);
      if (terminalId == null) {
        break missingId;
      }

      return new LayoutReceiptTransactionHeaderBinding((LinearLayout) rootView, bankId,
          merchantCategoryCode, merchantId, posSoftwareVersionNumber, receiptTransactionHeader,
          retrievalReferenceNumber, startDate, startTime, systemTraceAuditNumber, terminalId);
    }
    // Reached only through a break. The thrown NullPointerException carries the resource name
    // rather than the raw int id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
