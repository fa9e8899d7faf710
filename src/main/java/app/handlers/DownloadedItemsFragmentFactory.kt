/*
 * Each invoke returns a new DownloadedItemsFragment built with false; PrivateFilesFragmentFactory
 * passes true.
 */
package app.handlers

import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.DownloadedItemsFragment

object DownloadedItemsFragmentFactory : () -> Any {

    override fun invoke(): Any {
        return DownloadedItemsFragment(false)
    }
}
