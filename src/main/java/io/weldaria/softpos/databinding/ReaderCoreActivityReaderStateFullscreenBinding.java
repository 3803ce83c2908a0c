/*
 * Gives typed access to the full-screen reader-state layout: a CoordinatorLayout root, an activity
 * container, a fragment container and a main layout that may be absent. inflate builds the layout
 * and passes it to bind, which throws if either container is missing. When main_layout is absent,
 * bind still returns a binding with mainLayout null. getRoot and coordinatorLayout both return the
 * root view.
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

public final class ReaderCoreActivityReaderStateFullscreenBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout activityContainer;

  /**
   * Holds the root itself, cast in bind, so it is always the same instance getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  /**
   * May be null: bind keeps the main_layout lookup result without a null check, so code using this
   * field needs its own check.
   */
  @Nullable
  public final LinearLayout mainLayout;

  private ReaderCoreActivityReaderStateFullscreenBinding(@NonNull CoordinatorLayout rootView,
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
  public static ReaderCoreActivityReaderStateFullscreenBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderCoreActivityReaderStateFullscreenBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; a true attachToParent adds the root to parent
    // afterwards, which then must not be null.
    View root = inflater.inflate(R.layout.reader_core_activity_reader_state_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderCoreActivityReaderStateFullscreenBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Order is activity container, root cast, fragment container, main layout; e.g. if
    // activity_container is missing, the block exits before the root is cast and the error names
    // activity_container.
    missingId: {
      id = R.id.activity_container;
      LinearLayout activityContainer = ViewBindings.findChildViewById(rootView, id);
      if (activityContainer == null) {
        break missingId;
      }

      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // Absence of this view is tolerated: there is no break, and the constructor receives null.
      id = R.id.main_layout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);

      return new ReaderCoreActivityReaderStateFullscreenBinding((CoordinatorLayout) rootView,
          activityContainer, coordinatorLayout, fragmentContainer, mainLayout);
    }
    // The message names the resource of whichever required container was missing, as held in id at
    // the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
