/*
 * Routes a history row's popup-menu choice to the matching HistoryActionListener callback on the
 * adapter. It returns true when an ID is handled and false otherwise.
 */
package app.adapter

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.HistoryItem

class PopupMenuClickListener(val adapter: HistoryAdapter, val item: HistoryItem, val position: Int) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // A null menu item gives a null ID and falls to the else branch, returning false.
        return when (menuItem?.itemId) {
            R.id.navigation_open_in_browser -> {
                adapter.listener.openInBrowser(item)
                true
            }
            R.id.navigation_share -> {
                adapter.listener.share(item)
                true
            }
            R.id.navigation_copy_link -> {
                adapter.listener.copyLink(item)
                true
            }
            R.id.navigation_delete -> {
                adapter.listener.delete(item)
                true
            }
            else -> false
        }
    }
}
