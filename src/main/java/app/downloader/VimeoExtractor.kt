/*
 * Resolves Vimeo links through MediaScraper using the site's own SiteInfo, then derives a web id
 * from the link and a fallback title from that id. source returns a separate bot-downloader
 * SiteInfo, and backupSource returns the site one.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.logging.ErrorLogger

class VimeoExtractor : Downloader {

    private val botDownloaderSource = SiteId.BOTDOWNLOADER_VIMEO.siteInfo
    private val siteSource = SiteId.VIMEO.siteInfo

    override suspend fun resolve(urlItem: UrlItem, premiumLink: Boolean) : DownloadDatas{
        var datas = DownloadDatas(urlItem.url, arrayListOf())
        try {
            // If scraping throws, the empty DownloadDatas built from the unchanged URL is returned
            // and the id step is skipped.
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
            urlItem.url = webUrl
            var id = webUrl.replace("https://", "").replace("http://", "")
            id =  id.split("/").last()
            datas.webId = id

            datas.title = (if (datas.title.isNullOrEmpty()) "vimeo_${id}" else datas.title)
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
