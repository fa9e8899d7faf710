package app.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

/**
 * The browser's address bar (layout_browser_toolbar), in the type-4 shape of PlayerLayoutBinding:
 * label = address field, payload = home, contentView = menu, divider = back, overlay = forward,
 * imageView = reload/stop/clear, progressView = progress bar. The typed fields below hide the
 * widened ones of the base class; content, uRL and urlInput are the other names callers use.
 */
public final class BrowserToolbarBinding extends PlayerLayoutBinding {
    public final AppCompatImageView payload;
    public final ProgressBar progressView;
    public final View content;
    public final AppCompatEditText uRL;
    public final AppCompatEditText urlInput;

    private BrowserToolbarBinding(ConstraintLayout root, AppCompatEditText url, AppCompatImageView action,
                                  AppCompatImageView back, AppCompatImageView forward, AppCompatImageView home,
                                  AppCompatImageView menu, ProgressBar progress, RelativeLayout bar) {
        super(root, url, action, back, forward, home, menu, progress, bar);
        this.payload = home;
        this.progressView = progress;
        this.content = menu;
        this.uRL = url;
        this.urlInput = url;
    }

    public static BrowserToolbarBinding bind(View view) {
        return new BrowserToolbarBinding((ConstraintLayout) view,
                view.findViewById(R.id.editTextUrl), view.findViewById(R.id.imageViewAction),
                view.findViewById(R.id.imageViewBack), view.findViewById(R.id.imageViewForward),
                view.findViewById(R.id.imageViewHome), view.findViewById(R.id.imageViewMenu),
                view.findViewById(R.id.progressBar), view.findViewById(R.id.relativeLayoutToolbar));
    }
}
