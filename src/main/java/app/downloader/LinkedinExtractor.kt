/*
 * Resolves a LinkedIn link through MediaScraper with the site's own SiteInfo, then strips the
 * query from the caller's UrlItem url after the scrape has used it. A missing title is filled so
 * later steps always get a name; exceptions are logged and the result so far is returned.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.logging.ErrorLogger
import java.util.ArrayList
import java.util.UUID

class LinkedinExtractor : Downloader {
    private val botDownloaderSource: SiteInfo = SiteId.BOTDOWNLOADER_LINKEDIN.siteInfo()
    private val siteSource: SiteInfo = SiteId.LINKEDIN.siteInfo
    override suspend fun resolve(originalUrlItem: UrlItem, retry: Boolean): DownloadDatas {
        var downloadDatas =  DownloadDatas(originalUrlItem.url, ArrayList())

        try{
            downloadDatas =  MediaScraper.scrapeUrls(originalUrlItem,siteSource)

            val questionMarkIndex = originalUrlItem.url.indexOf("?")
            originalUrlItem.url = if (questionMarkIndex > -1) {
                originalUrlItem.url.substring(0, questionMarkIndex)
            }
            else {
                originalUrlItem.url
            }
            // A random UUID gives each untitled result a distinct name, which differs between
            // calls for the same link.
            downloadDatas.title  = if( downloadDatas.title.isNullOrEmpty()){
                UUID.randomUUID().toString()
            } else{
                downloadDatas.title
            }

        }
        catch (e: Exception){
            ErrorLogger.logException(e)
        }
        return downloadDatas
    }
    

    override val source: SiteInfo get() {
        return botDownloaderSource
    }

    override val backupSource: SiteInfo get() {
        return siteSource
    }
}
