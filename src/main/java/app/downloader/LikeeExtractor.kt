/*
 * Resolves a Likee link through MediaScraper, then strips the query from the caller's url and
 * derives a video id from its last path segment. The id becomes webId and backs the title when the
 * scrape gave none; any exception is logged and the result so far is returned.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.logging.ErrorLogger
import java.util.ArrayList

class LikeeExtractor : Downloader {
    private val botDownloaderSource: SiteInfo = SiteId.BOTDOWNLOADER_LIKEE.siteInfo()
    private val siteSource: SiteInfo = SiteId.LIKEE.siteInfo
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
            
            // The last path segment, after a trailing "/" is trimmed.
            val videoId:String = originalUrlItem.url.trimEnd('/').replace("https://","").replace("http://","").split("/").last()
            downloadDatas.webId = videoId
            // Only a null or empty title is replaced, e.g. with likee_12345.
            downloadDatas.title  = if( downloadDatas.title.isNullOrEmpty()){
                "likee_"+videoId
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
