/*
 * Resolves a video page URL into a DownloadDatas whose options point at MP4 files listed by a
 * separate JSON request. resolve first calls fetchPageWithCookies, which loads the page and, when
 * urlItem has no cookie string, collects response cookies into urlItem.cookie through a
 * PornhubCookieStore. It then takes the JSON list URL from urlItem.params or from VideoUrlParser.
 * fetchMp4List fetches that list, sending the page URL as Referer along with the collected
 * cookies. Each list entry becomes a video option, and the cover image is added last; a failed
 * fetch, an unparsable list or any thrown exception ends resolve without setting isSuccess.
 */
package app.scraper

import android.net.Uri
import android.text.format.DateUtils
import android.webkit.MimeTypeMap
import app.config.AppConfig
import app.downloader.Downloader
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import app.download.utils.UserAgents
import app.parser.VideoUrlParser
import app.logging.ErrorLogger
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Request
import java.util.concurrent.TimeUnit

class PornhubSource() : Downloader {

    /**
     * Both properties hold the same site info; only source.baseUrl is used in this class, to build
     * the site-root Referer.
     */
    override val source: SiteInfo = SiteId.PRNHUB.siteInfo
    override val backupSource: SiteInfo = SiteId.PRNHUB.siteInfo

    // Keeps cookies per host and appends every received cookie to the url item.
    class PornhubCookieStore(
        private val cookieMap: HashMap<String, List<Cookie>>,
        private val urlItem: UrlItem
    ) :
        CookieJar {
        /**
         * Returns an empty list when nothing is stored under url.host, so callers never receive null.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // Lookup is by exact host string, so cookies saved for one host are not offered to a
            // subdomain of it.
            val cookies = cookieMap[url.host]
            return cookies ?: ArrayList()
        }

        /**
         * Each call replaces the stored list for its key but keeps appending to urlItem.cookie,
         * so repeated cookies are duplicated in that string.
         */
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookieMap[url.host] = cookies
            cookies.forEach {
                // Entries are written as name=value; with no space, so cookies a=1 and b=2 give
                // a=1;b=2;.
                urlItem.cookie += "${it.name}=${it.value};"
            }
        }
    }

    override suspend fun resolve(urlItem: UrlItem, useCache: Boolean): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val downloadDatas = DownloadDatas(pageUrl = urlItem.url, downloadOptions = downloadOptions)
        // This site-root Referer is attached to each video option for later downloads; the list
        // request uses the page URL instead.
        val phReferer = "${source.baseUrl}/"
        try {
            // videoId is null when the URL has no viewkey query parameter, and it is stored as
            // webId without a check.
            val videoId = Uri.parse(urlItem.url).getQueryParameter("viewkey")
            // Blocking network call on the caller's thread; the returned cookie string is the one
            // later sent with the list request.
            val pair = fetchPageWithCookies(urlItem)
            val responseHtml = pair.first
            val cookies = pair.second

            // A failed page fetch returns the empty result before any params lookup or list
            // request is made.
            if (responseHtml == null) return downloadDatas
            val document = Jsoup.parse(responseHtml)

            // A request URL already saved in urlItem.params is reused. The page HTML is searched
            // only when the saved value is absent or empty, and the lookup then gives "".
            val savedFoundedMp4VideosRequestUrl = urlItem.params["foundedMp4VideosRequestUrl"] ?: ""

            // The chosen URL is not written back to urlItem.params, so a later call searches the
            // HTML again unless something else saves it.
            val mp4VideosRequestUrl =
                if (savedFoundedMp4VideosRequestUrl.isNullOrEmpty()) VideoUrlParser.findMp4VideosUrl(responseHtml)
                else savedFoundedMp4VideosRequestUrl

            val mp4VideoListJsonString = fetchMp4List(
                urlItem,
                mp4VideosRequestUrl,
                cookies
            )

            // A failed list request returns unsuccessful.
            val mp4VideoList =
                if (mp4VideoListJsonString != null) JSONArray(mp4VideoListJsonString) else return downloadDatas

            // The meta lookups swallow their own exceptions so a missing tag cannot stop option
            // building.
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
                // An entry that is not a JSON object, or that lacks videoUrl or quality, throws
                // and aborts the whole resolve, so isSuccess stays unset even if earlier entries
                // parsed.
                val mp4Video = mp4VideoList.get(i) as JSONObject
                val downloadUrl = mp4Video.getString("videoUrl")
                val fileType = try {
                    MimeTypeMap.getFileExtensionFromUrl(downloadUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
                // Removes every p and then appends one, so a quality of 720 and a quality of 720p
                // both become 720p.
                val resolution =
                    mp4Video.getString("quality").replace("p", "") + "p"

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
                    // This block runs only when at least one option matches the video type; a
                    // failure inside is logged and the video options stay.
                    try {
                        val imageCount =
                            downloadOptions.filter { it.fileType == MediaCategory.IMAGE.fileType }
                                .count()
                        // This check covers the !! below; an empty or missing cover URL adds no
                        // image option.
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
                                    0L,
                                    ""
                                )
                            )
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logger.logError(e)
                    }
                }

            downloadDatas.webId = videoId
            downloadDatas.duration = 0
            // Duration is always 0 here, so formatElapsedTime yields 00:00.
            downloadDatas.durationStr = DateUtils.formatElapsedTime(0L)
            // Reassigning makes the result hold the filled list, whatever the constructor did with
            // the list passed to it.
            downloadDatas.downloadOptions = downloadOptions
            // isSuccess is set only on this path; every early return and every caught exception
            // leave it at its initial value.
            downloadDatas.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.logger.logError(e)
        }
        return downloadDatas
    }

    /**
     * Returns the JSON text of the MP4 list, or null for a non-success status or a missing body;
     * network errors propagate to resolve's catch.
     */
    fun fetchMp4List(
        urlItem: UrlItem,
        mp4VideosRequestUrl: String,
        cookies: String
    ): String? {
        val clientBuilder = AppConfig.httpClient.newBuilder()
        clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
        // No cookie jar is attached, so cookies set by the list response are not recorded; the
        // caller's string goes only into the explicit Cookie header.
        val client = clientBuilder.build()
        val mp4VideosRequestBuilder = Request.Builder()
        // The Referer here is the page URL itself, unlike the site-root Referer sent by the page
        // fetch.
        mp4VideosRequestBuilder.addHeader("Referer", urlItem.url)
        mp4VideosRequestBuilder.addHeader(
            "User-Agent",
            UserAgents.userAgent()
        )
        mp4VideosRequestBuilder.addHeader("cache-control", "no-cache")
        mp4VideosRequestBuilder.addHeader("Cookie", cookies)
        // url() throws IllegalArgumentException for a string that is not an http or https URL,
        // such as an empty one, and resolve catches and logs it.
        mp4VideosRequestBuilder.url(mp4VideosRequestUrl)
        val mp4VideosRequest = mp4VideosRequestBuilder.build()
        val mp4VideosResponse = client.newCall(
            mp4VideosRequest).execute()
        // Closing the unsuccessful response releases its connection before returning null.
        if (!mp4VideosResponse.isSuccessful) { mp4VideosResponse.close(); return null }
        val mp4VideoListJsonString = mp4VideosResponse.body?.string()
        mp4VideosResponse.body?.close()
        return mp4VideoListJsonString
    }

    /**
     * The Referer is the site root, source.baseUrl. A non-success response
     * returns (null, "").
     */
    fun fetchPageWithCookies(urlItem: UrlItem): Pair<String?, String> {
        // Unlike the list request, the page fetch sends the site root as its Referer.
        val phReferer = "${source.baseUrl}/"
        val clientBuilder = AppConfig.httpClient.newBuilder()
        clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
        // The store is attached only when the item has no cookies yet; otherwise the existing
        // urlItem.cookie is returned unchanged, and no Cookie header is added to this request.
        if (urlItem.cookie.isEmpty()) {
            val cookieStore = HashMap<String, List<Cookie>>()
            clientBuilder.cookieJar(PornhubCookieStore(cookieStore, urlItem))
        }
        val client = clientBuilder.build()
        val requestBuilder = Request.Builder()
        requestBuilder.addHeader("Referer", phReferer)
        requestBuilder.addHeader(
            "User-Agent",
            UserAgents.userAgent()
        )
        requestBuilder.addHeader("cache-control", "no-cache")
        requestBuilder.url(urlItem.url)
        val request = requestBuilder.build()
        // A blocking call; with the store attached, OkHttp hands cookies from this response and
        // any redirects to saveFromResponse.
        val response = client.newCall(request)
            .execute()
        if (!response.isSuccessful) { response.close(); return Pair(null, "") }
        val result = response.body?.string()
        response.body?.close()
        // urlItem.cookie is read after execute, so it includes anything the jar appended during
        // this call.
        return Pair(result, urlItem.cookie)
    }

}
