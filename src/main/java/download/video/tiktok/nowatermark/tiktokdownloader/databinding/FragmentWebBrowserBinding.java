/*
 * Binds the web browser fragment layout, a ConstraintLayout holding a WebView and an image view
 * with the id image_view_extract_download_urls, to typed fields. inflate loads the layout and
 * passes its root to bind. bind looks up the image first and then the WebView, throwing with the
 * resource name of whichever is missing first.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class FragmentWebBrowserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView imageViewExtractDownloadUrls;

  /**
   * Shares the id web_view_browser with the alternative website layout; each binding searches only
   * under its own root.
   */
  @NonNull
  public final WebView webViewBrowser;

  /**
   * Private so that instances come only from bind, once both lookups have succeeded.
   */
  private FragmentWebBrowserBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView imageViewExtractDownloadUrls, @NonNull WebView webViewBrowser) {
    this.rootView = rootView;
    this.imageViewExtractDownloadUrls = imageViewExtractDownloadUrls;
    this.webViewBrowser = webViewBrowser;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes LayoutInflater return the layout root itself, which bind expects,
    // rather than the parent.
    View root = inflater.inflate(R.layout.fragment_web_browser, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebBrowserBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // A failed lookup breaks out with id on the absent view. If both views are missing, the
    // image's id is the one reported, since it is checked first.
    missingId: {
      id = R.id.image_view_extract_download_urls;
      AppCompatImageView imageViewExtractDownloadUrls =
          ViewBindings.findChildViewById(rootView, id);
      if (imageViewExtractDownloadUrls == null) {
        break missingId;
      }

      id = R.id.web_view_browser;
      WebView webViewBrowser = ViewBindings.findChildViewById(rootView, id);
      if (webViewBrowser == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout's root is not a ConstraintLayout.
      return new FragmentWebBrowserBinding((ConstraintLayout) rootView,
          imageViewExtractDownloadUrls, webViewBrowser);
    }
    // Yields messages such as "Missing required view with ID:
    // <package>:id/image_view_extract_download_urls".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
