/*
 * View binding for the activity_media3_player layout: a LinearLayout root holding a container
 * frame, a media3 PlayerView, a title TextView, a toolbar and a plain VideoView. inflate builds
 * the layout and passes its root to bind. bind finds all five children by ID, and if any is absent
 * it throws a NullPointerException naming it. Every field is final and set only in the private
 * constructor, so a binding always holds all five views.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class ActivityMedia3PlayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout containerVideoView;

  @NonNull
  public final PlayerView media3PlayerView;

  @NonNull
  public final TextView textViewVideoTitle;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final VideoView videoViewPlayer;

  private ActivityMedia3PlayerBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout containerVideoView, @NonNull PlayerView media3PlayerView,
      @NonNull TextView textViewVideoTitle, @NonNull Toolbar toolbar,
      @NonNull VideoView videoViewPlayer) {
    this.rootView = rootView;
    this.containerVideoView = containerVideoView;
    this.media3PlayerView = media3PlayerView;
    this.textViewVideoTitle = textViewVideoTitle;
    this.toolbar = toolbar;
    this.videoViewPlayer = videoViewPlayer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMedia3PlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no container layout params and is not added anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMedia3PlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached while inflating. When attachToParent is true it is added just
    // below, and parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_media3_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMedia3PlayerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order container, player view, title, toolbar, video view, and the first
    // one that finds nothing breaks out with its ID still in id. For example, a layout missing
    // both the toolbar and the video view reports the toolbar.
    missingId: {
      id = R.id.containerVideoView;
      FrameLayout containerVideoView = ViewBindings.findChildViewById(rootView, id);
      if (containerVideoView == null) {
        break missingId;
      }
      id = R.id.media3PlayerView;
      PlayerView media3PlayerView = ViewBindings.findChildViewById(rootView, id);
      if (media3PlayerView == null) {
        break missingId;
      }
      id = R.id.textViewVideoTitle;
      TextView textViewVideoTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewVideoTitle == null) {
        break missingId;
      }
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      id = R.id.videoViewPlayer;
      VideoView videoViewPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoViewPlayer == null) {
        break missingId;
      }
      // Casting the root to LinearLayout means the layout's top element must be one, or this
      // throws ClassCastException.
      return new ActivityMedia3PlayerBinding((LinearLayout) rootView, containerVideoView,
          media3PlayerView, textViewVideoTitle, toolbar, videoViewPlayer);
    }
    // The int ID becomes its full resource name so the exception says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
