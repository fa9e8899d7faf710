/*
 * Groups the views of a card-style row so code can reach them by field instead of by lookup. Three
 * constructors fill the same fields from three different layouts and record which one in type: 0,
 * 1 or 2. The slots barrierOptionTitle and arrowView2 hold a different view class in each, so they
 * are typed as View. bind looks each view up under the root and goes through the type-1
 * constructor, and the getters return fields as they are.
 */
package app.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

public final class CardLayoutBinding {
    // Tells which of the layouts sharing this binding class was bound.
    public final int type;

    public final ConstraintLayout rootView;

    public final MaterialCardView cardView;

    public final AppCompatImageView thumbnailView;

    public final AppCompatImageView badgeView;

    public final AppCompatImageView arrowView;

    public final AppCompatImageView logoView;

    public final AppCompatImageView shareView;

    /**
     * An AppCompatImageView for type 1, a ProgressBar for type 2 and a Barrier for type 0; check
     * type before casting it back.
     */
    public final View barrierOptionTitle;

    public final AppCompatTextView headerText;

    public final AppCompatTextView titleView;

    public final AppCompatTextView subtitleView;

    /**
     * An AppCompatImageView for type 1, an AppCompatTextView for type 2 and a LinearLayoutCompat
     * for type 0.
     */
    public final View arrowView2;

    /**
     * Chosen by overload resolution when arguments 3 to 9 are all statically AppCompatImageView;
     * type is fixed at 1 rather than passed in.
     */
    public CardLayoutBinding(
            ConstraintLayout rootView,
            MaterialCardView cardView,
            AppCompatImageView thumbnailView,
            AppCompatImageView badgeView,
            AppCompatImageView arrowView,
            AppCompatImageView logoView,
            AppCompatImageView shareView,
            AppCompatImageView barrierOptionTitle,
            AppCompatImageView arrowView2,
            AppCompatTextView headerText,
            AppCompatTextView titleView,
            AppCompatTextView subtitleView
    ) {
        this.type = 1;
        this.rootView = rootView;
        this.cardView = cardView;
        this.thumbnailView = thumbnailView;
        this.badgeView = badgeView;
        this.arrowView = arrowView;
        this.logoView = logoView;
        this.shareView = shareView;
        this.barrierOptionTitle = barrierOptionTitle;
        this.arrowView2 = arrowView2;
        this.headerText = headerText;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    /**
     * Each case returns rootView, so the result is the same for types 0, 1, 2 and any other value.
     */
    public final ConstraintLayout getRoot() {
        switch (type) {
            case 0:
                return rootView;
            case 1:
                return rootView;
            default:
                return rootView;
        }
    }

    /**
     * Chosen when argument 8 is a ProgressBar and the last is a text view; argument 9 is
     * headerText here, not arrowView2, so the text views sit one place earlier than in the type-1
     * constructor.
     */
    public CardLayoutBinding(
            ConstraintLayout rootView,
            MaterialCardView cardView,
            AppCompatImageView thumbnailView,
            AppCompatImageView badgeView,
            AppCompatImageView arrowView,
            AppCompatImageView logoView,
            AppCompatImageView shareView,
            ProgressBar barrierOptionTitle,
            AppCompatTextView headerText,
            AppCompatTextView titleView,
            AppCompatTextView subtitleView,
            AppCompatTextView arrowView2
    ) {
        this.type = 2;
        this.rootView = rootView;
        this.cardView = cardView;
        this.thumbnailView = thumbnailView;
        this.badgeView = badgeView;
        this.arrowView = arrowView;
        this.logoView = logoView;
        this.shareView = shareView;
        this.barrierOptionTitle = barrierOptionTitle;
        this.headerText = headerText;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.arrowView2 = arrowView2;
    }

    /**
     * Argument 3 is the Barrier here, ahead of the image views, and argument 9 is a
     * LinearLayoutCompat; a call must follow this order or it binds to another overload or fails
     * to compile.
     */
    public CardLayoutBinding(
            ConstraintLayout rootView,
            MaterialCardView cardView,
            Barrier barrierOptionTitle,
            AppCompatImageView thumbnailView,
            AppCompatImageView badgeView,
            AppCompatImageView arrowView,
            AppCompatImageView logoView,
            AppCompatImageView shareView,
            LinearLayoutCompat arrowView2,
            AppCompatTextView headerText,
            AppCompatTextView titleView,
            AppCompatTextView subtitleView
    ) {
        this.type = 0;
        this.rootView = rootView;
        this.cardView = cardView;
        this.barrierOptionTitle = barrierOptionTitle;
        this.thumbnailView = thumbnailView;
        this.badgeView = badgeView;
        this.arrowView = arrowView;
        this.logoView = logoView;
        this.shareView = shareView;
        this.arrowView2 = arrowView2;
        this.headerText = headerText;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }

    // The downloaded-files row (list_item_downloaded) read as type 1: the thumbnail is arrowView,
    // the file-type icon badgeView, the play mark over videos shareView, the play button logoView,
    // the delete button thumbnailView, the menu button barrierOptionTitle (also called separator),
    // the info button arrowView2, and title, duration and size headerText (dateView), titleView and
    // subtitleView.
    public static CardLayoutBinding bind(View root) {
        // The casts pick the type-1 constructor. findViewById returns null for an id not under
        // root and casting null succeeds, so a missing view leaves its field null instead of
        // failing here; a root that is not a ConstraintLayout throws ClassCastException.
        return new CardLayoutBinding(
                (ConstraintLayout) root,
                (MaterialCardView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.cardViewItemImage),
                (AppCompatImageView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.imageViewDelete),
                (AppCompatImageView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.imageViewFileType),
                (AppCompatImageView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.imageViewItemImage),
                (AppCompatImageView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.imageViewPlay),
                (AppCompatImageView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.imageViewPlayIconOverImage),
                (AppCompatImageView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.imageViewPopupMenu),
                (AppCompatImageView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.imageViewShowInfo),
                (AppCompatTextView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.textViewTitle),
                (AppCompatTextView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.textViewDuration),
                (AppCompatTextView) root.findViewById(download.video.tiktok.nowatermark.tiktokdownloader.R.id.textViewFileSize));
    }

    /**
     * Returns the same object as getRoot.
     */
    public ConstraintLayout getRootLayout() {
        return rootView;
    }

    /**
     * Returns headerText unchanged for every type.
     */
    public AppCompatTextView getDateView() {
        return headerText;
    }

    /**
     * Returned as plain View because its class depends on type; see barrierOptionTitle.
     */
    public View getSeparator() {
        return barrierOptionTitle;
    }
}
