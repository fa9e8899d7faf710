/*
 * Binds the activity_login_twitter layout: a ConstraintLayout root, an AppBarLayout, a
 * ProgressBar, a TextView, a Toolbar and a WebView, plus a swipeRefresh field that is the root
 * itself. Inflating hands the new root to bind. bind looks up five child ids in order and throws
 * on the first missing one, naming it.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class ActivityLoginTwitterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Holds the same object as rootView, so swipeRefresh and getRoot always return one view.
   */
  @NonNull
  public final ConstraintLayout swipeRefresh;

  @NonNull
  public final TextView textViewUrl;

  @NonNull
  public final Toolbar toolbar;

  /**
   * An android.webkit.WebView found like the other children; the binding only holds the reference
   * and configures nothing.
   */
  @NonNull
  public final WebView webview;

  private ActivityLoginTwitterBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull ProgressBar progressBar,
      @NonNull ConstraintLayout swipeRefresh, @NonNull TextView textViewUrl,
      @NonNull Toolbar toolbar, @NonNull WebView webview) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.textViewUrl = textViewUrl;
    this.toolbar = toolbar;
    this.webview = webview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginTwitterBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate with a null parent and no attach, giving a detached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginTwitterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false, then attaches by hand; true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.activity_login_twitter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginTwitterBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view so it can be reported.
    int id;
    // If appBarLayout and progressBar are found but textViewUrl is not, id is R.id.textViewUrl at
    // the break, even though the swipeRefresh step in between set no id.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root layout itself carries the swipeRefresh id.
      ConstraintLayout swipeRefresh = (ConstraintLayout) rootView;

      // findChildViewById only searches descendants and would never return the root, which is why
      // swipeRefresh is not found the same way.
      id = R.id.textViewUrl;
      TextView textViewUrl = ViewBindings.findChildViewById(rootView, id);
      if (textViewUrl == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // rootView is passed both as the root and as swipeRefresh, after the same cast.
      return new ActivityLoginTwitterBinding((ConstraintLayout) rootView, appBarLayout, progressBar,
          swipeRefresh, textViewUrl, toolbar, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
