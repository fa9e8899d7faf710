/*
 * Turns the list_item_downloading layout into an object with typed references to its views,
 * including a ProgressBar alongside the image and text views. inflate builds the tree from
 * R.layout.list_item_downloading and passes its root to bind. bind finds eleven child views by ID,
 * one after another, and gives them with the root to the private constructor. No state exists
 * beyond the public final view fields and the root returned by getRoot. bind also accepts a root
 * inflated elsewhere, as long as it is a ConstraintLayout holding every ID.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class ListItemDownloadingBinding implements ViewBinding {
  /**
   * Private root of the row; the ViewBinding interface exposes it through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView cardViewItemImage;

  @NonNull
  public final AppCompatImageView imageViewCancelDownload;

  @NonNull
  public final AppCompatImageView imageViewItemImage;

  @NonNull
  public final AppCompatImageView imageViewPauseDownload;

  @NonNull
  public final AppCompatImageView imageViewPopupMenu;

  @NonNull
  public final AppCompatImageView imageViewResumeDownload;

  @NonNull
  public final ProgressBar progressBarDownload;

  @NonNull
  public final AppCompatTextView textViewDownloadStatus;

  @NonNull
  public final AppCompatTextView textViewDownloadedSize;

  @NonNull
  public final AppCompatTextView textViewDuration;

  @NonNull
  public final AppCompatTextView textViewTitle;

  /**
   * Reached only from bind once every lookup has returned a view, so none of the fields is null.
   */
  private ListItemDownloadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView cardViewItemImage,
      @NonNull AppCompatImageView imageViewCancelDownload,
      @NonNull AppCompatImageView imageViewItemImage,
      @NonNull AppCompatImageView imageViewPauseDownload,
      @NonNull AppCompatImageView imageViewPopupMenu,
      @NonNull AppCompatImageView imageViewResumeDownload,
      @NonNull ProgressBar progressBarDownload, @NonNull AppCompatTextView textViewDownloadStatus,
      @NonNull AppCompatTextView textViewDownloadedSize, @NonNull AppCompatTextView textViewDuration,
      @NonNull AppCompatTextView textViewTitle) {
    this.rootView = rootView;
    this.cardViewItemImage = cardViewItemImage;
    this.imageViewCancelDownload = imageViewCancelDownload;
    this.imageViewItemImage = imageViewItemImage;
    this.imageViewPauseDownload = imageViewPauseDownload;
    this.imageViewPopupMenu = imageViewPopupMenu;
    this.imageViewResumeDownload = imageViewResumeDownload;
    this.progressBarDownload = progressBarDownload;
    this.textViewDownloadStatus = textViewDownloadStatus;
    this.textViewDownloadedSize = textViewDownloadedSize;
    this.textViewDuration = textViewDuration;
    this.textViewTitle = textViewTitle;
  }

  /**
   * Returns the same ConstraintLayout instance on every call, the one that was passed to bind.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and no attachment, so the root carries no layout params from a
   * container.
   */
  @NonNull
  public static ListItemDownloadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemDownloadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout params; attachToRoot
    // stays false, leaving the adding of the view to the check below.
    View root = inflater.inflate(R.layout.list_item_downloading, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a binding only when all eleven views exist under rootView; otherwise it throws, so
   * callers never receive a partly filled binding.
   */
  @NonNull
  public static ListItemDownloadingBinding bind(@NonNull View rootView) {
    // Stops at the first missing view so that its ID can be reported.
    int id;
    // Each failed lookup breaks out of this block with id still naming the view that was missing,
    // which is what the code after the block reports.
    missingId: {
      // Lookup order decides which ID is reported: if both cardViewItemImage and textViewTitle
      // were missing, only cardViewItemImage would appear in the message.
      id = R.id.cardViewItemImage;
      MaterialCardView cardViewItemImage = ViewBindings.findChildViewById(rootView, id);
      if (cardViewItemImage == null) {
        break missingId;
      }

      id = R.id.imageViewCancelDownload;
      AppCompatImageView imageViewCancelDownload = ViewBindings.findChildViewById(rootView, id);
      if (imageViewCancelDownload == null) {
        break missingId;
      }

      id = R.id.imageViewItemImage;
      AppCompatImageView imageViewItemImage = ViewBindings.findChildViewById(rootView, id);
      if (imageViewItemImage == null) {
        break missingId;
      }

      id = R.id.imageViewPauseDownload;
      AppCompatImageView imageViewPauseDownload = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPauseDownload == null) {
        break missingId;
      }

      id = R.id.imageViewPopupMenu;
      AppCompatImageView imageViewPopupMenu = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPopupMenu == null) {
        break missingId;
      }

      id = R.id.imageViewResumeDownload;
      AppCompatImageView imageViewResumeDownload = ViewBindings.findChildViewById(rootView, id);
      if (imageViewResumeDownload == null) {
        break missingId;
      }

      id = R.id.progressBarDownload;
      ProgressBar progressBarDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressBarDownload == null) {
        break missingId;
      }

      id = R.id.textViewDownloadStatus;
      AppCompatTextView textViewDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (textViewDownloadStatus == null) {
        break missingId;
      }

      id = R.id.textViewDownloadedSize;
      AppCompatTextView textViewDownloadedSize = ViewBindings.findChildViewById(rootView, id);
      if (textViewDownloadedSize == null) {
        break missingId;
      }

      id = R.id.textViewDuration;
      AppCompatTextView textViewDuration = ViewBindings.findChildViewById(rootView, id);
      if (textViewDuration == null) {
        break missingId;
      }

      id = R.id.textViewTitle;
      AppCompatTextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout makes this cast throw ClassCastException after all
      // lookups have passed.
      return new ListItemDownloadingBinding((ConstraintLayout) rootView, cardViewItemImage,
          imageViewCancelDownload, imageViewItemImage, imageViewPauseDownload, imageViewPopupMenu,
          imageViewResumeDownload, progressBarDownload, textViewDownloadStatus,
          textViewDownloadedSize, textViewDuration, textViewTitle);
    }
    // getResourceName turns the int ID into a readable name, for example
    // "...:id/progressBarDownload" when the progress bar is absent, and the thrown message carries
    // that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
