/*
 * Resolves an Instagram link into DownloadDatas through MediaScraper, then normalizes the caller's
 * UrlItem url in place. The scrape runs first, so it sees the link with its query; any exception
 * is logged and the result gathered so far is returned.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.logging.ErrorLogger
import java.util.ArrayList

class InstagramExtractor : Downloader {
    private val botDownloaderSource: SiteInfo = SiteId.BOTDOWNLOADER_INSTAGRAM.siteInfo()
    private val siteSource: SiteInfo = SiteId.INSTAGRAM.siteInfo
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
             
             originalUrlItem.url = originalUrlItem.url.replace("comments/","")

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
