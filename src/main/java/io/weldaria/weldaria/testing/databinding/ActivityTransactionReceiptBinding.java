/*
 * Wraps the receipt screen's view tree, a LinearLayout root holding two nested layouts, in one
 * object whose fields reach into those nested layouts. inflate builds the tree and hands it to
 * bind, or a caller can call bind on a tree it already has. bind finds each nested root by id and
 * passes it to that layout's own binding class, and it creates the instance only after every
 * lookup has succeeded, so a finished object never holds a missing part.
 */
package io.weldaria.weldaria.testing.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.weldaria.weldaria.testing.R;

public final class ActivityTransactionReceiptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LayoutMerchantInfoBinding merchantInfo;

  @NonNull
  public final LayoutReceiptContentBinding receiptsContent;

  private ActivityTransactionReceiptBinding(@NonNull LinearLayout rootView,
      @NonNull LayoutMerchantInfoBinding merchantInfo,
      @NonNull LayoutReceiptContentBinding receiptsContent) {
    this.rootView = rootView;
    this.merchantInfo = merchantInfo;
    this.receiptsContent = receiptsContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransactionReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransactionReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only so the root gets layout params that suit it. Attach is
    // forced to false so the inflater returns the new root rather than the parent, and addView
    // attaches it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_transaction_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransactionReceiptBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view.
    int id;
    // Each lookup sets id before it runs, so on a break id names the first missing view. For
    // example, if merchant_info is found but receipts_content is not, the message names
    // receipts_content; a view missing inside merchant info instead throws from the nested bind
    // call.
    missingId: {
      id = R.id.merchant_info;
      View merchantInfo = ViewBindings.findChildViewById(rootView, id);
      if (merchantInfo == null) {
        break missingId;
      }
      LayoutMerchantInfoBinding binding_merchantInfo = LayoutMerchantInfoBinding.bind(merchantInfo);

      id = R.id.receipts_content;
      View receiptsContent = ViewBindings.findChildViewById(rootView, id);
      if (receiptsContent == null) {
        break missingId;
      }
      LayoutReceiptContentBinding binding_receiptsContent = LayoutReceiptContentBinding.bind(receiptsContent);

      return new ActivityTransactionReceiptBinding((LinearLayout) rootView, binding_merchantInfo,
          binding_receiptsContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
