package app.handlers

import app.downloads.fragment.DownloadedItemsFragment

/**
 * Like DownloadedItemsFragmentFactory, but passes true to the DownloadedItemsFragment constructor.
 */
object TrueFactory : () -> Any {

    override fun invoke(): Any {
        return DownloadedItemsFragment(true)
    }
}
