package app.downloads.fragment

import app.download.DownloadStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queries on the caller's context and touches views only on Main.
 */
suspend fun DownloadedItemsFragment.loadFiles(notifyAdapter: Boolean) {
    // Cleared first, so a null query result leaves the list empty.
    items.clear()
    fileDao.getFilesByStatus(DownloadStatus.DOWNLOADED.status, if(showPrivateFiles) 1 else 0)?.let {
        items.addAll(it)
    }
    withContext(Dispatchers.Main) {
        updateEmptyView()
        adapter?.insertNativeAds(items, sortOrder)
        // When false, the caller refreshes the adapter itself.
        if (notifyAdapter)
            adapter?.notifyDataSetChanged()
    }
}
