/*
 * Turns a video page URL into download options. It strips the query, fetches the HTML, and pulls
 * high and low quality stream URLs out of the string literals passed to the page's player script.
 * The cover and title are read from Open Graph meta tags through Jsoup, and the web id comes from
 * the path. resolve calls fetchPage, which, when the item has no cookies yet, installs a cookie
 * jar that accumulates received cookies into urlItem.cookie. That text becomes a Cookie header,
 * with a Referer, on each stream option. Duration is not extracted. Failures are caught and
 * logged, and the details are returned without isSuccess set to true.
 */
package app.scraper

import android.text.format.DateUtils
import android.webkit.MimeTypeMap
import app.config.AppConfig
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.UrlItem
import app.download.utils.UserAgents
import app.downloader.Downloader
import app.logging.ErrorLogger
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.util.concurrent.TimeUnit

class XnxxExtractor : Downloader {
    override val source = SiteId.XNXX.siteInfo
    override val backupSource = SiteId.XNXX.siteInfo

    /**
     * Always returns the same details object. Its options list is shared from the start, so
     * options survive a later failure, but isSuccess is set true only at the end.
     */
    override suspend fun resolve(urlItem: UrlItem, useBackup: Boolean): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val details = DownloadDatas(urlItem.url, downloadOptions)
        val referer = "${source.baseUrl}/"
        var url = urlItem.url
        // Drop the query string
        val indexOf = url.indexOf("?")
        if (indexOf > -1) {
            url = url.substring(0, indexOf)
        }
        // Writing the stripped URL back means fetchPage and the caller both use it.
        urlItem.url = url
        try {
            // After dropping the scheme, "host/video-abc12/name" splits into three segments, and
            // size-2 picks "video-abc12", which becomes "-abc12". replace removes every "video" in
            // the segment. A trailing slash adds an empty last segment and shifts the pick. A URL
            // with fewer than two segments throws, which is caught below.
            val videoUrlSplit = url.replace("https://", "").replace("http://", "").split("/")
            val webId = videoUrlSplit[videoUrlSplit.size - 2]
                .replace("video", "")
            // A non-2xx response yields null here and returns unsuccessful.
            val (html, cookie) = fetchPage(urlItem)
            if (html == null) {
                return details
            }
            val doc: Document = Jsoup.parse(html)
            // Stream URLs are passed to the page's player script as string literals
            val lowUrl = html.substringAfter("html5player.setVideoUrlLow('", "")
                .substringBefore("');", "").trim().toString()
            val highUrl = html.substringAfter("html5player.setVideoUrlHigh('", "")
                .substringBefore("');", "").trim().toString()

            try {
                // first() gives null when the tag is absent, so details keeps its existing image
                // or title.
                val documents = doc.select("meta[property=\"og:image\"]").first()
                if (documents != null) {
                    val imageUrl = documents.attr("content").toString()
                    details.imageUrl = imageUrl
                }
            } catch (_: Exception) {
            }
            try {
                val documents = doc.select("meta[property=\"og:title\"]").first()
                if (documents != null) {
                    val title = documents.attr("content").toString()
                    details.title = title
                }
            } catch (_: Exception) {
            }

            // Entries are added high first, so options appear in the order high then low. If
            // neither URL is found, no video option is added.
            val jsonArray = JSONArray()
            if (!highUrl.isNullOrEmpty()) {
                val json = JSONObject()
                json.put("url", highUrl)
                json.put("label", "High Quality")
                jsonArray.put(json)
            }
            if (!lowUrl.isNullOrEmpty()) {
                val json = JSONObject()
                json.put("url", lowUrl)
                json.put("label", "Low Quality")
                jsonArray.put(json)
            }
            // Unlike the mp4-only filter elsewhere, every found URL becomes an option here, even
            // when its extension resolves to an empty string.
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray[i] as JSONObject
                val videoDownload = item.getString("url")
                var extension = ""
                try {
                    extension = videoDownload?.let {
                        MimeTypeMap.getFileExtensionFromUrl(
                            videoDownload
                        )
                    }.orEmpty()

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val label = item.getString("label")
                val header = JSONObject()
                header.put("Referer", referer)
                header.put("Cookie", cookie)
                downloadOptions.add(
                    DownloadOption(
                        downloadUrl = videoDownload,
                        label = label,
                        fileType = MediaCategory.VIDEO.fileType,
                        fileExt = extension,
                        "",
                        0L,
                        "",
                        requestHeaders = header,
                        imageUrl = details.imageUrl,
                    )
                )

            }
            // A cover option is added only after at least one video. No image option can exist
            // yet, so the inner count check always passes.
            if (details.downloadOptions.count { it.fileType == MediaCategory.VIDEO.fileType } > 0) {
                try {
                    if (downloadOptions.count { it.fileType == MediaCategory.IMAGE.fileType } < 1) {
                        if (!details.imageUrl.isNullOrEmpty()) {
                            downloadOptions.add(
                                DownloadOption(
                                    downloadUrl = details.imageUrl,
                                    label = "Video Cover Photo",
                                    fileType = MediaCategory.IMAGE.fileType,
                                    fileExt = details.imageUrl?.let {
                                        MimeTypeMap.getFileExtensionFromUrl(
                                            details.imageUrl
                                        )
                                    }.orEmpty(),
                                    "",
                                    0L,
                                    "",
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.d(e)
                }
            }

            // The id was computed before the fetch, so a malformed URL fails before any network
            // request.
            details.webId = webId
            // The page's duration is not read, so duration is 0 and the text is "00:00".
            details.duration = 0
            details.durationStr = DateUtils.formatElapsedTime(0L)
            details.downloadOptions = downloadOptions
            details.isSuccess = true

        } catch (e: Exception) {
            ErrorLogger.d(e)
        }
        return details
    }


    /**
     * Returns the body and urlItem.cookie. A non-2xx response gives a null body, and request
     * exceptions propagate.
     */
    fun fetchPage(urlItem: UrlItem): Pair<String?, String?> {
        try {
            // newBuilder reuses the shared client's configuration and applies tighter timeouts
            // only to this fetch.
            val builder: OkHttpClient.Builder = AppConfig.httpClient.newBuilder()
                .connectTimeout(8L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS)
            // The jar is installed only when the item has no cookies. Otherwise the shared
            // client's jar applies, existing urlItem.cookie is not sent on this request, and it is
            // returned as is.
            if (urlItem.cookie.isEmpty()) {
                // A new map per call, so cookies persist only across this fetch and its redirects.
                val cookies = HashMap<String, List<Cookie>>()
                builder.cookieJar(
                    XnxxCookieStore(
                        cookies,
                        urlItem,
                    )
                )
            }
            val okHttpClient: OkHttpClient = builder.build()
            val request = Request.Builder().addHeader("Referer", "${source.baseUrl}/")
                .addHeader(
                    "User-Agent",
                    UserAgents.userAgent()
                )
                .addHeader("cache-control", "no-cache").url(urlItem.url).build()
            val response = okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                // Non-2xx gives a null body with an empty cookie string, which resolve treats as
                // an early, unsuccessful return.
                return null to ""
            }
            val html = response.body?.string()
            response.body?.close()
            // The cookie is read after execution, so it includes values appended by the jar during
            // the response and any redirects.
            return html to urlItem.cookie
        } catch (e: Exception) {
            throw e
        }
    }


    /**
     * Serves the last cookies saved per host and appends each received cookie to urlItem.cookie
     * as "cookie;" text.
     */
    class XnxxCookieStore(
        private val cookieMap: HashMap<String, List<Cookie>>,
        private val urlItem: UrlItem,
    ) : CookieJar {
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // Hosts without saved cookies get an empty list, so no cookies are sent to them.
            return cookieMap[url.host] ?: ArrayList()
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // The stored list per host is replaced on each save, while urlItem.cookie only grows.
            this.cookieMap[url.host] = cookies
            for (cookie in cookies) {
                // For example, cookies s=1 then s=2 received in two responses leave "s=1;s=2;" in
                // urlItem.cookie.
                urlItem.cookie += "${cookie.name}=${cookie.value};"
            }
        }
    }
}
