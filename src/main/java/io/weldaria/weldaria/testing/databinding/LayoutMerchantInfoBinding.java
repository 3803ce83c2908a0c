/*
 * Binds the merchant details layout, a LinearLayout root with four TextViews found by id, into one
 * object with a final field for each view. inflate creates the tree and passes it to bind, and the
 * receipt screen binding calls bind directly on the nested root it finds. bind checks the views in
 * a fixed order and builds the instance only when all of them are present; otherwise it throws a
 * NullPointerException naming the missing one.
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

public final class LayoutMerchantInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView merchantAddressAr;

  @NonNull
  public final TextView merchantAddressEn;

  @NonNull
  public final LinearLayout merchantInfo;

  @NonNull
  public final TextView merchantNameAr;

  @NonNull
  public final TextView merchantNameEn;

  private LayoutMerchantInfoBinding(@NonNull LinearLayout rootView,
      @NonNull TextView merchantAddressAr, @NonNull TextView merchantAddressEn,
      @NonNull LinearLayout merchantInfo, @NonNull TextView merchantNameAr,
      @NonNull TextView merchantNameEn) {
    this.rootView = rootView;
    this.merchantAddressAr = merchantAddressAr;
    this.merchantAddressEn = merchantAddressEn;
    this.merchantInfo = merchantInfo;
    this.merchantNameAr = merchantNameAr;
    this.merchantNameEn = merchantNameEn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMerchantInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMerchantInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the root itself comes back, while parent still supplies
    // layout params; addView below attaches it, and a true flag with a null parent throws there.
    View root = inflater.inflate(R.layout.layout_merchant_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMerchantInfoBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view.
    int id;
    // id always holds the id being checked, so a break reports the first absent view in this
    // order. For example, if both address views are missing, the message names
    // merchant_address_ar.
    missingId: {
      id = R.id.merchant_address_ar;
      TextView merchantAddressAr = ViewBindings.findChildViewById(rootView, id);
      if (merchantAddressAr == null) {
        break missingId;
      }

      id = R.id.merchant_address_en;
      TextView merchantAddressEn = ViewBindings.findChildViewById(rootView, id);
      if (merchantAddressEn == null) {
        break missingId;
      }

      // merchantInfo is the root cast, not a child lookup, so it needs no null check and is the
      // same object getRoot returns. A root that is not a LinearLayout throws ClassCastException
      // here, not the missing-view error.
      LinearLayout merchantInfo = (LinearLayout) rootView;

      id = R.id.merchant_name_ar;
      TextView merchantNameAr = ViewBindings.findChildViewById(rootView, id);
      if (merchantNameAr == null) {
        break missingId;
      }

      id = R.id.merchant_name_en;
      TextView merchantNameEn = ViewBindings.findChildViewById(rootView, id);
      if (merchantNameEn == null) {
        break missingId;
      }

      return new LayoutMerchantInfoBinding((LinearLayout) rootView, merchantAddressAr,
          merchantAddressEn, merchantInfo, merchantNameAr, merchantNameEn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
