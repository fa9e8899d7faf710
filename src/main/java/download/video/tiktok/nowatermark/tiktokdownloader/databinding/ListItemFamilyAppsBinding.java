/*
 * Binds the list_item_family_apps layout to typed fields. inflate creates the view tree and hands
 * its root to bind, which finds five child views by ID, including a Barrier, and passes them with
 * the ConstraintLayout root to the private constructor. The resulting object only holds these
 * references and returns the root through getRoot.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class ListItemFamilyAppsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView buttonInstall;

  /**
   * A Barrier is a ConstraintLayout helper rather than a visible widget, yet bind requires it to
   * be present just like the text and image views.
   */
  @NonNull
  public final Barrier imageBarrier;

  @NonNull
  public final AppCompatImageView imageViewIcon;

  @NonNull
  public final AppCompatTextView textViewDescription;

  @NonNull
  public final AppCompatTextView textViewName;

  private ListItemFamilyAppsBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView buttonInstall, @NonNull Barrier imageBarrier,
      @NonNull AppCompatImageView imageViewIcon, @NonNull AppCompatTextView textViewDescription,
      @NonNull AppCompatTextView textViewName) {
    this.rootView = rootView;
    this.buttonInstall = buttonInstall;
    this.imageBarrier = imageBarrier;
    this.imageViewIcon = imageViewIcon;
    this.textViewDescription = textViewDescription;
    this.textViewName = textViewName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemFamilyAppsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, so no layout params come from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemFamilyAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params but never attaches here; attaching, which requires
    // a non-null parent, happens only when attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_family_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws instead of returning when any of the five views is missing, so a returned binding
   * always has every field set.
   */
  @NonNull
  public static ListItemFamilyAppsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view so that its ID can be reported.
    int id;
    // A failed lookup leaves id set to that view and breaks to the error path; for instance, a
    // missing imageBarrier produces a message ending in "id/imageBarrier".
    missingId: {
      id = R.id.buttonInstall;
      AppCompatTextView buttonInstall = ViewBindings.findChildViewById(rootView, id);
      if (buttonInstall == null) {
        break missingId;
      }

      id = R.id.imageBarrier;
      Barrier imageBarrier = ViewBindings.findChildViewById(rootView, id);
      if (imageBarrier == null) {
        break missingId;
      }

      id = R.id.imageViewIcon;
      AppCompatImageView imageViewIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageViewIcon == null) {
        break missingId;
      }

      id = R.id.textViewDescription;
      AppCompatTextView textViewDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDescription == null) {
        break missingId;
      }

      id = R.id.textViewName;
      AppCompatTextView textViewName = ViewBindings.findChildViewById(rootView, id);
      if (textViewName == null) {
        break missingId;
      }

      // Assumes the layout root is a ConstraintLayout; any other root type makes this cast fail.
      return new ListItemFamilyAppsBinding((ConstraintLayout) rootView, buttonInstall, imageBarrier,
          imageViewIcon, textViewDescription, textViewName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
