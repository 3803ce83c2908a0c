/*
 * Inflates or binds the reader_second_display_reader_networks_footer layout and holds typed
 * references to its LinearLayout root, eight ImageViews and one inner LinearLayout row.
 * ReaderSecondDisplayReaderFragmentBinding.bind uses it on the view it finds under
 * networks_footer_layout; the inflate overloads build the footer standalone. bind looks up the
 * nine children in a fixed order. It builds the holder only when all nine are present and
 * otherwise throws, naming the first missing id.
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

public final class ReaderSecondDisplayReaderNetworksFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView amexNetworkImg;

  @NonNull
  public final ImageView madaNetworkImg;

  @NonNull
  public final ImageView mastercardNetworkImg;

  @NonNull
  public final ImageView saApplePayImg;

  @NonNull
  public final ImageView saGooglePayImg;

  /**
   * The only LinearLayout among the looked-up children. Lookups search every descendant of the
   * root, so images inside this row are still found directly from the root.
   */
  @NonNull
  public final LinearLayout saNetworksRow;

  @NonNull
  public final ImageView saSamsungPayImg;

  @NonNull
  public final ImageView troyNetworkImg;

  @NonNull
  public final ImageView visaNetworkImg;

  /**
   * Private, so instances come only from bind once all nine lookups have succeeded. The fields are
   * final and assigned once.
   */
  private ReaderSecondDisplayReaderNetworksFooterBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView amexNetworkImg, @NonNull ImageView madaNetworkImg,
      @NonNull ImageView mastercardNetworkImg, @NonNull ImageView saApplePayImg,
      @NonNull ImageView saGooglePayImg, @NonNull LinearLayout saNetworksRow,
      @NonNull ImageView saSamsungPayImg, @NonNull ImageView troyNetworkImg,
      @NonNull ImageView visaNetworkImg) {
    this.rootView = rootView;
    this.amexNetworkImg = amexNetworkImg;
    this.madaNetworkImg = madaNetworkImg;
    this.mastercardNetworkImg = mastercardNetworkImg;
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

  @NonNull
  public static ReaderSecondDisplayReaderNetworksFooterBinding inflate(
      @NonNull LayoutInflater inflater) {
    // A null parent with no attach request returns the footer root detached and without container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderSecondDisplayReaderNetworksFooterBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching; the parent, if any, only supplies layout params. It
    // is added by hand below, so bind always gets the footer's own root. attachToParent true with
    // a null parent throws at addView.
    View root = inflater.inflate(R.layout.reader_second_display_reader_networks_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayReaderNetworksFooterBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The first null lookup breaks out of this labeled block with id holding the failed id. For
    // example, if the row and one of the later images are both absent, sa_networks_row is
    // reported, because its lookup runs first.
    missingId: {
      id = R.id.amex_network_img;
      // findChildViewById searches beneath rootView, excluding rootView itself, and returns null
      // rather than throwing for an absent id.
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

      // The cast requires the bound view to be a LinearLayout. When called from the reader
      // fragment binding, the view found under networks_footer_layout must be one, or this throws
      // ClassCastException.
      return new ReaderSecondDisplayReaderNetworksFooterBinding((LinearLayout) rootView,
          amexNetworkImg, madaNetworkImg, mastercardNetworkImg, saApplePayImg, saGooglePayImg,
          saNetworksRow, saSamsungPayImg, troyNetworkImg, visaNetworkImg);
    }
    // Reached only through a break; getResourceName gives the full package:type/entry name of the
    // id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
