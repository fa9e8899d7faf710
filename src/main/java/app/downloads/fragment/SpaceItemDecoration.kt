/*
 * Adds a fixed gap below every RecyclerView item.
 */
package app.downloads.fragment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration (val space: Int): RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
    ) {
        // Leaves the other sides at their existing values.
        outRect.bottom = space
    }
}
