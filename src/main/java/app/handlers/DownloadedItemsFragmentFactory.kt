package app.handlers

import app.downloads.fragment.DownloadedItemsFragment

/**
 * Returns a new DownloadedItemsFragment built with false on each call.
 */
object DownloadedItemsFragmentFactory : () -> Any {

    override fun invoke(): Any {
        return DownloadedItemsFragment(false)
    }
}
