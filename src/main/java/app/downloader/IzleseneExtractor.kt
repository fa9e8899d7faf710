/*
 * Turns a video page into download options: resolve fetches the page through fetchPageAndCookie,
 * cuts the player's JSON object out of its script, and adds one video option per quality level,
 * plus a cover-photo option and the title, duration and webId. fetchPageAndCookie returns the page
 * text and the cookie header, which resolve copies into each option's headers together with the
 * Referer. Any parse or network failure is logged, and resolve returns the DownloadDatas as built
 * so far without marking it a success.
 */
package app.downloader

import app.config.AppConfig
import android.webkit.MimeTypeMap
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import org.apache.commons.text.StringEscapeUtils
import org.json.JSONObject
import app.download.utils.UserAgents
import app.download.utils.MediaUtils
import okhttp3.Cookie
import okhttp3.Request
import app.logging.ErrorLogger
import java.util.concurrent.TimeUnit

class IzleseneExtractor : Downloader {

    /**
     * The main and backup sources are the same site entry, so the Referer always uses that entry's
     * baseUrl.
     */
    private val siteInfo: SiteInfo = SiteId.NAVER.siteInfo
    private val siteInfoAlt: SiteInfo = SiteId.NAVER.siteInfo

    override val source: SiteInfo get() = siteInfo

    override val backupSource: SiteInfo get() = siteInfoAlt

    override suspend fun resolve(
        resolved: UrlItem,
        simpleMode: Boolean
    ): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val downloadDatas = DownloadDatas(resolved.url, downloadOptions)
        val referrer = "${siteInfo.baseUrl}/"
        try {
            val responseCookie = fetchPageAndCookie(resolved)
            // Null text returns at once; a failed request gives "" instead, which makes the JSON
            // parse below throw and be logged.
            val html = responseCookie.first
                ?: return downloadDatas
            val cookie = responseCookie.second

            // Example: `window._videoObj = {"media":{"level":[]}};` gives `{"media":{"level":[]`;
            // the "}}" cut off by substringBefore is added back on the next line so the text
            // parses.
            val javascriptVal = html.substringAfter("window._videoObj = ", "").substringBefore("}};", "").trim()
            val json = JSONObject("$javascriptVal}}")
            val media = json.getJSONObject("media")
            val resources = media.getJSONArray("level")
            try {
                downloadDatas.imageUrl = json.getString("posterURL")
            } catch (_: Exception) {
            }
            // Each level entry is one quality: "source" is the file URL and "value" the label
            // shown for the option.
            for (i in 0 until resources.length()) {
                val resource = resources.get(i) as JSONObject
                val downloadUrl = resource.getString("source")
                // An extension that MimeTypeMap cannot read from the URL becomes "".
                val fileExt = try {
                    if (downloadUrl == null) ""
                    else MimeTypeMap.getFileExtensionFromUrl(downloadUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
                val text = resource.getString("value")
                // Each option gets its own header object, so a later change to one option's
                // headers leaves the others untouched.
                val extraHeader = JSONObject()
                extraHeader.put("Referer", referrer)
                extraHeader.put("Cookie", cookie)
                downloadOptions.add(
                    DownloadOption(
                        downloadUrl,
                        text,
                        MediaCategory.VIDEO.fileType,
                        fileExt,
                        "",
                        0L,
                        "",
                        extraHeader,
                        downloadDatas.imageUrl
                    )
                )
            }
            // download video cover photo
            var addImageUrl = downloadDatas.imageUrl
            // The loop above adds only video options, so imagesLen is 0 here and the cover is
            // added whenever a poster URL was found.
            var imagesLen = downloadOptions.count { it.fileType == MediaCategory.IMAGE.fileType }
            var videoLen = downloadOptions.count { it.fileType == MediaCategory.VIDEO.fileType }
            if (videoLen > 0) {
                try {
                    if (!addImageUrl.isNullOrEmpty() && imagesLen < 1) {
                        val fileExt = try {
                            if (addImageUrl == null) ""
                            else MimeTypeMap.getFileExtensionFromUrl(addImageUrl)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ""
                        }
                        downloadOptions.add(
                            DownloadOption(
                                addImageUrl,
                                "Video Cover Photo",
                                MediaCategory.IMAGE.fileType,
                                fileExt,
                                "",
                                0L,
                                ""
                            )
                        )
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            }
            try {
                // Title and duration share one try: a missing or unescapable title also leaves the
                // duration unset.
                downloadDatas.title = StringEscapeUtils.unescapeJava(json.getString("videoTitle"))
                val durationInSeconds = json.getInt("duration")
                downloadDatas.duration = durationInSeconds
                downloadDatas.durationStr = MediaUtils.formatDuration(durationInSeconds)
            } catch (_: Exception) {
            }

            downloadDatas.webId = resolved.url.replace("https://", "").replace("http://", "")
                .split("/").last()
            downloadDatas.downloadOptions = downloadOptions
            downloadDatas.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        return downloadDatas
    }

    fun fetchPageAndCookie(urlItem: UrlItem): Pair<String?, String?> {
        // newBuilder keeps the shared client's setup but uses shorter timeouts for this one page
        // request.
        val builder = AppConfig.httpClient.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
        // collect the response cookies into the item when it has none yet
        if (urlItem.cookie.isEmpty()) {
            // With no cookie on the item, the jar gets the item, and the request itself sends no
            // Cookie header.
            builder.cookieJar(
                NaverCookieJar(
                    HashMap<String, List<Cookie>>(),
                    urlItem
                )
            )
        }
        val requestBuilder = Request.Builder()
            .addHeader("Referer", "${siteInfo.baseUrl}/")
            .addHeader("User-Agent", UserAgents.userAgent())
            .addHeader("cache-control", "no-cache")
            .url(urlItem.url)
        if (urlItem.cookie.isNotEmpty()) {
            requestBuilder.addHeader("Cookie", urlItem.cookie)
        }
        val client = builder.build()
        // execute blocks the calling thread until the response arrives; network errors propagate
        // to resolve's catch.
        val response = client.newCall(requestBuilder.build()).execute()
        if (!response.isSuccessful) {
            response.close()
            // The body is not read: the caller gets empty page and cookie text.
            return Pair("", "")
        }
        val res = response.body?.string()
        response.body?.close()

        // urlItem.cookie is read after the call, so a cookie the jar writes into the item during
        // the request is what gets returned.
        return Pair(res, urlItem.cookie)
    }

}
