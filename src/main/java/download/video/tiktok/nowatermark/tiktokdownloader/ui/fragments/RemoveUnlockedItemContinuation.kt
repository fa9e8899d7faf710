/*
 * Drops an unlocked download from the fragment's list, refreshes the empty message and adapter,
 * shows a success toast, then posts a refresh event so other lists reload.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.widget.Toast
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.data.DownloadEntity as FileEntity
import org.greenrobot.eventbus.EventBus
import app.download.EventRefreshDownloadedList as RefreshListEvent
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ImageHelper

fun DownloadedItemsFragment.RemoveUnlockedItemContinuation(fileEntity: FileEntity) {
    items.remove(fileEntity)
    setEmptyMessageVisible()
    // Rebuilds the ad slots from the shorter list before the adapter is redrawn.
    downloadedItemsItemAdapter?.setNativeAdItems(items, firstNativeAdIndex)
    downloadedItemsItemAdapter?.notifyDataSetChanged()
    ImageHelper.showToast(getString(R.string.success_unlocked), Toast.LENGTH_SHORT, activity?.applicationContext)
    EventBus.getDefault().post(RefreshListEvent(0))
}
