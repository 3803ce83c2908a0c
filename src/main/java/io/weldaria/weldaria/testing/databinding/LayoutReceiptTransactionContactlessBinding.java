/*
 * Binds a small layout whose LinearLayout root holds three TextViews, and exposes the root a
 * second time as contactlessLayout. inflate builds the tree and passes it to bind. bind casts the
 * root, then looks up data1, data2 and data3 in that order, and builds the object only if all
 * three exist. Otherwise it throws a NullPointerException naming the first one missing.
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

public final class LayoutReceiptTransactionContactlessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contactlessLayout;

  @NonNull
  public final TextView data1;

  @NonNull
  public final TextView data2;

  @NonNull
  public final TextView data3;

  private LayoutReceiptTransactionContactlessBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contactlessLayout, @NonNull TextView data1, @NonNull TextView data2,
      @NonNull TextView data3) {
    this.rootView = rootView;
    this.contactlessLayout = contactlessLayout;
    this.data1 = data1;
    this.data2 = data2;
    this.data3 = data3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutReceiptTransactionContactlessBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutReceiptTransactionContactlessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false in the inflater call so the root comes back; addView below attaches it
    // when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_receipt_transaction_contactless, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutReceiptTransactionContactlessBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view.
    int id;
    missingId: {
      // The cast happens before the first id is set, so a root that is not a LinearLayout throws
      // ClassCastException rather than the missing-view error.
      LinearLayout contactlessLayout = (LinearLayout) rootView;

      // If data1 and data3 are both absent, id stops on data1 and only data1 appears in the
      // message.
      id = R.id.data1;
      TextView data1 = ViewBindings.findChildViewById(rootView, id);
      if (data1 == null) {
        break missingId;
      }

      id = R.id.data2;
      TextView data2 = ViewBindings.findChildViewById(rootView, id);
      if (data2 == null) {
        break missingId;
      }

      id = R.id.data3;
      TextView data3 = ViewBindings.findChildViewById(rootView, id);
      if (data3 == null) {
        break missingId;
      }

      // contactlessLayout and the root argument are the same object, so getRoot() and
      // contactlessLayout always refer to one view.
      return new LayoutReceiptTransactionContactlessBinding((LinearLayout) rootView,
          contactlessLayout, data1, data2, data3);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
