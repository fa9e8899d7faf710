/*
 * Same as DownloadedItemsFragmentFactory: a new DownloadedItemsFragment(false) each call.
 */
package app.handlers

import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.DownloadedItemsFragment

object DownloadedItemsFragmentFactoryAlt : () -> Any {

    override fun invoke(): Any {
        return DownloadedItemsFragment(false)
    }
}
