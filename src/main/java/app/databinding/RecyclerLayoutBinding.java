package app.databinding;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * type comes from the caller unchecked. Both fields are stored as passed, and there is no getRoot
 * here.
 */
public final class RecyclerLayoutBinding {
    // Tells which of the layouts sharing this binding class was bound.
    public final int type;

    public final ConstraintLayout rootView;

    public final RecyclerView listView;

    public RecyclerLayoutBinding(
            ConstraintLayout rootView,
            RecyclerView listView,
            int type
    ) {
        this.type = type;
        this.rootView = rootView;
        this.listView = listView;
    }

}
