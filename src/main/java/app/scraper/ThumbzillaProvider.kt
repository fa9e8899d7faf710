/*
 * Resolves a video page URL for one site into a DownloadDatas result by parsing the page HTML with
 * Jsoup. Each element with class qualityButton becomes a video option: its data-quality attribute
 * is the URL and its text is the label. The .mainImage src supplies the thumbnail and an optional
 * cover photo. fetchPage runs first and, when urlItem has no cookie, collects the site's cookies
 * into it; that string is then attached to every option. Errors are logged, and the partly filled
 * result is returned without isSuccess.
 */
package app.scraper

import app.config.AppConfig
import android.text.format.DateUtils
import android.webkit.MimeTypeMap
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.UserAgents
import app.downloader.Downloader
import app.logging.ErrorLogger
import org.json.JSONObject
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Request
import org.jsoup.Jsoup
import java.util.concurrent.TimeUnit

class ThumbzillaProvider : Downloader {

    private val primarySource = SiteId.THUMBZILLA.toSiteInfo()
    private val secondarySource = SiteId.THUMBZILLA.toSiteInfo()

    override val source: SiteInfo get() = primarySource
    override val backupSource: SiteInfo get() = secondarySource

    override suspend fun resolve(urlItem: UrlItem, isBackup: Boolean): DownloadDatas {
        val downloads = ArrayList<DownloadOption>()
        val info = DownloadDatas(urlItem.url, downloads)
        val referer = "${primarySource.baseUrl}/"

        try {
            // Remove URL junk and get the ID
            val clearUrl = urlItem.url.replace("https://", "").replace("http://", "")
            // The id is the second-to-last path segment, so "host/video/abc123/title" gives
            // "abc123". A URL with only one segment indexes -1 and throws into the outer catch.
            val videoId = clearUrl.split("/").let { it[it.size - 2] }

            val html = fetchPage(urlItem)
            // After a failed response the page is null and this returns unsuccessful.
            val pageHtml = html.first ?: return info
            val cookie = html.second

            val document = Jsoup.parse(pageHtml)
            // With no matching buttons there are no video options, yet isSuccess is still set to
            // true below.
            val qualities = document.select(".qualityButton")

            try {
                // selectFirst gives null when no .mainImage exists, and the previous imageUrl is
                // then kept.
                val thumb = document.selectFirst(".mainImage")?.attr("src")
                info.imageUrl = thumb ?: info.imageUrl
            } catch (e: Exception) {}

            try {
                // The text of the page's title element, or "" when the page has none.
                info.title = document.title()
            } catch (e: Exception) { }

            var i = 0
            while (i < qualities.size) {
                val item = qualities[i]
                // attr returns "" for a missing attribute, which produces an option with an empty
                // URL.
                val downloadUrl = item.attr("data-quality")
                val extra = JSONObject()
                extra.put("Referer", referer)
                extra.put("Cookie", cookie)
                val option = DownloadOption(
                    downloadUrl,
                    item.text(),
                    MediaCategory.VIDEO.fileType,
                    formatExtension(downloadUrl),
                    "",
                    0L,
                    "",
                    extra,
                    info.imageUrl
                )
                downloads.add(option)
                i++
            }

            var videoCount = 0
            // Counting video options decides whether a cover photo is added.
            for (data in info.downloadOptions) {
                val detail = data
                if (detail.fileType == MediaCategory.VIDEO.fileType) {
                    videoCount++
                }
            }

            if (videoCount > 0) {
                try {
                    var imageCount = 0
                    for (data in downloads) {
                        val detail = data
                        if (detail.fileType == MediaCategory.IMAGE.fileType) {
                            imageCount++
                        }
                    }
                    val thumbnailUrl = info.imageUrl
                    if (!thumbnailUrl.isNullOrEmpty()) {
                        // At most one cover image, and only when the thumbnail URL is non-empty.
                        if (imageCount < 1) {
                            val detailImg = DownloadOption(
                                thumbnailUrl,
                                "Video Cover Photo",
                                MediaCategory.IMAGE.fileType,
                                formatExtension(thumbnailUrl), ""
                            )
                            downloads.add(detailImg)
                        }
                    }
                } catch (error: Exception) {
                    // A failure here drops only the cover photo and leaves the video options in
                    // place.
                    ErrorLogger.log(error)
                }
            }

            // Save results
            info.webId = videoId
            // No duration is read from this page, so it stays 0 and durationStr becomes "00:00".
            info.duration = 0
            info.durationStr = DateUtils.formatElapsedTime(info.duration / 1000L)
            info.downloadOptions = downloads
            info.isSuccess = true

        } catch (error: Exception) {
            // Log failure if it breaks
            ErrorLogger.log(error)
        }

        return info
    }

    // File extension of the given url, or "" when it cannot be determined
    private fun formatExtension(fileName: String?): String {
        return try {
            // A URL without an extension in its path gives "".
            if (fileName == null) "" else MimeTypeMap.getFileExtensionFromUrl(fileName)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Returns the page text with the cookie string, or (null, "") on a non-2xx status. Network
     * errors throw into resolve's outer catch.
     */
    fun fetchPage(urlItem: UrlItem): Pair<String?, String> {
        // These timeouts apply only to this derived client: 8 s to connect and 10 s to read.
        val builder = AppConfig.httpClient.newBuilder()
        builder.connectTimeout(8L, TimeUnit.SECONDS)
        builder.readTimeout(10L, TimeUnit.SECONDS)

        // Without a cookie, collect the ones the site sets into the url item
        if (urlItem.cookie.isEmpty()) {
            // A fresh store is made for each call, so cookies carry over between fetches only
            // through urlItem.cookie.
            val cookieStore = HashMap<String, List<Cookie>>()
            builder.cookieJar(ThumbzillaCookieJar(cookieStore, urlItem))
        }

        val client = builder.build()
        val request = Request.Builder()
        request.addHeader("Referer", "${primarySource.baseUrl}/")
        request.addHeader("User-Agent", UserAgents.userAgent())
        request.addHeader("cache-control", "no-cache")
        request.url(urlItem.url)

        // This call blocks the calling thread until the response headers arrive.
        val response = client.newCall(request.build()).execute()
        // A failed response yields a null page.
        if (!response.isSuccessful) { response.close(); return Pair(null, "") }
        val body = response.body
        val result = body?.string()
        body?.close()
        // The second element holds whatever cookies the jar appended during this request.
        return Pair(result, urlItem.cookie)
    }

    /**
     * Stores cookies per host and copies each one into urlItem.cookie as "name=value;".
     */
    class ThumbzillaCookieJar(
        private val cookieStore: HashMap<String, List<Cookie>>,
        private val urlItem: UrlItem
    ) : CookieJar {
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            return cookieStore[url.host] ?: ArrayList()
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Each response replaces the host's list, while urlItem.cookie keeps every pair ever
            // saved, duplicates included.
            cookieStore[url.host] = cookies
            for (cookie in cookies) {
                urlItem.cookie = "${urlItem.cookie}${cookie.name}=${cookie.value};"
            }
        }
    }
}
