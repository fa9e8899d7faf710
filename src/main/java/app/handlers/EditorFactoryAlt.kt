package app.handlers

import app.downloads.fragment.DownloadFragment

/**
 * Same as EditorFactory: a new DownloadFragment on each call.
 */
object EditorFactoryAlt : () -> Any {

    override fun invoke(): Any {
        return DownloadFragment()
    }
}
