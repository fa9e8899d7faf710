/*
 * Binds the browser activity layout to typed fields: a ConstraintLayout root with an app bar, a
 * toolbar and a frame layout. Both inflate overloads end in bind, which looks up each required
 * child by resource ID and constructs the binding only when all three are found, so every public
 * field is non-null after construction.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class ActivityWebBrowserAlternativeWebsiteForDownloadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final Toolbar toolbar;

  private ActivityWebBrowserAlternativeWebsiteForDownloadBinding(
      @NonNull ConstraintLayout rootView, @NonNull AppBarLayout appBarLayout,
      @NonNull FrameLayout frameLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.frameLayout = frameLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebBrowserAlternativeWebsiteForDownloadBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With a null parent the inflater cannot turn the root's layout attributes into LayoutParams;
    // use the three-argument overload when they matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebBrowserAlternativeWebsiteForDownloadBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the real parent with attachToRoot false still yields matching LayoutParams, while
    // attachment happens only through the explicit addView; attachToParent true with a null parent
    // throws there.
    View root = inflater.inflate(R.layout.activity_web_browser_alternative_website_for_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebBrowserAlternativeWebsiteForDownloadBinding bind(@NonNull View rootView) {
    int id;
    // Each ID is stored in id before its lookup, so a break leaves id naming the first missing
    // view, checked in the order app bar, frame layout, toolbar.
    missingId: {
      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityWebBrowserAlternativeWebsiteForDownloadBinding((ConstraintLayout) rootView,
          appBarLayout, frameLayout, toolbar);
    }
    // getResourceName turns the numeric ID into its readable package:type/entry form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
