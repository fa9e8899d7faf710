/*
 * On the main thread, drops one entity from the fragment's item list, refreshes the empty message
 * and the adapter, then shows a short toast.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.widget.Toast
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.data.DownloadEntity as FileEntity
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ImageHelper

class RemoveItemCoroutine(private val fragment: DownloadedItemsFragment, private val fileEntity: FileEntity) {

    fun run() {
        fragment.items.remove(fileEntity)
        fragment.setEmptyMessageVisible()
        // Native ad slots are rebuilt from the shortened list, starting at firstNativeAdIndex,
        // before the full redraw.
        fragment.downloadedItemsItemAdapter?.setNativeAdItems(fragment.items, fragment.firstNativeAdIndex)
        fragment.downloadedItemsItemAdapter?.notifyDataSetChanged()

        val msg = fragment.getString(R.string.removed_from_private_folder)
        ImageHelper.showToast(msg, Toast.LENGTH_SHORT, fragment.activity?.applicationContext)
    }
}
