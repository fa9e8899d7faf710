/*
 * Resolves Mxtakatak links by passing them to MediaScraper with the site's own SiteInfo, then
 * trims the link's query and makes sure there is a title. source returns a separate bot-downloader
 * SiteInfo, and backupSource returns the site one.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.logging.ErrorLogger
import java.util.UUID

class MxtakatakExtractor : Downloader {

    private val botDownloaderSource = SiteId.BOTDOWNLOADER_MXTAKATAK.siteInfo
    private val siteSource = SiteId.MXTAKATAK.siteInfo

    override suspend fun resolve(urlItem: UrlItem, premiumLink: Boolean) : DownloadDatas{
        var datas = DownloadDatas(urlItem.url, arrayListOf())
        try {
            // If scraping throws, the empty DownloadDatas built from the unchanged URL is
            // returned.
            datas = MediaScraper.scrapeUrls(urlItem, siteSource)
        } catch (e: Exception) {
            ErrorLogger.log(e)
            return datas
        }
        try {
            var webUrl = urlItem.url
            if (webUrl.indexOf("?")>-1){
                webUrl = webUrl.substring(0, webUrl.indexOf("?") )
            }
            // Only urlItem receives the query-stripped URL; datas keeps what the scraper set. A
            // null or empty title becomes a random UUID string.
            urlItem.url = webUrl

            datas.title = (if (datas.title.isNullOrEmpty()) UUID.randomUUID().toString() else datas.title)

            return datas
        } catch (e: Exception) {
            ErrorLogger.log(e)
            return datas
        }
    }

    override val source get() = botDownloaderSource
    override val backupSource : SiteInfo get() {
        return siteSource
    }
}
