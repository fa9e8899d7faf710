/*
 * Holds the views of a scrolling panel whose root is a NestedScrollView; the constructor stores
 * each argument as given, with no type number, root getter or lookup.
 */
package app.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollPanelBinding {
    public final NestedScrollView rootView;

    public final AppCompatButton buttonAction;

    /**
     * A ConstraintLayout Group sets the visibility of every view it references at once, so the
     * detail, empty and error groups can each be shown or hidden with one call.
     */
    public final Group detailGroup;

    public final Group emptyGroup;

    public final Group errorGroup;

    public final AppCompatImageView iconView;

    public final RelativeLayout layoutList;

    public final RecyclerView listView;

    public final AppCompatTextView subtitleView;

    public final AppCompatTextView titleView;

    public final View viewDetailDivider;

    /**
     * Arguments are stored without null checks; passing them in a different order that keeps the
     * types, such as emptyGroup and errorGroup swapped, compiles and silently mixes up the fields.
     */
    public ScrollPanelBinding(
            NestedScrollView rootView,
            AppCompatButton buttonAction,
            Group detailGroup,
            Group emptyGroup,
            Group errorGroup,
            AppCompatImageView iconView,
            RelativeLayout layoutList,
            RecyclerView listView,
            AppCompatTextView subtitleView,
            AppCompatTextView titleView,
            View viewDetailDivider
    ) {
        this.rootView = rootView;
        this.buttonAction = buttonAction;
        this.detailGroup = detailGroup;
        this.emptyGroup = emptyGroup;
        this.errorGroup = errorGroup;
        this.iconView = iconView;
        this.layoutList = layoutList;
        this.listView = listView;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
        this.viewDetailDivider = viewDetailDivider;
    }

}
