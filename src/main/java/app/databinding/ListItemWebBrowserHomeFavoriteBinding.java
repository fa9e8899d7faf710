/*
 * Holds the views of one favourite tile on the browser's home page as fields, and type records the
 * layout they came from. The constructor keeps what the caller found and does no lookup of its
 * own.
 */
package app.databinding;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;

/** A favourite on the browser's home page (list_item_web_browser_home_favorite). */
public final class ListItemWebBrowserHomeFavoriteBinding {
    public final int type;
    public final ConstraintLayout root;
    public final MaterialCardView cardViewItemImage;
    /**
     * Typed as a text view, so callers set text on it, not an image.
     */
    public final AppCompatTextView imageViewAdBadge;
    public final AppCompatImageView imageViewIcon;
    public final AppCompatTextView textViewName;

    /**
     * No argument is checked. A null view gives a null field, and code touching that field would
     * throw NullPointerException.
     */
    public ListItemWebBrowserHomeFavoriteBinding(ConstraintLayout root, MaterialCardView cardViewItemImage,
                                                 AppCompatTextView imageViewAdBadge, AppCompatImageView imageViewIcon,
                                                 AppCompatTextView textViewName, int type) {
        this.type = type;
        this.root = root;
        this.cardViewItemImage = cardViewItemImage;
        this.imageViewAdBadge = imageViewAdBadge;
        this.imageViewIcon = imageViewIcon;
        this.textViewName = textViewName;
    }
}
