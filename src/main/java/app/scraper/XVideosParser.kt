/*
 * Turns a video page into download choices. resolve strips the query from the item's URL and
 * fetches the page through fetchPage. It then reads the high and low video URLs and the thumbnail
 * from inline player-script calls, using Open Graph meta tags for a missing image and for the
 * title. Each video URL becomes a VIDEO option with Referer and Cookie headers, followed by a
 * cover-photo IMAGE option when an image URL is known. fetchPage and XVideosCookieJar share the
 * UrlItem: the jar appends response cookies to urlItem.cookie, and fetchPage returns that string
 * with the body.
 */
package app.scraper

import android.text.format.DateUtils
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
import org.jsoup.Jsoup
import app.logging.ErrorLogger
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Request

class XVideosParser : Downloader {

    /**
     * Both sources come from the same site id, so the primary and backup resolve to the same site
     * info.
     */
    private val primarySource = SiteId.XVIDEOS.toSiteInfo()
    private val secondarySource = SiteId.XVIDEOS.toSiteInfo()

    override val source: SiteInfo get() = primarySource
    override val backupSource: SiteInfo get() = secondarySource

    /**
     * Always returns datas. A null page body returns early, and any thrown exception is logged; in
     * both cases isSuccess is never set to true.
     */
    override suspend fun resolve(urlItem: UrlItem, isBackup: Boolean): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val datas = DownloadDatas(pageUrl = urlItem.url, downloadOptions = downloadOptions)

        val referer = "${primarySource.baseUrl}/"
        try {
            // Drops everything from the first "?" on, so "…/video123/title?x=1" becomes
            // "…/video123/title". Writing it back into urlItem also changes the URL the caller
            // holds.
            var url = urlItem.url
            val index = url.indexOf("?")
            if (index > -1) {
                url = url.substring(0, index)
            }
            urlItem.url = url

            val webpageId = url.replace("https://", "").replace("http://", "").split("/")[url.replace("https://", "")
                .replace("http://", "").split("/").size - 2].replace("video", "")

            // Must run after urlItem.url is rewritten, since fetchPage reads it.
            val stringPair = fetchPage(urlItem)
            val html = stringPair.first
            val cookie = stringPair.second
            if (html == null) {
                return datas
            }

            val document = Jsoup.parse(html)

            // Both substring calls default to "", so a page without the player call yields an
            // empty URL rather than throwing. The URL is the text between the opening "('" and the
            // next "');".
            val highUrl = html.substringAfter("html5player.setVideoUrlHigh('", "").substringBefore("');", "").trim()
            val lowUrl = html.substringAfter("html5player.setVideoUrlLow('", "").substringBefore("');", "").trim()
            try {
                datas.imageUrl = html.substringAfter("html5player.setThumbUrl('", "").substringBefore("');", "").trim()
            } catch (e: Exception) {
            }

            // The og:image tag is consulted only when the player script gave no thumbnail.
            if (datas.imageUrl.isNullOrEmpty()) {
                try {
                    val select = document.select("meta[property=\"og:image\"]")
                    if (select?.first() != null) {
                        datas.imageUrl = select.first()?.attr("content").toString()
                    }
                } catch (e: Exception) {
                }
            }

            try {
                val selectTitle = document.select("meta[property=\"og:title\"]")
                if (selectTitle?.first() != null) {
                    datas.title = selectTitle.first()?.attr("content").toString()
                }
            } catch (e: Exception) {
            }

            // Collects the found URLs as {url, label} objects, high first, so the options below
            // keep that order; an empty URL adds no entry.
            val array = JSONArray()
            if (highUrl.isNotEmpty()) {
                val jsonObject = JSONObject()
                jsonObject.put("url", highUrl)
                jsonObject.put("label", "High Quality")
                array.put(jsonObject)
            }
            if (lowUrl.isNotEmpty()) {
                val jsonObject = JSONObject()
                jsonObject.put("url", lowUrl)
                jsonObject.put("label", "Low Quality")
                array.put(jsonObject)
            }

            for (i in 0 until array.length()) {
                val jsonObject = array[i] as JSONObject

                val itemUrl = jsonObject.getString("url")
                var itemExt = ""
                try {
                    // getFileExtensionFromUrl reads the extension from the URL path, so
                    // "…/clip.mp4?e=1" gives "mp4". It returns "" when there is none.
                    itemExt = MimeTypeMap.getFileExtensionFromUrl(itemUrl ?: "")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                val itemLabel = jsonObject.getString("label")

                val headers = JSONObject()
                headers.put("Referer", referer)
                // Every video option carries the Referer and the cookie string from fetchPage,
                // which is empty when no cookies were collected.
                headers.put("Cookie", cookie)

                val downloadableOption = DownloadOption(
                    itemUrl,
                    itemLabel,
                    MediaCategory.VIDEO.fileType,
                    itemExt,
                    "", 0, "",
                    requestHeaders = headers,
                    imageUrl = datas.imageUrl
                )
                downloadOptions.add(downloadableOption)
            }

            // The cover option needs at least one video option. The loop above adds only VIDEO
            // options, so photos is empty here and that check never blocks.
            val videoArray =
                datas.downloadOptions.filter { it.fileType == MediaCategory.VIDEO.fileType }
            if (videoArray.isNotEmpty()) {
                try {
                    val photos =
                        downloadOptions.filter { it.fileType == MediaCategory.IMAGE.fileType }
                    if (datas.imageUrl.isNullOrEmpty() == false && photos.size < 1) {
                        // The cover-photo option is built without requestHeaders, unlike the video
                        // options.
                        downloadOptions.add(
                            DownloadOption(
                                datas.imageUrl,
                                "Video Cover Photo",
                                MediaCategory.IMAGE.fileType,
                                try {
                                    MimeTypeMap.getFileExtensionFromUrl(datas.imageUrl ?: "")
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()
                                    ""
                                },
                                "",
                                0,
                                ""
                            )
                        )
                    }
                } catch (e: Exception) {
                    ErrorLogger.instance.d(e)
                }
            }
            datas.webId = webpageId
            datas.duration = 0
            // duration text for a zero duration
            datas.durationStr = DateUtils.formatElapsedTime(0L)
            datas.downloadOptions = downloadOptions
            // Reached whenever nothing above threw, even when no video option was found.
            datas.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.instance.d(e)
        }

        return datas
    }


    /**
     * Holds cookies per host for one client. It mirrors each saved cookie into the item as
     * "name=value;" text, and fetchPage returns that text as the cookie.
     */
    class XVideosCookieJar(
        private val cookieStore: HashMap<String, List<Cookie>>,
        private val urlItem: UrlItem
    ) : CookieJar {
        // cookies stored for the URL's host
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // A host with nothing stored gets an empty list, so the first request sends no cookies
            // from this jar.
            return cookieStore[url.host] ?: arrayListOf()
        }

        // stores the host's cookies and appends them to the item's cookie string
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Replaces the host's earlier list, so only the latest response's cookies go back to
            // that host, while urlItem.cookie keeps every one seen.
            cookieStore[url.host] = cookies
            for (cookie in cookies) {
                // This appends each cookie's name=value plus ";" and never replaces earlier text,
                // so repeated responses keep growing the cookie.
                urlItem.cookie += cookie.name + "=" + cookie.value + ";"
            }
        }
    }

    /**
     * Returns the body and the item's cookie after the request, including any the jar appended. An
     * unsuccessful response gives a null body.
     */
    fun fetchPage(urlItem: UrlItem): Pair<String?, String> {
        val url = urlItem.url
        // Builds a per-call client from the shared app client, overriding only timeouts and
        // possibly the cookie jar.
        val clientBuilder = AppConfig.httpClient.newBuilder()
        // timeouts
        clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
        // A fresh jar is installed only while the item has no cookie yet. Otherwise the returned
        // cookie is the item's existing string, unchanged by this call.
        if (urlItem.cookie.isEmpty()) {
            // cookie jar that collects the page's cookies into the item
            clientBuilder.cookieJar(XVideosCookieJar(HashMap(), urlItem))
        }

        val client = clientBuilder.build()
        val request = Request.Builder()
        request.addHeader("Referer", "${primarySource.baseUrl}/")
        request.addHeader("User-Agent", UserAgents.userAgent())
        request.addHeader("cache-control", "no-cache")
        request.url(url)
        // execute() blocks the calling thread and throws on network failure or timeout; resolve's
        // outer catch logs that.
        val response = client.newCall(request.build()).execute()
        // unsuccessful response
        if (!response.isSuccessful) {
            response.close()
            return Pair(null, "")
        }
        // response body
        val html = response.body?.string()
        response.body?.close()
        return Pair(html, urlItem.cookie)
    }

}
