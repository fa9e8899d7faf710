/*
 * Refreshes the empty message and ad slots, and redraws the adapter only when notifyAdapter is
 * true.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

fun DownloadedItemsFragment.UpdateLoadedItemsContinuation(notifyAdapter: Boolean) {
    setEmptyMessageVisible()
    downloadedItemsItemAdapter?.setNativeAdItems(items, firstNativeAdIndex)
    if (notifyAdapter) downloadedItemsItemAdapter?.notifyDataSetChanged()
}
