/*
 * Gives typed access to the reader-state activity layout, a CoordinatorLayout root with an
 * activity container, a fragment container and an optional main layout. inflate builds the tree
 * and calls bind. bind requires the two containers, throwing if either is missing, and accepts a
 * null main layout. The root is exposed twice, through getRoot and through coordinatorLayout.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.weldaria.softpos.R;

public final class ReaderCoreActivityReaderStateBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout activityContainer;

  /**
   * The same object as rootView, taken from a cast of the root in bind rather than from an id
   * lookup.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  /**
   * Nullable because bind stores whatever the main_layout lookup returns without checking it, so
   * callers must test this field before use.
   */
  @Nullable
  public final LinearLayout mainLayout;

  private ReaderCoreActivityReaderStateBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout activityContainer, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull FragmentContainerView fragmentContainer, @Nullable LinearLayout mainLayout) {
    this.rootView = rootView;
    this.activityContainer = activityContainer;
    this.coordinatorLayout = coordinatorLayout;
    this.fragmentContainer = fragmentContainer;
    this.mainLayout = mainLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReaderCoreActivityReaderStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderCoreActivityReaderStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; with attachToParent true the root is added
    // afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.reader_core_activity_reader_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderCoreActivityReaderStateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.activity_container;
      LinearLayout activityContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityContainer == null) {
        break missingId;
      }

      // Casting the root here, between lookups, means a root that is not a CoordinatorLayout
      // throws ClassCastException before the fragment container is searched.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // No break follows this lookup, so a layout without main_layout still yields a binding, with
      // mainLayout null.
      id = R.id.main_layout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);

      return new ReaderCoreActivityReaderStateBinding((CoordinatorLayout) rootView,
          activityContainer, coordinatorLayout, fragmentContainer, mainLayout);
    }
    // Only a missing activity_container or fragment_container can lead here; the message carries
    // that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
