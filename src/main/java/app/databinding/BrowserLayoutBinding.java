package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

/**
 * The browser fragment's layout (fragment_web_browser_main) in the shape of PlayerLayoutBinding:
 * footerView = web view, payload = address bar, imageView = extract button, overlay = home page,
 * contentView = favourites, progressView = MREC slot, label = "how to" button, divider = the
 * extract button's container. The typed fields hide the widened ones of the base class; rootLayout,
 * webView, homeContainer, toolbar and toolbarBinding are the other names callers use.
 */
public final class BrowserLayoutBinding extends PlayerLayoutBinding {
    public final WebView footerView;
    public final BrowserToolbarBinding payload;
    public final RecyclerView contentView;
    public final ViewGroup progressView;
    public final ConstraintLayout rootLayout;
    public final WebView webView;
    public final View homeContainer;
    public final BrowserToolbarBinding toolbar;
    public final BrowserToolbarBinding toolbarBinding;

    private BrowserLayoutBinding(ConstraintLayout root, AppCompatButton howTo, View extractContainer, View home,
                                 AppCompatImageView extract, BrowserToolbarBinding bar, ViewGroup mrec,
                                 RecyclerView favorites, WebView webView) {
        super(root, howTo, extractContainer, home, extract, bar, mrec, favorites, webView, 4);
        this.footerView = webView;
        this.payload = bar;
        this.contentView = favorites;
        this.progressView = mrec;
        this.rootLayout = root;
        this.webView = webView;
        this.homeContainer = home;
        this.toolbar = bar;
        this.toolbarBinding = bar;
    }

    public static BrowserLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.fragment_web_browser_main, parent, false);
        if (attachToParent) parent.addView(view);
        return new BrowserLayoutBinding((ConstraintLayout) view, view.findViewById(R.id.buttonHowTo),
                view.findViewById(R.id.containerExtract), view.findViewById(R.id.containerHome),
                view.findViewById(R.id.imageViewExtract),
                BrowserToolbarBinding.bind(view.findViewById(R.id.includeToolbar)),
                view.findViewById(R.id.mrecContainer), view.findViewById(R.id.recyclerViewFavorites),
                view.findViewById(R.id.webView));
    }
}
