/*
 * Fetches a link's page on the IO dispatcher, parses it with Jsoup and turns each distinct media
 * URL it names into a DownloadOption. The constructor index picks the SiteInfo from SITES. Any
 * exception is logged, and the empty, unsuccessful DownloadDatas is returned.
 */
package app.downloader

import app.config.AppConfig
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.MediaUtils
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * The extractor of the sites that have none of their own, chosen by index (see SITES): it loads
 * the link's page with its cookie and offers the media that the page names in its Open Graph tags
 * and in its video, audio and source elements.
 */
class SiteDownloader(private val site: Int) : Downloader {
    /**
     * source and backupSource read the same SITES entry, so an index outside 0 to 14 throws
     * whenever either is read.
     */
    override val source: SiteInfo
        get() = SITES[site].siteInfo
    override val backupSource: SiteInfo
        get() = SITES[site].siteInfo

    override suspend fun resolve(urlItem: UrlItem, fromBackup: Boolean): DownloadDatas = withContext(Dispatchers.IO) {
        val details = DownloadDatas(urlItem.url, arrayListOf())
        try {
            val request = Request.Builder().url(urlItem.url)
                .header("User-Agent", UserAgents.userAgent())
                .apply { if (urlItem.cookie.isNotEmpty()) header("Cookie", urlItem.cookie) }
                .build()
            AppConfig.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // return@use leaves only the use block. The response is still closed, and
                    // details is returned unsuccessful.
                    return@use
                }
                val page = Jsoup.parse(response.body?.string() ?: "", urlItem.url)
                // attr on a selection reads the first match, or gives "" when nothing matches, so
                // a page without og:title falls back to its title element.
                details.title = page.select("meta[property=og:title]").attr("content").ifEmpty { page.title() }
                details.imageUrl = page.select("meta[property=og:image]").attr("abs:content")
                // The set drops a URL named by both a meta tag and an element, and it keeps the
                // meta tags' URLs first.
                val mediaUrls = LinkedHashSet<String>()
                page.select("meta[property=og:video], meta[property=og:video:url], meta[property=og:video:secure_url]")
                    .forEach { mediaUrls.add(it.attr("abs:content")) }
                page.select("video[src], audio[src], source[src]").forEach { mediaUrls.add(it.attr("abs:src")) }
                // All options share this one headers object.
                val headers = JSONObject().put("Referer", urlItem.url).put("Cookie", urlItem.cookie)
                // abs: gives "" when a link cannot be made absolute, so those entries are skipped.
                for (mediaUrl in mediaUrls.filter { it.isNotEmpty() }) {
                    val extension = MediaUtils.getFileExtension(mediaUrl).ifEmpty { "mp4" }
                    val fileType = MediaUtils.getMediaTypeForExtension(extension)
                    details.downloadOptions.add(
                        DownloadOption(mediaUrl, fileType.typeName, fileType, extension, null,
                            requestHeaders = headers, imageUrl = details.imageUrl)
                    )
                }
                // A page with no media counts as a failure, just like an HTTP error.
                if (details.downloadOptions.isNotEmpty()) {
                    details.markSuccess()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        details
    }

    companion object {
        /** The sites in the order of their index in DownloadUtils.getSourceByName. */
        private val SITES = arrayOf(
            SiteId.BAIDU, SiteId.PINT_EXPERTSTOOL, SiteId.GETFVID_FACEBOOK, SiteId.INSTAPHOTODOWNLOADER,
            SiteId.INSTASAVE_INSTAGRAM, SiteId.PINTEREST, SiteId.SAVETTCC, SiteId.SNAPCHAT, SiteId.SNAPTIK,
            SiteId.TIKTOK_HOSSAM, SiteId.TT34237167103, SiteId.TUMBLR, SiteId.TWDOWN, SiteId.TWITTER, SiteId.VK
        )
    }
}
