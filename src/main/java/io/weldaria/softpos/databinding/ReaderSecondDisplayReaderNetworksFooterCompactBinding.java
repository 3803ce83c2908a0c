/*
 * Binds the compact reader-networks footer layout for the second display to typed view fields.
 * inflate builds the view hierarchy from the layout resource and hands its root to bind. bind
 * looks up each required child by id in a fixed order and builds the binding only when all nine
 * are found; otherwise it throws, naming the first missing id. Callers place the hierarchy through
 * getRoot and reach the logo images and the row through the public fields.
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

public final class ReaderSecondDisplayReaderNetworksFooterCompactBinding implements ViewBinding {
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

  @NonNull
  public final LinearLayout saNetworksRow;

  @NonNull
  public final ImageView saSamsungPayImg;

  @NonNull
  public final ImageView troyNetworkImg;

  @NonNull
  public final ImageView visaNetworkImg;

  private ReaderSecondDisplayReaderNetworksFooterCompactBinding(@NonNull LinearLayout rootView,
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
  public static ReaderSecondDisplayReaderNetworksFooterCompactBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container until it is added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderSecondDisplayReaderNetworksFooterCompactBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the inflater never attaches, though a non-null parent still supplies
    // layout params; parent must be non-null whenever attachToParent is true, because addView is
    // called on it.
    View root = inflater.inflate(R.layout.reader_second_display_reader_networks_footer_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayReaderNetworksFooterCompactBinding bind(@NonNull View rootView) {
    // id is declared outside the labelled block so that after a break it still holds the id whose
    // lookup failed.
    int id;
    missingId: {
      id = R.id.amex_network_img;
      // Each lookup searches the root's descendants, and a null result leaves the block at once,
      // skipping the remaining ids.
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
      // findChildViewById is generic, so a view with this id that is not a LinearLayout fails with
      // ClassCastException here.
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

      // The root itself is cast, so bind must get this layout's LinearLayout root or it throws
      // ClassCastException.
      return new ReaderSecondDisplayReaderNetworksFooterCompactBinding((LinearLayout) rootView,
          amexNetworkImg, madaNetworkImg, mastercardNetworkImg, saApplePayImg, saGooglePayImg,
          saNetworksRow, saSamsungPayImg, troyNetworkImg, visaNetworkImg);
    }
    // getResourceName turns the numeric id into its readable package:type/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
