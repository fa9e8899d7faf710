/*
 * Holds the five views of one bookmark or history row as fields, so an adapter fills a row without
 * looking its views up again. type marks which row layout they came from.
 */
package app.databinding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A bookmark or history row (list_item_web_browser_bookmark / _history): iconView = favicon,
 * badgeView = the row's menu icon, titleView = title, subtitleView = address.
 */
public final class ListItemWebBrowserBinding {
    public final int type;
    public final ConstraintLayout rootLayout;
    public final AppCompatImageView iconView;
    /**
     * ClickListener kind 8 anchors BookmarkAdapter's row popup menu on this icon.
     */
    public final AppCompatImageView badgeView;
    public final AppCompatTextView titleView;
    public final AppCompatTextView subtitleView;

    /**
     * Stores the views the caller already found, exactly as given; a null argument stays null in
     * its field.
     */
    public ListItemWebBrowserBinding(ConstraintLayout rootLayout, AppCompatImageView iconView, AppCompatImageView badgeView,
                                     AppCompatTextView titleView, AppCompatTextView subtitleView, int type) {
        this.type = type;
        this.rootLayout = rootLayout;
        this.iconView = iconView;
        this.badgeView = badgeView;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }
}
