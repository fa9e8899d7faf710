/*
 * Declares the contract that site-specific resolvers implement to turn a link into download data.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.SiteInfo
import app.download.UrlItem

interface Downloader {
    val source: SiteInfo
    val backupSource: SiteInfo

    /**
     * Implementations pick between source and backupSource according to fromBackup and return the
     * resolved options for the item's url.
     */
    suspend fun resolve(urlItem: UrlItem, fromBackup: Boolean): DownloadDatas
}
