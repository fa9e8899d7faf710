/*
 * Turns a video page into download choices. It fetches the page through fetchPage and parses the
 * dataEncodings array from its inline script, keeping only entries whose file URL has an mp4
 * extension. Image and title come from Open Graph meta tags. Each kept entry becomes a VIDEO
 * option with Referer and Cookie headers, followed by a cover-photo IMAGE option when an image URL
 * exists. YouJizzCookieJar appends response cookies to the shared UrlItem, and fetchPage returns
 * that string with the body.
 */
package app.scraper

import android.net.Uri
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

class YouJizzParser : Downloader {

    /**
     * Both sources come from the same site id, so primary and backup resolve to the same site
     * info.
     */
    private val primarySource = SiteId.YOUJIZZ.toSiteInfo()
    private val secondarySource = SiteId.YOUJIZZ.toSiteInfo()

    override val source: SiteInfo get() = primarySource
    override val backupSource: SiteInfo get() = secondarySource

    /**
     * Always returns datas. isSuccess becomes true only when every step below finishes without
     * throwing.
     */
    override suspend fun resolve(urlItem: UrlItem, isBackup: Boolean): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val datas = DownloadDatas(pageUrl = urlItem.url, downloadOptions = downloadOptions)

        val referer = "${primarySource.baseUrl}/"
        try {

            // getQueryParameter returns null when the URL has no viewkey, and that null is stored
            // as webId.
            val webpageId = Uri.parse(urlItem.url).getQueryParameter("viewkey")

            val stringPair = fetchPage(urlItem)
            val html = stringPair.first
            val cookie = stringPair.second
            // For an unsuccessful response, fetchPage returns an empty body rather than null, so
            // that case continues past this check. The missing marker then leaves "]" to parse,
            // which JSONArray rejects, and the outer catch logs it.
            if (html == null) {
                return datas
            }

            val document = Jsoup.parse(html)
            // Takes the text after "var dataEncodings = " up to the first "];" and re-adds the "]"
            // that substringBefore cut off: "var dataEncodings = [{…}];" gives "[{…}]". A "];"
            // inside an entry would cut the array short and make parsing throw.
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
                val jsonObject = array[i] as JSONObject

                // download URL built from the quality item's file name
                val itemUrl = jsonObject.getString("filename").let { if (it.startsWith("//")) "https:$it" else it }

                val itemExt = if (itemUrl.isNullOrEmpty()) "" else try {
                    MimeTypeMap.getFileExtensionFromUrl(itemUrl)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    ""
                }

                // Entries with any other extension, including an empty one from a failed lookup,
                // produce no option.
                if (itemExt != "mp4") continue

                val itemLabel = jsonObject.getString("name")

                val headers = JSONObject()
                headers.put("Referer", referer)
                // Each video option carries the Referer and the cookie string returned by
                // fetchPage.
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

            val videoArray =
                datas.downloadOptions.filter { it.fileType == MediaCategory.VIDEO.fileType }
            // The cover option needs at least one kept mp4 entry. photos is always empty here,
            // since the loop adds only VIDEO options.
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
            datas.webId = webpageId
            datas.duration = 0
            // duration text for a zero duration
            datas.durationStr = DateUtils.formatElapsedTime(0L)
            datas.downloadOptions = downloadOptions
            datas.isSuccess = true

        } catch (e: Exception) {
            ErrorLogger.instance.d(e)
        }

        return datas
    }


    /**
     * Stores cookies per host for one client and copies each one into urlItem.cookie as
     * "name=value;".
     */
    class YouJizzCookieJar(
        private val cookieStore: HashMap<String, List<Cookie>>,
        private val urlItem: UrlItem
    ) : CookieJar {
        // cookies stored for the URL's host
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            return cookieStore[url.host] ?: arrayListOf()
        }

        // stores the host's cookies and appends them to the item's cookie string
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Replaces the host's list, so only the latest response's cookies are sent back, while
            // the item's string keeps them all.
            cookieStore[url.host] = cookies
            for (cookie in cookies) {
                // This appends each cookie's name=value plus ";" and never replaces earlier text.
                urlItem.cookie += cookie.name + "=" + cookie.value + ";"
            }
        }
    }
    /**
     * Fetches the page with 8-second connect and 10-second read timeouts and returns the body with
     * the item's cookie string. An unsuccessful status closes the response and returns two empty
     * strings.
     */
    fun fetchPage(urlItem: UrlItem): Pair<String?, String> {
        val url = urlItem.url
        val clientBuilder = AppConfig.httpClient.newBuilder()
        // timeouts
        clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
        // A fresh jar is used only while the item has no cookie; otherwise the existing string is
        // returned unchanged.
        if (urlItem.cookie.isEmpty()) {
            // cookie jar that collects the page's cookies into the item
            clientBuilder.cookieJar(YouJizzCookieJar(HashMap(), urlItem))
        }

        val client = clientBuilder.build()
        val request = Request.Builder()
        request.addHeader("Referer", "${primarySource.baseUrl}/")
        request.addHeader("User-Agent", UserAgents.userAgent())
        request.addHeader("cache-control", "no-cache")
        request.url(url)
        // execute() blocks and throws on network failure or timeout, which resolve's outer catch
        // logs.
        val response = client.newCall(request.build()).execute()
        // unsuccessful response
        if (!response.isSuccessful) {
            response.close()
            return Pair("", "")
        }
        // response body
        val html = response.body?.string()
        response.body?.close()
        return Pair(html, urlItem.cookie)
    }

}
