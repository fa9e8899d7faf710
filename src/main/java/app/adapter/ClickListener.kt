package app.adapter

import android.view.View
import org.json.JSONObject

/**
 * The adapters' row click: kind 5 hands the item to InstaUserAdapter's listener, kind 6 to
 * StoryAdapter's, kinds 7 and 8 serve BookmarkAdapter's rows.
 */
class ClickListener(
    private val owner: Any,
    private val item: Any?,
    private val position: Int,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            5 -> (owner as InstaUserAdapter).listener.onUserClick(item as JSONObject)
            6 -> (owner as StoryAdapter).listener.onStoryClick(item as JSONObject)
            // 1: a downloaded-files row's menu button opens the row menu.
            1 -> (owner as DownloadListAdapter.VideoViewHolder).let { holder ->
                val popupMenu = androidx.appcompat.widget.PopupMenu(holder.itemView.context, v ?: holder.itemView)
                popupMenu.menuInflater.inflate(download.video.tiktok.nowatermark.tiktokdownloader.R.menu.downloaded_item_navigation, popupMenu.menu)
                popupMenu.setOnMenuItemClickListener(ItemMenuClickListener(holder.adapter, item as app.data.DownloadEntity, position))
                popupMenu.show()
            }
            // 7: a bookmark row opens its page; 8: the row's menu icon opens its popup.
            7 -> (owner as BookmarkAdapter).listener.onOpenInBrowser(item as download.video.tiktok.nowatermark.tiktokdownloader.data.BookmarkItem)
            8 -> (owner as BookmarkAdapter.BookmarkViewHolder).let { holder ->
                val popupMenu = androidx.appcompat.widget.PopupMenu(holder.itemView.context, holder.binding.badgeView)
                popupMenu.menuInflater.inflate(download.video.tiktok.nowatermark.tiktokdownloader.R.menu.bookmark_navigation, popupMenu.menu)
                popupMenu.setOnMenuItemClickListener(BookmarkMenuListener(holder.adapter, item as download.video.tiktok.nowatermark.tiktokdownloader.data.BookmarkItem, position))
                popupMenu.show()
            }
        }
    }
}
