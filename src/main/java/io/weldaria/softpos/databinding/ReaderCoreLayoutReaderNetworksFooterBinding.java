/*
 * Holds typed references to the root LinearLayout and the ten child views of the footer layout, so
 * callers can reach them without doing their own lookups. Both inflate overloads end in bind,
 * which also serves a view inflated elsewhere. bind finds every child, and only when all are
 * present does it call the private constructor. The fields are final and set once, so a binding
 * always reflects the view tree it was built from.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.weldaria.softpos.R;

/**
 * Reader networks footer with payment network logos.
 */
public final class ReaderCoreLayoutReaderNetworksFooterBinding implements ViewBinding {
  /**
   * Same object that getRoot returns; bind casts the view passed to it into this type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView amexNetworkImg;

  @NonNull
  public final ImageView madaNetworkImg;

  @NonNull
  public final ImageView mastercardNetworkImg;

  /**
   * The two LinearLayout rows are found by ID under the root in bind, just like the images.
   */
  @NonNull
  public final LinearLayout networksLogosRow;

  @NonNull
  public final ImageView saApplePayImg;

  @NonNull
  public final ImageView saGooglePayImg;

  @NonNull
  public final LinearLayout saNetworksRow;

  @NonNull
  public final ImageView saSamsungPayImg;

  @NonNull
  public final ImageView troyNetworkImg;

  @NonNull
  public final ImageView visaNetworkImg;

  /**
   * Private, so instances come only from bind, after every argument has passed its null check.
   */
  private ReaderCoreLayoutReaderNetworksFooterBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView amexNetworkImg, @NonNull ImageView madaNetworkImg,
      @NonNull ImageView mastercardNetworkImg, @NonNull LinearLayout networksLogosRow,
      @NonNull ImageView saApplePayImg, @NonNull ImageView saGooglePayImg,
      @NonNull LinearLayout saNetworksRow, @NonNull ImageView saSamsungPayImg,
      @NonNull ImageView troyNetworkImg, @NonNull ImageView visaNetworkImg) {
    this.rootView = rootView;
    this.amexNetworkImg = amexNetworkImg;
    this.madaNetworkImg = madaNetworkImg;
    this.mastercardNetworkImg = mastercardNetworkImg;
    this.networksLogosRow = networksLogosRow;
    this.saApplePayImg = saApplePayImg;
    this.saGooglePayImg = saGooglePayImg;
    this.saNetworksRow = saNetworksRow;
    this.saSamsungPayImg = saSamsungPayImg;
    this.troyNetworkImg = troyNetworkImg;
    this.visaNetworkImg = visaNetworkImg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached to one.
   */
  @NonNull
  public static ReaderCoreLayoutReaderNetworksFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes parent to the inflater with attach false, so the root's layout params are built for
   * that parent while the returned view is the root itself. addView then attaches it only when
   * attachToParent is true.
   */
  @NonNull
  public static ReaderCoreLayoutReaderNetworksFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reader_core_layout_reader_networks_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderCoreLayoutReaderNetworksFooterBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // The labelled block lets each failed lookup break out while id still names that view.
    // Example: if mada_network_img is absent, id holds R.id.mada_network_img at the break, the
    // eight later lookups are skipped, and the message carries that resource's name.
    missingId: {
      id = R.id.amex_network_img;
      ImageView amexNetworkImg = ViewBindings.findChildViewById(rootView, id);
      if (amexNetworkImg == null) {
        break missingId;
      }

      id = R.id.mada_network_img;
      ImageView madaNetworkImg = ViewBindings.findChildViewById(rootView, id);
      if (madaNetworkImg == null) {
        break missingId;
      }

      id = R.id.mastercard_network_img;
      ImageView mastercardNetworkImg = ViewBindings.findChildViewById(rootView, id);
      if (mastercardNetworkImg == null) {
        break missingId;
      }

      id = R.id.networks_logos_row;
      LinearLayout networksLogosRow = ViewBindings.findChildViewById(rootView, id);
      if (networksLogosRow == null) {
        break missingId;
      }

      id = R.id.sa_apple_pay_img;
      ImageView saApplePayImg = ViewBindings.findChildViewById(rootView, id);
      if (saApplePayImg == null) {
        break missingId;
      }

      id = R.id.sa_google_pay_img;
      ImageView saGooglePayImg = ViewBindings.findChildViewById(rootView, id);
      if (saGooglePayImg == null) {
        break missingId;
      }

      id = R.id.sa_networks_row;
      LinearLayout saNetworksRow = ViewBindings.findChildViewById(rootView, id);
      if (saNetworksRow == null) {
        break missingId;
      }

      id = R.id.sa_samsung_pay_img;
      ImageView saSamsungPayImg = ViewBindings.findChildViewById(rootView, id);
      if (saSamsungPayImg == null) {
        break missingId;
      }

      id = R.id.troy_network_img;
      ImageView troyNetworkImg = ViewBindings.findChildViewById(rootView, id);
      if (troyNetworkImg == null) {
        break missingId;
      }

      id = R.id.visa_network_img;
      ImageView visaNetworkImg = ViewBindings.findChildViewById(rootView, id);
      if (visaNetworkImg == null) {
        break missingId;
      }

      // The cast runs only after all ten lookups succeed, so a root that is not a LinearLayout
      // fails with ClassCastException rather than the missing-view message.
      return new ReaderCoreLayoutReaderNetworksFooterBinding((LinearLayout) rootView,
          amexNetworkImg, madaNetworkImg, mastercardNetworkImg, networksLogosRow, saApplePayImg,
          saGooglePayImg, saNetworksRow, saSamsungPayImg, troyNetworkImg, visaNetworkImg);
    }
    // Reached only through a break; getResourceName turns the int ID into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
