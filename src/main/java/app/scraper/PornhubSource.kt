package app.scraper

import android.net.Uri
import android.webkit.MimeTypeMap
import ab.AppConfig
import app.downloader.Downloader
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import org.json.JSONArray
import org.json.JSONObject
import se.HtmlParser
import app.download.utils.UserAgents
import w3.VideoUrlParser
import ze.ErrorLogger
import java.util.concurrent.TimeUnit

class PornhubSource() : Downloader {

    override val siteConfig: SiteInfo = SiteId.PRNHUB.siteInfo
    override val mirrorConfig: SiteInfo = SiteId.PRNHUB.siteInfo

    // Keeps cookies per host and appends every received cookie to the url item.
    class PornhubCookieStore(
        private val cookieMap: HashMap<String, List<yd.k_2>>,
        private val urlItem: UrlItem
    ) :
        yd.l_2 {
        /**
         * Returns an empty list when nothing is stored under url.e, so callers never receive null.
         */
        override fun a(url: yd.s_2): List<yd.k_2> {
            val cookies = cookieMap[url.e]
            return cookies ?: ArrayList()
        }

        /**
         * Each call replaces the stored list for its key but keeps appending to urlItem.cookies,
         * so repeated cookies are duplicated in that string.
         */
        override fun b(url: yd.s_2, cookies: List<yd.k_2>) {
            cookieMap[url.e] = cookies
            cookies.forEach {
                urlItem.cookies += "$it;"
            }
        }
    }

    /**
     * Errors are logged rather than thrown. isSuccess becomes true only after every step below has
     * run.
     */
    override suspend fun resolve(urlItem: UrlItem, useCache: Boolean): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val downloadDatas = DownloadDatas(requestUrl = urlItem.url, downloadOptions = downloadOptions)
        val phReferer = "${siteConfig.baseUrl}/"
        try {
            val videoId = Uri.parse(urlItem.url).getQueryParameter("viewkey")
            val pair = fetchPageWithCookies(urlItem)
            val responseHtml = pair.first
            val cookies = pair.second

            // A non-success page fetch yields "", not null, so parsing continues on an empty page.
            if (responseHtml == null) return downloadDatas
            val document = HtmlParser.parse(responseHtml)

            // A request URL already saved in urlItem.json is reused. The page HTML is searched
            // only when the saved value is absent or empty, and optString then returns "".
            val savedFoundedMp4VideosRequestUrl = urlItem.json.optString("foundedMp4VideosRequestUrl", "")

            val mp4VideosRequestUrl =
                if (savedFoundedMp4VideosRequestUrl.isNullOrEmpty()) VideoUrlParser.findMp4VideosUrl(responseHtml)
                else savedFoundedMp4VideosRequestUrl

            // The cookies captured by the page fetch are sent explicitly on this second request.
            val mp4VideoListJsonString = fetchMp4List(
                urlItem,
                mp4VideosRequestUrl,
                cookies
            )

            // A failed list request gives an empty array. No video or cover options are added, yet
            // the resolve still reports success.
            val mp4VideoList =
                if (mp4VideoListJsonString != null) JSONArray(mp4VideoListJsonString) else JSONArray()

            // The cover and title lookups each catch their own errors, so a missing tag leaves
            // only that field unset.
            try {
                val coverUrl = document.select("meta[property=\"og:image\"]").first()
                if (coverUrl != null)
                    downloadDatas.imageUrl = coverUrl.attr("content")
            } catch (e: Exception) {
            }

            try {
                val titleElement = document.select("meta[property=\"og:title\"]").first()
                if (titleElement != null)
                    downloadDatas.title = titleElement.attr("content")
            } catch (e: Exception) {
            }


            for (i in 0 until mp4VideoList.length()) {
                // Each entry must be a JSONObject holding "videoUrl" and "quality". Anything else
                // throws into the outer catch, which discards all options and leaves isSuccess
                // false.
                val mp4Video = mp4VideoList.get(i) as JSONObject
                val downloadUrl = mp4Video.getString("videoUrl")
                val fileType = try {
                    MimeTypeMap.getFileExtensionFromUrl(downloadUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
                // Strips every "p" and then appends one, so "720" and "720p" both become "720p".
                val resolution =
                    mp4Video.getString("quality").replace("p", "") + "p"

                // Each video option carries the site-root Referer and the captured cookie string
                // for the download request.
                downloadOptions.add(
                    DownloadOption(
                        downloadUrl,
                        resolution,
                        MediaCategory.VIDEO.fileType,
                        fileType,
                        "",
                        0L,
                        "",
                        JSONObject(mapOf("Referer" to phReferer, "Cookie" to cookies)),
                        downloadDatas.imageUrl
                    )
                )
            }
            // Adds the cover image as an option when videos were found and no image option exists yet.
            downloadDatas.downloadOptions.filter { it.fileType == MediaCategory.VIDEO.fileType }
                .count()
                .takeIf { it > 0 }?.let {
                    try {
                        val imageCount =
                            downloadOptions.filter { it.fileType == MediaCategory.IMAGE.fileType }
                                .count()
                        // At most one cover option is added. The empty check also makes the !!
                        // below non-null.
                        if (!downloadDatas.imageUrl.isNullOrEmpty() && imageCount < 1)
                        {
                            val fileType2 = try {
                                MimeTypeMap.getFileExtensionFromUrl(downloadDatas.imageUrl)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }
                            downloadOptions.add(
                                    DownloadOption(
                                    downloadDatas.imageUrl!!,
                                    "Video Cover Photo",
                                    MediaCategory.IMAGE.fileType,
                                    fileType2,
                                    "",
                                    "",
                                    null
                                )
                            )
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logger.logError(e)
                    }
                }

            // This is null when the URL lacks a "viewkey" query parameter.
            downloadDatas.webId = videoId
            // Duration is not read from the page. It is always 0, and durationStr is derived from
            // that 0.
            downloadDatas.duration = 0
            downloadDatas.durationStr = com.facebook.internal.f.O.k(0)
            downloadDatas.downloadOptions = downloadOptions
            downloadDatas.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.logger.logError(e)
        }
        return downloadDatas
    }

    /**
     * Returns the list body, or null on a non-success response. The Referer here is the video page
     * URL itself, not the site root.
     */
    fun fetchMp4List(
        urlItem: UrlItem,
        mp4VideosRequestUrl: String,
        cookies: String
    ): String? {
        val clientBuilder = AppConfig.httpClientBuilder()
        clientBuilder.b(8L)
        clientBuilder.e(10L, TimeUnit.SECONDS)
        val client = yd.v_2(clientBuilder)
        val mp4VideosRequestBuilder = yd.x_2.a_2()
        mp4VideosRequestBuilder.a("Referer", urlItem.url)
        mp4VideosRequestBuilder.a(
            "User-Agent",
            UserAgents.userAgent()
        )
        mp4VideosRequestBuilder.a("cache-control", "no-cache")
        mp4VideosRequestBuilder.a("Cookie", cookies)
        mp4VideosRequestBuilder.g(mp4VideosRequestUrl)
        val mp4VideosRequest = mp4VideosRequestBuilder.b()
        val mp4VideosResponse = com.ironsource.adapters.ironsource.a_2.n(client,
            mp4VideosRequest, false)
        if (!mp4VideosResponse.D()) return null
        val mp4VideoListJsonString = mp4VideosResponse.g?.string()
        mp4VideosResponse.g?.close()
        return mp4VideoListJsonString
    }

    /**
     * epornerReferer here holds this source's own siteConfig.baseUrl. A non-success response
     * returns ("", "").
     */
    fun fetchPageWithCookies(urlItem: UrlItem): Pair<String?, String> {
        val epornerReferer = "${siteConfig.baseUrl}/"
        val clientBuilder = AppConfig.httpClientBuilder()
        clientBuilder.b(8L)
        clientBuilder.e(10L, TimeUnit.SECONDS)
        // The store is attached only while the item has no cookies, so cookies are captured on the
        // first fetch only.
        if (urlItem.cookies.isEmpty()) {
            val cookieStore = HashMap<String, List<yd.k_2>>()
            clientBuilder.j = PornhubCookieStore(cookieStore, urlItem)
        }
        val client = yd.v_2(clientBuilder)
        val requestBuilder = yd.x_2.a_2()
        requestBuilder.a("Referer", epornerReferer)
        requestBuilder.a(
            "User-Agent",
            UserAgents.userAgent()
        )
        requestBuilder.a("cache-control", "no-cache")
        requestBuilder.g(urlItem.url)
        val request = requestBuilder.b()
        val response = com.ironsource.adapters.ironsource.a_2.n(client, request,
            false)
        if (!response.D()) return Pair("", "")
        val result = response.g?.string()
        response.g?.close()
        // The cookies are read after the request, so they include what the store appended during
        // it.
        return Pair(result, urlItem.cookies)
    }

}
