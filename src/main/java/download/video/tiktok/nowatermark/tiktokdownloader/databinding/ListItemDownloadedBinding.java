/*
 * Turns the list_item_downloaded layout into an object with typed references to its views. Either
 * inflate overload builds the view tree and passes its root to bind. bind looks up eleven views by
 * ID in a fixed order and hands them, with the root, to the private constructor. The object keeps
 * no other state: the views sit in public final fields and getRoot returns the root. bind can also
 * be used alone on a root inflated elsewhere, provided the root is a ConstraintLayout and every ID
 * is found under it.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class ListItemDownloadedBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot, which the
   * ViewBinding interface requires.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView cardViewItemImage;

  @NonNull
  public final AppCompatImageView imageViewDelete;

  @NonNull
  public final AppCompatImageView imageViewFileType;

  @NonNull
  public final AppCompatImageView imageViewItemImage;

  @NonNull
  public final AppCompatImageView imageViewPlay;

  @NonNull
  public final AppCompatImageView imageViewPlayIconOverImage;

  @NonNull
  public final AppCompatImageView imageViewPopupMenu;

  @NonNull
  public final AppCompatImageView imageViewShowInfo;

  @NonNull
  public final AppCompatTextView textViewDuration;

  @NonNull
  public final AppCompatTextView textViewFileSize;

  @NonNull
  public final AppCompatTextView textViewTitle;

  /**
   * Only bind calls this, after checking that every view is non-null, so each field holds a view
   * that was found.
   */
  private ListItemDownloadedBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView cardViewItemImage, @NonNull AppCompatImageView imageViewDelete,
      @NonNull AppCompatImageView imageViewFileType,
      @NonNull AppCompatImageView imageViewItemImage, @NonNull AppCompatImageView imageViewPlay,
      @NonNull AppCompatImageView imageViewPlayIconOverImage,
      @NonNull AppCompatImageView imageViewPopupMenu,
      @NonNull AppCompatImageView imageViewShowInfo, @NonNull AppCompatTextView textViewDuration,
      @NonNull AppCompatTextView textViewFileSize, @NonNull AppCompatTextView textViewTitle) {
    this.rootView = rootView;
    this.cardViewItemImage = cardViewItemImage;
    this.imageViewDelete = imageViewDelete;
    this.imageViewFileType = imageViewFileType;
    this.imageViewItemImage = imageViewItemImage;
    this.imageViewPlay = imageViewPlay;
    this.imageViewPlayIconOverImage = imageViewPlayIconOverImage;
    this.imageViewPopupMenu = imageViewPopupMenu;
    this.imageViewShowInfo = imageViewShowInfo;
    this.textViewDuration = textViewDuration;
    this.textViewFileSize = textViewFileSize;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root is inflated without a container's layout params
   * and is not attached anywhere.
   */
  @NonNull
  public static ListItemDownloadedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemDownloadedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build layout params that match it, while false keeps
    // the inflater from attaching the view itself; attaching is decided on the next line.
    View root = inflater.inflate(R.layout.list_item_downloaded, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Collects the views in declaration order; a missing one ends the search early and the method
   * throws instead of returning.
   */
  @NonNull
  public static ListItemDownloadedBinding bind(@NonNull View rootView) {
    // Stops at the first missing view so that its ID can be reported.
    int id;
    // The labeled block lets any failed lookup skip straight to the error path with id still set
    // to the view that was not found; reaching the return inside means all lookups succeeded.
    missingId: {
      id = R.id.cardViewItemImage;
      MaterialCardView cardViewItemImage = ViewBindings.findChildViewById(rootView, id);
      if (cardViewItemImage == null) {
        break missingId;
      }

      id = R.id.imageViewDelete;
      AppCompatImageView imageViewDelete = ViewBindings.findChildViewById(rootView, id);
      if (imageViewDelete == null) {
        break missingId;
      }

      id = R.id.imageViewFileType;
      AppCompatImageView imageViewFileType = ViewBindings.findChildViewById(rootView, id);
      if (imageViewFileType == null) {
        break missingId;
      }

      id = R.id.imageViewItemImage;
      AppCompatImageView imageViewItemImage = ViewBindings.findChildViewById(rootView, id);
      if (imageViewItemImage == null) {
        break missingId;
      }

      id = R.id.imageViewPlay;
      AppCompatImageView imageViewPlay = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPlay == null) {
        break missingId;
      }

      id = R.id.imageViewPlayIconOverImage;
      AppCompatImageView imageViewPlayIconOverImage = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPlayIconOverImage == null) {
        break missingId;
      }

      id = R.id.imageViewPopupMenu;
      AppCompatImageView imageViewPopupMenu = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPopupMenu == null) {
        break missingId;
      }

      id = R.id.imageViewShowInfo;
      AppCompatImageView imageViewShowInfo = ViewBindings.findChildViewById(rootView, id);
      if (imageViewShowInfo == null) {
        break missingId;
      }

      id = R.id.textViewDuration;
      AppCompatTextView textViewDuration = ViewBindings.findChildViewById(rootView, id);
      if (textViewDuration == null) {
        break missingId;
      }

      id = R.id.textViewFileSize;
      AppCompatTextView textViewFileSize = ViewBindings.findChildViewById(rootView, id);
      if (textViewFileSize == null) {
        break missingId;
      }

      id = R.id.textViewTitle;
      AppCompatTextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; a root of another type would
      // throw ClassCastException here even if all views were found.
      return new ListItemDownloadedBinding((ConstraintLayout) rootView, cardViewItemImage,
          imageViewDelete, imageViewFileType, imageViewItemImage, imageViewPlay,
          imageViewPlayIconOverImage, imageViewPopupMenu, imageViewShowInfo, textViewDuration,
          textViewFileSize, textViewTitle);
    }
    // Turns the numeric ID into its resource name for the message; for example, a missing
    // imageViewDelete yields "Missing required view with ID: ...:id/imageViewDelete".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
