/*
 * Turns a YouPorn watch URL into download options with two requests through fetch: first the page
 * itself, then the JSON list its mediaDefinitions points at. Both requests share urlItem.cookie,
 * so the page must be fetched first; whatever cookie it leaves there is sent with the list request
 * and copied into every option's headers. Any exception, including a page without an mp4
 * definition, is logged and returns datas with isSuccess still unset.
 */
package app.scraper

import android.webkit.MimeTypeMap
import app.config.AppConfig
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.UserAgents
import app.downloader.Downloader
import app.logging.ErrorLogger
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import app.parser.VideoUrlParser

/**
 * A YouPorn page has RedTube's shape: the mp4 entry of its mediaDefinitions points at a JSON list
 * [{videoUrl, quality}], one video option each, plus the og:image as cover photo.
 */
class YouPornParser : Downloader {
    override val source: SiteInfo = SiteId.YOUPORN.siteInfo
    override val backupSource: SiteInfo = SiteId.YOUPORN.siteInfo

    override suspend fun resolve(urlItem: UrlItem, fromBackup: Boolean): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val datas = DownloadDatas(urlItem.url, downloadOptions)
        try {
            val html = fetch(urlItem, urlItem.url, "${source.baseUrl}/") ?: return datas
            val document = Jsoup.parse(html)
            datas.title = document.select("meta[property=og:title]").attr("content")
            datas.imageUrl = document.select("meta[property=og:image]").attr("content")
            // The list is requested with the watch page as Referer; a null body returns early,
            // still without success.
            val list = JSONArray(fetch(urlItem, VideoUrlParser.findMp4VideosUrl(html), urlItem.url) ?: return datas)
            val headers = JSONObject().put("Referer", "${source.baseUrl}/").put("Cookie", urlItem.cookie)
            for (i in 0 until list.length()) {
                val url = list.getJSONObject(i).getString("videoUrl")
                // Every p is stripped before one is appended, so both "720p" and "720" become
                // "720p".
                val label = list.getJSONObject(i).getString("quality").replace("p", "") + "p"
                downloadOptions.add(DownloadOption(url, label, MediaCategory.VIDEO.fileType,
                    MimeTypeMap.getFileExtensionFromUrl(url), "", 0L, "", headers, datas.imageUrl))
            }
            // The cover is added only after at least one video option, so a page with no videos
            // yields no lone image.
            if (downloadOptions.isNotEmpty() && datas.imageUrl.isNotEmpty()) downloadOptions.add(DownloadOption(datas.imageUrl,
                "Video Cover Photo", MediaCategory.IMAGE.fileType, MimeTypeMap.getFileExtensionFromUrl(datas.imageUrl), ""))
            // For .../watch/12345/title/ this gives "12345"; a URL without /watch/ gives an empty
            // id.
            datas.webId = urlItem.url.substringAfter("/watch/", "").substringBefore("/")
            datas.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        return datas
    }

    // The body of a successful GET, else null. Without a cookie, the ones the site sets are collected
    // into urlItem.cookie (as RedTubeProvider does); with one, it is sent.
    private fun fetch(urlItem: UrlItem, url: String, referer: String): String? {
        val builder = AppConfig.httpClient.newBuilder()
        if (urlItem.cookie.isEmpty()) builder.cookieJar(RedTubeProvider.RedTubeCookieJar(HashMap(), urlItem))
        val request = Request.Builder().url(url).header("Referer", referer).header("User-Agent", UserAgents.userAgent())
        if (urlItem.cookie.isNotEmpty()) request.header("Cookie", urlItem.cookie)
        // use closes the response on every path; a non-2xx status gives null rather than throwing.
        builder.build().newCall(request.build()).execute().use { return if (it.isSuccessful) it.body?.string() else null }
    }
}
