/*
 * Holds the root and the list view of a bookmark or history screen, and type records which of the
 * two layouts they came from.
 */
package app.databinding;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/** The bookmark or history list (fragment_web_browser_bookmark / _history). */
public final class FragmentWebBrowserListBinding {
    /**
     * Set by the caller; nothing here checks or reads it.
     */
    public final int type;
    public final ConstraintLayout rootView;
    public final RecyclerView recyclerView;

    public FragmentWebBrowserListBinding(ConstraintLayout rootView, RecyclerView recyclerView, int type) {
        this.type = type;
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }
}
