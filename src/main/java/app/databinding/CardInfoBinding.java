/*
 * Holds a root ConstraintLayout, two image views and two text views of a card layout, all supplied
 * by the caller through the constructor together with a type number.
 */
package app.databinding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class CardInfoBinding {
    // Tells which of the layouts sharing this binding class was bound.
    public final int type;

    public final ConstraintLayout rootView;

    public final AppCompatImageView badgeView;

    public final AppCompatImageView logoView;

    public final AppCompatTextView titleView;

    public final AppCompatTextView packageView;

    /**
     * Every branch returns rootView, so the stored type never changes the result; a new case must
     * still return a ConstraintLayout.
     */
    public final ConstraintLayout getRoot() {
        switch (type) {
            case 0:
                return rootView;
            default:
                return rootView;
        }
    }

    /**
     * No view is looked up or checked here, and type is stored as given, so any int is accepted.
     */
    public CardInfoBinding(
            ConstraintLayout rootView,
            AppCompatImageView badgeView,
            AppCompatImageView logoView,
            AppCompatTextView titleView,
            AppCompatTextView packageView,
            int type
    ) {
        this.type = type;
        this.rootView = rootView;
        this.badgeView = badgeView;
        this.logoView = logoView;
        this.titleView = titleView;
        this.packageView = packageView;
    }

}
