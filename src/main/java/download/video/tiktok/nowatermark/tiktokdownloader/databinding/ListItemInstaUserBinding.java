/*
 * Plain holder for one list row: a root ConstraintLayout with a Barrier, a photo and two text
 * views. The constructor stores each reference exactly as passed, without looking anything up, and
 * getRoot returns the root for the ViewBinding contract.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.imageview.ShapeableImageView;

/** Views of list_item_insta_user; InstaUserAdapter looks them up and builds this holder. */
public final class ListItemInstaUserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Kept alongside the other views so the layout barrier can be reached, though nothing in this
   * class reads it.
   */
  @NonNull
  public final Barrier imageBarrier;

  @NonNull
  public final ShapeableImageView imageViewPhoto;

  @NonNull
  public final AppCompatTextView textViewDescription;

  @NonNull
  public final AppCompatTextView textViewTitle;

  public ListItemInstaUserBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier imageBarrier,
      @NonNull ShapeableImageView imageViewPhoto, @NonNull AppCompatTextView textViewDescription,
      @NonNull AppCompatTextView textViewTitle) {
    this.rootView = rootView;
    this.imageBarrier = imageBarrier;
    this.imageViewPhoto = imageViewPhoto;
    this.textViewDescription = textViewDescription;
    this.textViewTitle = textViewTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
