/*
 * Shows a short toast saying folder access must be granted, using the fragment's string resource;
 * requireActivity throws if run is called while detached.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.widget.Toast
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ImageHelper

internal class MoveToPrivateToast(
    private val fragment: DownloadedItemsFragment,
) {
    fun run() {
        ImageHelper.showToast(
            fragment.getString(R.string.warning_needs_grant_folder_access_local_only),
            Toast.LENGTH_SHORT,
            fragment.requireActivity().applicationContext,
        )
    }
}
