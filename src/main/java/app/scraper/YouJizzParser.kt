package app.scraper

import android.net.Uri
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
import app.html.HtmlParser
import app.logging.ErrorLogger
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import yd.k_2
import yd.l_2
import yd.s_2
import yd.v_2
import yd.x_2

/**
 * Turns a YouJizz page URL into one video option per mp4 entry of the page's dataEncodings array,
 * plus one cover photo option.
 */
class YouJizzParser : Downloader {

    /**
     * Both sources come from the same SiteId, so getBackupSource returns the same site info as
     * getSource.
     */
    private val primarySource = SiteId.YOUJIZZ.toSiteInfo()
    private val secondarySource = SiteId.YOUJIZZ.toSiteInfo()

    override fun getSource(): SiteInfo = primarySource
    override fun getBackupSource(): SiteInfo = secondarySource

    override suspend fun resolve(source: UrlItem, isBackup: Boolean): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val datas = DownloadDatas(sourceUrl = source.url, downloadOptions = downloadOptions)

        val referer = "${primarySource.baseUrl}/"
        try {

            // This is null when the URL has no "viewkey" parameter, and webId is then set to null.
            val webpageId = Uri.parse(source.url).getQueryParameter("viewkey")

            val stringPair = fetchPage(source)
            val html = stringPair.first
            val cookie = stringPair.second
            if (html == null) {
                return datas
            }

            val document = HtmlParser.parse(html)
            // The "];" delimiter cuts off the closing bracket, so "]" is appended back. For
            // example, "var dataEncodings = [{a},{b}];" yields "[{a},{b}" + "]". When the marker
            // is absent the text is just "]", JSONArray throws and resolve ends unsuccessful.
            val encodings = html.substringAfter("var dataEncodings = ", "").substringBefore("];", "") + "]"
            val array = JSONArray(encodings)

            try {
                val select = document.select("meta[property=\"og:image\"]")
                if (select?.first() != null) {
                    datas.imageUrl = select.first()?.attr("content").toString()
                }
            } catch (e: Exception) {
            }

            try {
                val selectTitle = document.select("meta[property=\"og:title\"]")
                if (selectTitle?.first() != null) {
                    datas.title = selectTitle.first()?.attr("content").toString()
                }
            } catch (e: Exception) {
            }

            for (i in 0 until array.length()) {
                // A non-object element throws here, and that ends the whole resolve.
                val jsonObject = array[i] as JSONObject

                // download URL built from the quality item's file name
                val itemUrl = com.facebook.internal.f.a(jsonObject.getString("filename"), null, null, 6)

                // The extension is empty for an empty URL or when the lookup throws.
                val itemExt = if (itemUrl.isNullOrEmpty()) "" else try {
                    MimeTypeMap.getFileExtensionFromUrl(itemUrl)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    ""
                }

                // Only mp4 entries become options. Any other extension, including an empty one, is
                // skipped.
                if (itemExt != "mp4") continue

                val itemLabel = jsonObject.getString("name")

                val headers = JSONObject()
                headers.put("Referer", referer)
                // Every option gets the same cookie string returned by fetchPage.
                headers.put("Cookie", cookie)

                val downloadableOption = DownloadOption(
                    itemUrl,
                    itemLabel,
                    MediaCategory.VIDEO.fileType,
                    itemExt,
                    "", 0, "",
                    headers = headers,
                    thumbnail = datas.imageUrl
                )
                downloadOptions.add(downloadableOption)
            }

            val videoArray =
                datas.downloadOptions.filter { it.fileType == MediaCategory.VIDEO.fileType }
            // A cover photo option is added only when a video option exists, imageUrl is non-empty
            // and no image option is present yet.
            if (videoArray.isNotEmpty()) {
                try {
                    val photos =
                        downloadOptions.filter { it.fileType == MediaCategory.IMAGE.fileType }
                    if (datas.imageUrl.isNullOrEmpty() == false && photos.size < 1) {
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
            // These are set last, so isSuccess is true only when every step above finished.
            datas.webId = webpageId
            datas.duration = 0
            // duration text for a zero duration
            datas.durationStr = com.facebook.internal.f.O.k(0)
            datas.downloadOptions = downloadOptions
            datas.isSuccess = true

        } catch (e: Exception) {
            ErrorLogger.instance.d(e)
        }

        return datas
    }


    class YouJizzCookieJar(
        private val cookieStore: HashMap<String, List<k_2>>,
        private val urlItem: UrlItem
    ) : l_2 {
        // cookies stored for the URL's host
        override fun a(url: s_2): List<k_2> {
            return cookieStore[url.e] ?: arrayListOf()
        }

        // stores the host's cookies and appends them to the item's cookie string
        override fun b(url: s_2, cookies: List<k_2>) {
            cookieStore[url.e] = cookies
            for (cookie in cookies) {
                // This appends each cookie's string form plus ";" and never replaces earlier text.
                urlItem.cookie += cookie.toString() + ";"
            }
        }
    }
    /**
     * Returns the body and the item's cookie after the request. An unsuccessful response gives two
     * empty strings.
     */
    fun fetchPage(urlItem: UrlItem): Pair<String?, String> {
        val url = urlItem.url
        val clientBuilder = AppConfig.clientBuilderProvider.get()
        // timeouts
        clientBuilder.b(8L)
        clientBuilder.e(10L, TimeUnit.SECONDS)
        if (urlItem.cookie.isEmpty()) {
            // cookie jar that collects the page's cookies into the item
            clientBuilder.j = YouJizzCookieJar(HashMap(), urlItem)
        }

        val client = v_2(clientBuilder)
        val request = x_2.a_2()
        request.a("Referer", "${primarySource.baseUrl}/")
        request.a("User-Agent", UserAgents.userAgent())
        request.a("cache-control", "no-cache")
        request.g(url)
        val response = com.ironsource.adapters.ironsource.a_2.n(client, request.b(), false)
        // unsuccessful response
        if (!response.D()) {
            return Pair("", "")
        }
        // response body
        val html = response.g?.string()
        // The body is read fully into a string before being closed.
        response.g?.close()
        return Pair(html, urlItem.cookie)
    }

}
