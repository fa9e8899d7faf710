package app.handlers

import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.DownloadFragment

/**
 * Same as EditorFactory: a new DownloadFragment on each call.
 */
object EditorFactoryAlt : () -> Any {

    override fun invoke(): Any {
        return DownloadFragment()
    }
}
