/*
 * Binds the alternative website web browser fragment layout, whose only required child is a
 * WebView, to a typed field next to the ConstraintLayout root. With a single lookup, bind checks
 * it directly and throws with the view's resource name, without a labeled block.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class FragmentWebBrowserAlternativeWebsiteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The binding holds this reference only and applies no WebView settings or client to it.
   */
  @NonNull
  public final WebView webViewBrowser;

  private FragmentWebBrowserAlternativeWebsiteBinding(@NonNull ConstraintLayout rootView,
      @NonNull WebView webViewBrowser) {
    this.rootView = rootView;
    this.webViewBrowser = webViewBrowser;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebBrowserAlternativeWebsiteBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebBrowserAlternativeWebsiteBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout root rather than the parent, while a non-null parent
    // still shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_web_browser_alternative_website, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebBrowserAlternativeWebsiteBinding bind(@NonNull View rootView) {
    int id = R.id.web_view_browser;
    WebView webViewBrowser = ViewBindings.findChildViewById(rootView, id);
    // A missing view produces "Missing required view with ID: <package>:id/web_view_browser".
    if (webViewBrowser == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
    return new FragmentWebBrowserAlternativeWebsiteBinding((ConstraintLayout) rootView,
        webViewBrowser);
  }
}
