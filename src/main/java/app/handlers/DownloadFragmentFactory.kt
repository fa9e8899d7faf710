/*
 * Each invoke creates a new DownloadFragment, returned as Any.
 */
package app.handlers

import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.DownloadFragment

object DownloadFragmentFactory : () -> Any {

    override fun invoke(): Any {
        return DownloadFragment()
    }
}
