/*
 * Binds the custom app intro fragment layout to typed fields: a ConstraintLayout holding a video
 * view inside a container, an image, and a tutorial title and description. Both inflate overloads
 * load the layout and pass its root to bind. bind checks each required child in order and throws
 * on the first missing one. The fragment container field is the root itself rather than a
 * looked-up child, so getRoot and customAppIntroFragmentContainer return the same
 * ConstraintLayout.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class FragmentCustomAppIntroBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout containerVideoView;

  /**
   * Same object as rootView; bind fills it from the root instead of by id lookup.
   */
  @NonNull
  public final ConstraintLayout customAppIntroFragmentContainer;

  @NonNull
  public final AppCompatImageView imageViewContent;

  @NonNull
  public final AppCompatTextView textViewTutorialDescription;

  @NonNull
  public final AppCompatTextView textViewTutorialTitle;

  @NonNull
  public final VideoView videoView;

  /**
   * Private so that only bind constructs it, after every child lookup has succeeded.
   */
  private FragmentCustomAppIntroBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout containerVideoView,
      @NonNull ConstraintLayout customAppIntroFragmentContainer,
      @NonNull AppCompatImageView imageViewContent,
      @NonNull AppCompatTextView textViewTutorialDescription,
      @NonNull AppCompatTextView textViewTutorialTitle, @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.containerVideoView = containerVideoView;
    this.customAppIntroFragmentContainer = customAppIntroFragmentContainer;
    this.imageViewContent = imageViewContent;
    this.textViewTutorialDescription = textViewTutorialDescription;
    this.textViewTutorialTitle = textViewTutorialTitle;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes get no parent to resolve against and
   * the view is left unattached.
   */
  @NonNull
  public static FragmentCustomAppIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCustomAppIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout root instead of the parent, while a supplied parent
    // still shapes the layout params.
    View root = inflater.inflate(R.layout.fragment_custom_app_intro, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomAppIntroBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // A failed lookup breaks out with id holding the absent view's id, which falls through to the
    // throw below.
    missingId: {
      id = R.id.container_video_view;
      RelativeLayout containerVideoView = ViewBindings.findChildViewById(rootView, id);
      if (containerVideoView == null) {
        break missingId;
      }

      // The root layout itself is the fragment container.
      ConstraintLayout customAppIntroFragmentContainer = (ConstraintLayout) rootView;

      id = R.id.image_view_content;
      AppCompatImageView imageViewContent = ViewBindings.findChildViewById(rootView, id);
      if (imageViewContent == null) {
        break missingId;
      }

      id = R.id.text_view_tutorial_description;
      AppCompatTextView textViewTutorialDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewTutorialDescription == null) {
        break missingId;
      }

      id = R.id.text_view_tutorial_title;
      AppCompatTextView textViewTutorialTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTutorialTitle == null) {
        break missingId;
      }

      id = R.id.video_view;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout twice in this method; both casts throw
      // ClassCastException if the root is some other type.
      return new FragmentCustomAppIntroBinding((ConstraintLayout) rootView, containerVideoView,
          customAppIntroFragmentContainer, imageViewContent, textViewTutorialDescription,
          textViewTutorialTitle, videoView);
    }
    // Reports only the first missing view in lookup order, for example "Missing required view with
    // ID: <package>:id/video_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
