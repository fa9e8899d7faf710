package app.handlers

import app.downloads.fragment.DownloadFragment

/**
 * Returns a new DownloadFragment on each call, typed as Any.
 */
object EditorFactory : () -> Any {

    override fun invoke(): Any {
        return DownloadFragment()
    }
}
