/*
 * Turns a video page URL into a DownloadDatas result for one site. It fetches the page, parses the
 * JSON object embedded after "playervars: ", and reads the title, thumbnail, duration and the mp4
 * media definition from it. The mp4 definition's videoUrl is then fetched as a JSON array of
 * qualities, and each entry becomes a video DownloadOption that carries Referer and Cookie headers
 * in its extra object. fetchPlayerPage must run first, because its cookie jar fills
 * urlItem.cookie, which the later request and every option reuse. Any exception is logged, and the
 * partly filled result is returned with isSuccess left unset.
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
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Request
import java.util.concurrent.TimeUnit

class RedTubeProvider : Downloader {

    /**
     * Both sources are built from the same SiteId.
     */
    private val primarySource = SiteId.REDTUBE.toSiteInfo()
    private val secondarySource = SiteId.REDTUBE.toSiteInfo()

    override val source: SiteInfo get() = primarySource
    override val backupSource: SiteInfo get() = secondarySource

    override suspend fun resolve(urlItem: UrlItem, isBackup: Boolean): DownloadDatas {
        val downloads = ArrayList<DownloadOption>()
        val info = DownloadDatas(urlItem.url, downloads)
        val referer = "${primarySource.baseUrl}/"

        try {
            val clearUrl = urlItem.url.replace("https://", "").replace("http://", "")
            // The last path segment is the id, so "host/12345" gives "12345"; a trailing slash
            // gives an empty id.
            val videoId = clearUrl.split("/").let { it[it.size - 1] }

            val html = fetchPlayerPage(urlItem)
            // Only a null body returns here. An empty page goes on and makes JSONObject below
            // throw into the outer catch.
            val document = html.first ?: return info
            val cookie = html.second

            // The embedded object lies between "playervars: " and "viewUrl:". If either marker is
            // missing, the result is "" and JSONObject throws.
            val linksStr = document.substringAfter("playervars: ", "").substringBefore("viewUrl:", "").trim()

            val jsonObj = JSONObject(linksStr)
            // These two fields are set before later steps can fail, so a failed resolve can still
            // carry a title and image.
            info.imageUrl = jsonObj.getString("image_url")
            info.title = jsonObj.getString("video_title")

            // The last mp4 entry wins
            var streamUrl = ""
            val jsonUrlList = jsonObj.getJSONArray("mediaDefinitions")
            var i = 0
            while (i < jsonUrlList.length()) {
                // An entry that is not an object fails this cast and aborts the whole resolve
                // through the outer catch.
                val temp = jsonUrlList.get(i) as JSONObject
                val format: String = temp.getString("format")
                if (format == "mp4") {
                    streamUrl = temp.getString("videoUrl")
                }
                i++
            }

            // Without an mp4 definition there is nothing to request, so the throw is logged below
            // and info comes back unsuccessful.
            if (streamUrl.isEmpty()) throw Exception("Getting extract url")

            // By this point urlItem.cookie holds any cookies the jar collected during
            // fetchPlayerPage. The body is read as a JSON array of objects with videoUrl and
            // quality; an empty body from a failed request makes JSONArray throw.
            val extractUrl = fetchJson(UrlItem(streamUrl, urlItem.cookie))
            val qualityList = JSONArray(extractUrl)

            var m = 0
            while (m < qualityList.length()) {
                val temp = qualityList.get(m) as JSONObject
                val downloadUrl = temp.getString("videoUrl")
                val extra = JSONObject()
                extra.put("Referer", referer)
                // The cookie string is the "name=value;" list collected for the page fetch.
                extra.put("Cookie", cookie)
                val option = DownloadOption(
                    downloadUrl,
                    temp.getString("quality") + "p",
                    MediaCategory.VIDEO.fileType,
                    formatExtension(downloadUrl),
                    "",
                    0L,
                    "",
                    extra,
                    info.imageUrl
                )
                downloads.add(option)
                m++
            }

            var videoCount = 0
            // The cover photo below is offered only when at least one video option exists.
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
                        // Adds the thumbnail as a single image option, only when no image option
                        // exists yet and the URL is non-empty.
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
                    // A failure here drops only the cover photo; the video options are kept.
                    ErrorLogger.log(error)
                }
            }



            info.webId = videoId
            // video_duration is in seconds, so 125 becomes 125000 ms and formatElapsedTime(125)
            // gives "02:05". A missing key throws before isSuccess is set.
            info.duration = jsonObj.getInt("video_duration") * 1000
            info.durationStr = DateUtils.formatElapsedTime(info.duration / 1000L)
            info.downloadOptions = downloads
            // Reached only when every step above succeeded.
            info.isSuccess = true

        } catch (error: Exception) {
            ErrorLogger.log(error)
        }

        return info
    }

    // File extension of the given url, or "" when it cannot be determined
    private fun formatExtension(fileName: String?): String {
        return try {
            // The extension is read from the URL path, so ".../clip.mp4?t=1" gives "mp4". A path
            // with no extension gives "".
            if (fileName == null) "" else MimeTypeMap.getFileExtensionFromUrl(fileName)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Fetches a URL as text, sending the site Referer, a user agent and the stored cookie string.
     * It returns "" on a non-2xx status and otherwise the body text, or null when there is no
     * body.
     */
    fun fetchJson(urlItem: UrlItem): String? {
        // newBuilder keeps the shared client's settings and overrides the timeouts for this call
        // only: 8 s to connect and 10 s to read.
        val builder = AppConfig.httpClient.newBuilder()
        builder.connectTimeout(8L, TimeUnit.SECONDS)
        builder.readTimeout(10L, TimeUnit.SECONDS)

        val client = builder.build()
        val request = Request.Builder()
        request.addHeader("Referer", "${primarySource.baseUrl}/")
        request.addHeader("User-Agent", UserAgents.userAgent())
        request.addHeader("cache-control", "no-cache")

        if (urlItem.cookie.isNotEmpty()) {
            request.addHeader("Cookie", urlItem.cookie)
        }

        request.url(urlItem.url)

        // execute() blocks the calling thread. Network errors throw to the caller, which in
        // resolve means the outer catch.
        val response = client.newCall(request.build()).execute()
        if (!response.isSuccessful) { response.close(); return "" }
        val body = response.body
        val result = body?.string()
        body?.close()
        return result
    }

    /**
     * Fetches the page and pairs its text with the cookie string gathered for it. A non-2xx status
     * closes the response and returns two empty strings.
     */
    fun fetchPlayerPage(urlItem: UrlItem): Pair<String?, String> {
        val builder = AppConfig.httpClient.newBuilder()
        builder.connectTimeout(8L, TimeUnit.SECONDS)
        builder.readTimeout(10L, TimeUnit.SECONDS)

        // Without a cookie, collect the ones the site sets into the url item
        if (urlItem.cookie.isEmpty()) {
            val cookieStore = HashMap<String, List<Cookie>>()
            // The jar is bound to this urlItem and appends each cookie the site sets, so the
            // caller sees them once this call returns.
            builder.cookieJar(RedTubeCookieJar(cookieStore, urlItem))
        }

        val client = builder.build()
        val request = Request.Builder()
        request.addHeader("Referer", "${primarySource.baseUrl}/")
        request.addHeader("User-Agent", UserAgents.userAgent())
        request.addHeader("cache-control", "no-cache")
        request.url(urlItem.url)

        val response = client.newCall(request.build()).execute()
        if (!response.isSuccessful) { response.close(); return Pair("", "") }
        val body = response.body
        val result = body?.string()
        body?.close()
        // The second element is urlItem.cookie as the jar left it, including cookies set on
        // redirects.
        return Pair(result, urlItem.cookie)
    }

    /**
     * Keeps cookies per host for one client and mirrors every saved cookie into urlItem.cookie as
     * a header string.
     */
    class RedTubeCookieJar(
        private val cookieStore: HashMap<String, List<Cookie>>,
        private val urlItem: UrlItem
    ) : CookieJar {
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // Returns the host's last saved cookies, or an empty list, so later requests to the
            // same host in this call resend them.
            return cookieStore[url.host] ?: ArrayList()
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // The per-host list is replaced on each response, but urlItem.cookie only grows.
            // Cookies a=1 and then b=2 from two responses give "a=1;b=2;", and a cookie set twice
            // appears twice.
            cookieStore[url.host] = cookies
            for (cookie in cookies) {
                urlItem.cookie = "${urlItem.cookie}${cookie.name}=${cookie.value};"
            }
        }
    }
}
