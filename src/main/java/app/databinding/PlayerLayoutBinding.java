/*
 * Holds the views of several layouts in one class, with type telling which constructor filled it:
 * 0, 2 and 4 from the typed constructors, or any number from the first one, which takes it as an
 * argument. Because each layout puts a different view class in the same slot, most fields are
 * declared as View, TextView or Object and must be cast with type in mind. getRoot returns
 * rootView for every type.
 */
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

public class PlayerLayoutBinding {
    // Tells which of the layouts sharing this binding class was bound.
    public final int type;

    public final ConstraintLayout rootView;

    /**
     * An AppCompatButton in types 0 and 2 and an AppCompatEditText in type 4; both are TextView
     * subclasses, so setText works on any of them.
     */
    public final TextView label;

    public final View divider;

    public final View overlay;

    public final AppCompatImageView imageView;

    /**
     * Declared as Object: an AppCompatImageView in types 0 and 4, a RecyclerView in type 2, and
     * whatever was passed to the first constructor.
     */
    public final Object payload;

    public final View progressView;

    public final View contentView;

    public final View footerView;

    /**
     * The only constructor that takes type, and so the only way to get 1, 3 or any value outside
     * 0, 2 and 4; it accepts divider, overlay and payload of any class.
     */
    public PlayerLayoutBinding(
            ConstraintLayout rootView,
            AppCompatButton label,
            View divider,
            View overlay,
            AppCompatImageView imageView,
            Object payload,
            ViewGroup progressView,
            RecyclerView contentView,
            ViewGroup footerView,
            int type
    ) {
        this.type = type;
        this.rootView = rootView;
        this.label = label;
        this.divider = divider;
        this.overlay = overlay;
        this.imageView = imageView;
        this.payload = payload;
        this.progressView = progressView;
        this.contentView = contentView;
        this.footerView = footerView;
    }

    /**
     * No case depends on type, and type 4 has no case of its own, so it falls to default.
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
     * Type 0: footerView holds a VideoView and contentView holds a SegmentedProgressBar.
     */
    public PlayerLayoutBinding(
            ConstraintLayout rootView,
            AppCompatButton label,
            AppCompatImageView imageView,
            AppCompatImageView divider,
            AppCompatImageView overlay,
            AppCompatImageView payload,
            ProgressBar progressView,
            SegmentedProgressBar contentView,
            VideoView footerView
    ) {
        // Overload resolution picks this constructor from the classes of the last three arguments;
        // type is fixed at 0.
        this.type = 0;
        this.rootView = rootView;
        this.label = label;
        this.imageView = imageView;
        this.divider = divider;
        this.overlay = overlay;
        this.payload = payload;
        this.progressView = progressView;
        this.contentView = contentView;
        this.footerView = footerView;
    }

    /**
     * Type 4: label is an edit field, and progressView comes after contentView in the argument
     * list.
     */
    public PlayerLayoutBinding(
            ConstraintLayout rootView,
            AppCompatEditText label,
            AppCompatImageView imageView,
            AppCompatImageView divider,
            AppCompatImageView overlay,
            AppCompatImageView payload,
            AppCompatImageView contentView,
            ProgressBar progressView,
            RelativeLayout footerView
    ) {
        // divider and overlay hold image views here, unlike type 2, where divider is an edit field
        // and overlay a RecyclerView.
        this.type = 4;
        this.rootView = rootView;
        this.label = label;
        this.imageView = imageView;
        this.divider = divider;
        this.overlay = overlay;
        this.payload = payload;
        this.contentView = contentView;
        this.progressView = progressView;
        this.footerView = footerView;
    }

    /**
     * Type 2: the argument order differs from the other constructors. overlay and
     * payload are RecyclerViews, and footerView is a text view.
     */
    public PlayerLayoutBinding(
            ConstraintLayout rootView,
            AppCompatButton label,
            AppCompatEditText divider,
            AppCompatImageView imageView,
            ProgressBar progressView,
            RecyclerView overlay,
            RecyclerView payload,
            RelativeLayout contentView,
            AppCompatTextView footerView
    ) {
        // label is a button and divider an edit field, the reverse of type 4, so code reading
        // divider as text must check type first.
        this.type = 2;
        this.rootView = rootView;
        this.label = label;
        this.divider = divider;
        this.imageView = imageView;
        this.progressView = progressView;
        this.overlay = overlay;
        this.payload = payload;
        this.contentView = contentView;
        this.footerView = footerView;
    }

}
