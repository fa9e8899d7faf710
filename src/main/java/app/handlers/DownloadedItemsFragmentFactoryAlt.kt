package app.handlers

import app.downloads.fragment.DownloadedItemsFragment

/**
 * Same as DownloadedItemsFragmentFactory: a new fragment built with false.
 */
object DownloadedItemsFragmentFactoryAlt : () -> Any {

    override fun invoke(): Any {
        return DownloadedItemsFragment(false)
    }
}
