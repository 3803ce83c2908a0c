/*
 * Inflates or binds the reader_second_display_pin_fragment layout and keeps typed references to
 * its FrameLayout root and four child views: a card, an icon and two text views. Both inflate
 * overloads end in bind. bind looks up each child by id. If every child is found, it builds the
 * holder through the private constructor. Otherwise it throws an exception naming the first id it
 * could not find.
 */
package io.weldaria.softpos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.weldaria.softpos.R;

public final class ReaderSecondDisplayPinFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView secondDisplayPinCard;

  @NonNull
  public final TextView secondDisplayPinHint;

  @NonNull
  public final ImageView secondDisplayPinIcon;

  @NonNull
  public final TextView secondDisplayPinTitle;

  /**
   * Private, so the only way to get an instance is through bind, after each reference has been
   * checked to be non-null. The final fields are set once here and never change.
   */
  private ReaderSecondDisplayPinFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull CardView secondDisplayPinCard, @NonNull TextView secondDisplayPinHint,
      @NonNull ImageView secondDisplayPinIcon, @NonNull TextView secondDisplayPinTitle) {
    this.rootView = rootView;
    this.secondDisplayPinCard = secondDisplayPinCard;
    this.secondDisplayPinHint = secondDisplayPinHint;
    this.secondDisplayPinIcon = secondDisplayPinIcon;
    this.secondDisplayPinTitle = secondDisplayPinTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReaderSecondDisplayPinFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach request, so the root comes back detached and without
    // layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReaderSecondDisplayPinFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated with attach set to false, even when attaching is requested. The
    // parent is still passed so the root gets layout params that fit it. The root is then added by
    // hand, so bind receives the layout's own root rather than the parent that an attaching
    // inflate would return. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.reader_second_display_pin_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReaderSecondDisplayPinFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block to the error path, so only a full set of
    // views reaches the return inside it. Lookups run in a fixed order. If both the hint and the
    // title are missing, id still holds the hint's id at the break, and the hint is the one
    // reported.
    missingId: {
      id = R.id.second_display_pin_card;
      // findChildViewById searches the views beneath rootView, not rootView itself. It returns
      // null instead of throwing when the id is absent, and each null check below relies on that.
      CardView secondDisplayPinCard = ViewBindings.findChildViewById(rootView, id);
      if (secondDisplayPinCard == null) {
        break missingId;
      }

      id = R.id.second_display_pin_hint;
      TextView secondDisplayPinHint = ViewBindings.findChildViewById(rootView, id);
      if (secondDisplayPinHint == null) {
        break missingId;
      }

      id = R.id.second_display_pin_icon;
      ImageView secondDisplayPinIcon = ViewBindings.findChildViewById(rootView, id);
      if (secondDisplayPinIcon == null) {
        break missingId;
      }

      id = R.id.second_display_pin_title;
      TextView secondDisplayPinTitle = ViewBindings.findChildViewById(rootView, id);
      if (secondDisplayPinTitle == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ReaderSecondDisplayPinFragmentBinding((FrameLayout) rootView, secondDisplayPinCard,
          secondDisplayPinHint, secondDisplayPinIcon, secondDisplayPinTitle);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
