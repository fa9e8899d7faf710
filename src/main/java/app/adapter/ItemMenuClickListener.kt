/*
 * Routes a popup menu selection for one download card to the adapter's listener. Rename is the
 * only action that also receives the card position; all the others get just the item. A handled id
 * returns true, and any other id returns false.
 */
package app.adapter

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import app.data.DownloadEntity
import download.video.tiktok.nowatermark.tiktokdownloader.R

class ItemMenuClickListener(val adapter: DownloadListAdapter, val item: DownloadEntity, val position: Int) : PopupMenu.OnMenuItemClickListener {
	override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
		// A null menuItem yields a null id, which matches no branch and falls through to false.
		when (menuItem?.itemId) {
			R.id.navigation_show_info -> {
				adapter.listener.onShowInfo(item); return true
			}
			R.id.navigation_open_in_twitter -> {
				adapter.listener.onOpenInTwitter(item); return true
			}
			R.id.navigation_rename -> {
				adapter.listener.onRename(item, position); return true
			}
			R.id.navigation_share -> {
				adapter.listener.onShare(item); return true
			}
			R.id.navigation_delete -> {
				adapter.listener.onDelete(item); return true
			}
			R.id.navigation_move_to_private -> {
				adapter.listener.onMoveToPrivate(item); return true
			}
			R.id.navigation_unlock_file -> {
				adapter.listener.onUnlockFile(item); return true
			}
			R.id.navigation_download_again -> {
				adapter.listener.onRedownload(item); return true
			}
			R.id.navigation_copy_text -> {
				adapter.listener.onCopyText(item); return true
			}
		}
		// Returning false tells PopupMenu that the selection was not consumed here.
		return false
	}
}
