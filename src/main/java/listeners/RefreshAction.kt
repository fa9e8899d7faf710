package listeners

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.downloads.fragment.DownloadedItemsFragment

/** Pull to refresh on the downloaded-files list: reloads the items and stops the spinner. */
class RefreshAction(private val fragment: DownloadedItemsFragment, private val kind: Int) :
    SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        fragment.loadItems()
        (fragment.binding.secondView as SwipeRefreshLayout).isRefreshing = false
    }
}
