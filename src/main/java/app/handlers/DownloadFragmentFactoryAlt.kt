package app.handlers

import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.DownloadFragment

/**
 * Same as DownloadFragmentFactory: a new DownloadFragment on each call.
 */
object DownloadFragmentFactoryAlt : () -> Any {

    override fun invoke(): Any {
        return DownloadFragment()
    }
}
