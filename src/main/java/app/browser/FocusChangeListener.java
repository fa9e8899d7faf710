/*
 * Sets the download icon state from focus: "focused" while focused, otherwise "loading" or
 * "finished" depending on web view progress.
 */
package app.browser;

import android.view.View;
import android.webkit.WebView;

public final class FocusChangeListener implements View.OnFocusChangeListener {

    public final WebBrowserFragment owner;

    public FocusChangeListener(WebBrowserFragment f) {
        owner = f;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            owner.updateDownloadIcon("focused");
        } else {
            WebView webView = owner.binding.footerView;
            int progress = webView.getProgress();
            // Any progress below 100, e.g. 60, counts as loading.
            owner.updateDownloadIcon(progress < 100 ? "loading" : "finished");
        }

    }
}
