/*
 * Routes the choice made in a bookmark's popup menu to the owning adapter's BookmarkClickListener,
 * for the bookmark the menu belongs to. Each of five menu IDs maps to one callback and returns
 * true as handled.
 */
package app.adapter

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.BookmarkItem

class BookmarkMenuListener(
    val adapter: BookmarkAdapter,
    val item: BookmarkItem,
    val position: Int
) : PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // A null menuItem gives a null id, which matches no branch and falls through to false.
        val id = menuItem?.itemId

        if (id == R.id.navigation_open_in_browser) {
            adapter.listener.onOpenInBrowser(item)
            return true
        } else if (id == R.id.navigation_share) {
            adapter.listener.onShare(item)
            return true
        } else if (id == R.id.navigation_copy_link) {
            adapter.listener.onCopyLink(item)
            return true
        } else if (id == R.id.navigation_delete) {
            adapter.listener.onDelete(item)
            return true
        } else if (id == R.id.navigation_edit) {
            adapter.listener.onEdit(item)
            return true
        } else {
            return false
        }
    }

}
