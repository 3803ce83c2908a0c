/*
 * Binds the presentation dialog layout, whose FrameLayout root has a backdrop view, a container
 * frame and a FragmentContainerView found under it. bind looks up those three children by ID and
 * reuses the root for a fourth field. It then passes all of them to the private constructor, while
 * inflate creates the tree first and delegates to bind.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.weldaria.softpos.R;

public final class ReaderCorePresentationDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View readerSecondDisplayBackdrop;

  @NonNull
  public final FrameLayout readerSecondDisplayContainer;

  /**
   * Refers to the same object as rootView and getRoot, because bind assigns the root here rather
   * than searching for it.
   */
  @NonNull
  public final FrameLayout readerSecondDisplayRoot;

  @NonNull
  public final FragmentContainerView secondDisplayNavHost;

  private ReaderCorePresentationDialogBinding(@NonNull FrameLayout rootView,
      @NonNull View readerSecondDisplayBackdrop,
      @NonNull FrameLayout readerSecondDisplayContainer,
      @NonNull FrameLayout readerSecondDisplayRoot,
      @NonNull FragmentContainerView secondDisplayNavHost) {
    this.rootView = rootView;
    this.readerSecondDisplayBackdrop = readerSecondDisplayBackdrop;
    this.readerSecondDisplayContainer = readerSecondDisplayContainer;
    this.readerSecondDisplayRoot = readerSecondDisplayRoot;
    this.secondDisplayNavHost = secondDisplayNavHost;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReaderCorePresentationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Builds layout params from parent while returning the root, and attaches only when
   * attachToParent asks for it.
   */
  @NonNull
  public static ReaderCorePresentationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.reader_core_presentation_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderCorePresentationDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Lookup order decides which ID is reported. If both the backdrop and the nav host are absent,
    // the message names reader_second_display_backdrop, because its break comes first.
    missingId: {
      id = R.id.reader_second_display_backdrop;
      View readerSecondDisplayBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (readerSecondDisplayBackdrop == null) {
        break missingId;
      }

      id = R.id.reader_second_display_container;
      FrameLayout readerSecondDisplayContainer = ViewBindings.findChildViewById(rootView, id);
      if (readerSecondDisplayContainer == null) {
        break missingId;
      }

      // This step has no lookup and no null check, so it can never cause the missing-view
      // exception. The cast happens before the nav host lookup, so a root that is not a
      // FrameLayout throws ClassCastException here. id still holds the container ID, which no
      // break reads before it is reassigned.
      FrameLayout readerSecondDisplayRoot = (FrameLayout) rootView;

      id = R.id.second_display_nav_host;
      FragmentContainerView secondDisplayNavHost = ViewBindings.findChildViewById(rootView, id);
      if (secondDisplayNavHost == null) {
        break missingId;
      }

      return new ReaderCorePresentationDialogBinding((FrameLayout) rootView,
          readerSecondDisplayBackdrop, readerSecondDisplayContainer, readerSecondDisplayRoot,
          secondDisplayNavHost);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
