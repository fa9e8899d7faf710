package app.downloads.fragment

import app.download.DownloadStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queries on the caller's context and touches the list and views only on Main.
 */
suspend fun DownloadedItemsFragment.loadFiles(notifyAdapter: Boolean) {
    val loaded = fileDao.getFilesByStatus(DownloadStatus.DOWNLOADED.status, if(showPrivateFiles) 1 else 0)
    withContext(Dispatchers.Main) {
        // Cleared first, so a null query result leaves the list empty.
        items.clear()
        loaded?.let {
            items.addAll(it)
        }
        updateEmptyView()
        adapter?.insertNativeAds(items, sortOrder)
        // When false, the caller refreshes the adapter itself.
        if (notifyAdapter)
            adapter?.notifyDataSetChanged()
    }
}
