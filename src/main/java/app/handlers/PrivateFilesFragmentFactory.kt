/*
 * Each invoke returns a new DownloadedItemsFragment built with true, unlike
 * DownloadedItemsFragmentFactory's false.
 */
package app.handlers

import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.DownloadedItemsFragment

object PrivateFilesFragmentFactory : () -> Any {

    override fun invoke(): Any {
        return DownloadedItemsFragment(true)
    }
}
