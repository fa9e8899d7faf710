package app.adapter

import android.view.View
import app.data.DownloadEntity

/**
 * A tap on a downloaded-files row: 0 the delete button asks to delete, 1 the play button, 2 the
 * thumbnail and 3 the row itself open the file.
 */
class ItemClickListener(
    private val adapter: DownloadListAdapter,
    private val item: DownloadEntity,
    private val position: Int,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> adapter.listener.onDelete(item)
            else -> adapter.listener.onItemClick(item)
        }
    }
}
