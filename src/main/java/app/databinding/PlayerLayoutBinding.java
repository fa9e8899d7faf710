package app.databinding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import pt.tornelas.segmentedprogressbar.SegmentedProgressBar;

/**
 * Several layouts share this binding, and each one puts its own widget kind in a slot. That is why
 * some fields are widened to View or Object.
 */
public final class PlayerLayoutBinding {
    // Tells which of the layouts sharing this binding class was bound.
    public final int type;

    public final ConstraintLayout rootView;

    public final TextView btnShare;

    public final View playButtonOverlay;

    public final View thumbnailView;

    public final AppCompatImageView videoCoverView;

    /**
     * This is Object because the constructors store either an image view or a RecyclerView here.
     * Check type before casting.
     */
    public final Object btnFavorite;

    public final View loadingBar;

    public final View progressBar;

    public final View exoPlayer;

    /**
     * Generic form: type is stored as given and is never checked against the widget kinds passed
     * in.
     */
    public PlayerLayoutBinding(
            ConstraintLayout rootView,
            AppCompatButton btnShare,
            View playButtonOverlay,
            View thumbnailView,
            AppCompatImageView videoCoverView,
            Object btnFavorite,
            ViewGroup loadingBar,
            RecyclerView progressBar,
            ViewGroup exoPlayer,
            int type
    ) {
        this.type = type;
        this.rootView = rootView;
        this.btnShare = btnShare;
        this.playButtonOverlay = playButtonOverlay;
        this.thumbnailView = thumbnailView;
        this.videoCoverView = videoCoverView;
        this.btnFavorite = btnFavorite;
        this.loadingBar = loadingBar;
        this.progressBar = progressBar;
        this.exoPlayer = exoPlayer;
    }

    /**
     * Every type returns the same rootView, so the switch never changes the result.
     */
    public final ConstraintLayout getRoot() {
        switch (type) {
            case 0:
                return rootView;
            case 1:
                return rootView;
            case 2:
                return rootView;
            default:
                return rootView;
        }
    }

    /**
     * Type 0: exoPlayer holds a VideoView and progressBar holds a SegmentedProgressBar.
     */
    public PlayerLayoutBinding(
            ConstraintLayout rootView,
            AppCompatButton btnShare,
            AppCompatImageView videoCoverView,
            AppCompatImageView playButtonOverlay,
            AppCompatImageView thumbnailView,
            AppCompatImageView btnFavorite,
            ProgressBar loadingBar,
            SegmentedProgressBar progressBar,
            VideoView exoPlayer
    ) {
        this.type = 0;
        this.rootView = rootView;
        this.btnShare = btnShare;
        this.videoCoverView = videoCoverView;
        this.playButtonOverlay = playButtonOverlay;
        this.thumbnailView = thumbnailView;
        this.btnFavorite = btnFavorite;
        this.loadingBar = loadingBar;
        this.progressBar = progressBar;
        this.exoPlayer = exoPlayer;
    }

    /**
     * Type 4: btnShare is an edit field, and loadingBar comes after progressBar in the argument
     * list.
     */
    public PlayerLayoutBinding(
            ConstraintLayout rootView,
            AppCompatEditText btnShare,
            AppCompatImageView videoCoverView,
            AppCompatImageView playButtonOverlay,
            AppCompatImageView thumbnailView,
            AppCompatImageView btnFavorite,
            AppCompatImageView progressBar,
            ProgressBar loadingBar,
            RelativeLayout exoPlayer
    ) {
        this.type = 4;
        this.rootView = rootView;
        this.btnShare = btnShare;
        this.videoCoverView = videoCoverView;
        this.playButtonOverlay = playButtonOverlay;
        this.thumbnailView = thumbnailView;
        this.btnFavorite = btnFavorite;
        this.progressBar = progressBar;
        this.loadingBar = loadingBar;
        this.exoPlayer = exoPlayer;
    }

    /**
     * Type 2: the argument order differs from the other constructors. thumbnailView and
     * btnFavorite are RecyclerViews, and exoPlayer is a text view.
     */
    public PlayerLayoutBinding(
            ConstraintLayout rootView,
            AppCompatButton btnShare,
            AppCompatEditText playButtonOverlay,
            AppCompatImageView videoCoverView,
            ProgressBar loadingBar,
            RecyclerView thumbnailView,
            RecyclerView btnFavorite,
            RelativeLayout progressBar,
            AppCompatTextView exoPlayer
    ) {
        this.type = 2;
        this.rootView = rootView;
        this.btnShare = btnShare;
        this.playButtonOverlay = playButtonOverlay;
        this.videoCoverView = videoCoverView;
        this.loadingBar = loadingBar;
        this.thumbnailView = thumbnailView;
        this.btnFavorite = btnFavorite;
        this.progressBar = progressBar;
        this.exoPlayer = exoPlayer;
    }

}
