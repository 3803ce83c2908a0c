/*
 * Binds the QR-code layout, whose root is a LinearLayout, to five required children: a content
 * container, an error text, an image and two progress views. inflate feeds bind, which checks each
 * id in order and throws on the first one absent.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import io.weldaria.softpos.R;

/**
 * Unlike the transaction layouts above, the root type here is LinearLayout, which is what getRoot
 * returns and what bind casts to.
 */
public final class ReaderCoreLayoutQrCodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout qrContentContainer;

  @NonNull
  public final MaterialTextView qrErrorText;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final ProgressBar qrProgress;

  /**
   * A Material LinearProgressIndicator, kept separate from the platform ProgressBar held in
   * qrProgress.
   */
  @NonNull
  public final LinearProgressIndicator qrTimeoutProgress;

  private ReaderCoreLayoutQrCodeBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout qrContentContainer, @NonNull MaterialTextView qrErrorText,
      @NonNull ImageView qrImage, @NonNull ProgressBar qrProgress,
      @NonNull LinearProgressIndicator qrTimeoutProgress) {
    this.rootView = rootView;
    this.qrContentContainer = qrContentContainer;
    this.qrErrorText = qrErrorText;
    this.qrImage = qrImage;
    this.qrProgress = qrProgress;
    this.qrTimeoutProgress = qrTimeoutProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReaderCoreLayoutQrCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderCoreLayoutQrCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind gets the layout root; a true attachToParent needs a
    // non-null parent, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.reader_core_layout_qr_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderCoreLayoutQrCodeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup sets id first, so after a break id names the first missing view in the order
    // qrContentContainer, qrErrorText, qrImage, qrProgress, qrTimeoutProgress.
    missingId: {
      id = R.id.qrContentContainer;
      FrameLayout qrContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (qrContentContainer == null) {
        break missingId;
      }

      id = R.id.qrErrorText;
      MaterialTextView qrErrorText = ViewBindings.findChildViewById(rootView, id);
      if (qrErrorText == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.qrProgress;
      ProgressBar qrProgress = ViewBindings.findChildViewById(rootView, id);
      if (qrProgress == null) {
        break missingId;
      }

      id = R.id.qrTimeoutProgress;
      LinearProgressIndicator qrTimeoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (qrTimeoutProgress == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; a root that is not a LinearLayout throws a
      // ClassCastException on this cast.
      return new ReaderCoreLayoutQrCodeBinding((LinearLayout) rootView, qrContentContainer,
          qrErrorText, qrImage, qrProgress, qrTimeoutProgress);
    }
    // Maps the failing id to its resource name so the NullPointerException says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
