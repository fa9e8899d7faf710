/*
 * Plain holder for one list row. The constructor stores the root and the two child views exactly
 * as given, with no lookup or checks, and getRoot returns that root as the ViewBinding contract
 * requires.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.imageview.ShapeableImageView;

/** Views of list_item_insta_story_horizontal; StoryAdapter looks them up and builds this holder. */
public final class ListItemInstaStoryHorizontalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView imageViewIcon;

  @NonNull
  public final AppCompatTextView textViewLabel;

  public ListItemInstaStoryHorizontalBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView imageViewIcon, @NonNull AppCompatTextView textViewLabel) {
    this.rootView = rootView;
    this.imageViewIcon = imageViewIcon;
    this.textViewLabel = textViewLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
