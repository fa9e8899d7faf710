/*
 * Turns a video page URL into download options by fetching the page, reading the JSON state
 * embedded in its script, and building one option per mp4 stream plus a cover image option.
 * resolve drives the flow and calls fetchPage, which downloads the HTML; when the item has no
 * cookies yet, fetchPage installs a cookie jar that copies every received cookie into
 * urlItem.cookie. That cookie text is then attached, with a Referer, as request headers on each
 * stream option. Any request or parse failure is caught and logged in resolve, and the details
 * come back with isSuccess not set to true.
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
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class XHamsterExtractor : Downloader {

    override val source = SiteId.XHAMSTER.siteInfo
    override val backupSource = SiteId.XHAMSTER.siteInfo


    /**
     * Returns the same details object in every case. The options list is shared with details from
     * the start, so options added before a later failure stay visible even though isSuccess is
     * then left unset.
     */
    override suspend fun resolve(urlItem: UrlItem, useBackup: Boolean): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val details = DownloadDatas(urlItem.url, downloadOptions)
        val referer = "${source.baseUrl}/"
        try {
            // On a non-2xx response fetchPage returns an empty string, not null, so that case
            // passes this check and fails at the JSON parse below instead.
            val (html, cookie) = fetchPage(urlItem)
            if (html == null) {
                return details
            }
            // The page state is embedded as "window.initials=<json>;</script>"
            val share = html.substringAfter("window.initials=", "")
                .substringBefore(";</script>", "").trim().toString()

            // When the marker is absent, substringAfter returns its empty default, and
            // JSONObject("") throws, which ends resolve through the outer catch.
            val json = JSONObject(share)
            val videoEntity = json.getJSONObject("videoEntity")
            val sources = json.getJSONObject("xplayerSettings").getJSONObject("sources")
            // Only the "standard" mp4 list is read. A missing level at any step throws and aborts
            // the whole resolve, unlike the optional thumbnail and title below.
            val jsonArray = sources.getJSONObject("standard").getJSONArray("mp4")
            try {
                details.imageUrl = videoEntity.getString("thumbBig")
            } catch (_: Exception) {
            }
            try {
                details.title = videoEntity.getString("title")
            } catch (_: Exception) {
            }

            for (i in 0 until jsonArray.length()) {
                // The cast assumes every array entry is an object; any other entry throws and
                // aborts the loop and the result.
                val item = jsonArray[i] as JSONObject
                val videoDownload = item.getString("url")
                var extension = ""
                try {
                    // The extension comes from the URL path, so ".../720p.mp4" gives "mp4". A
                    // stream whose path ends otherwise, such as ".m3u8", fails the check below and
                    // is skipped.
                    extension = videoDownload?.let {
                        MimeTypeMap.getFileExtensionFromUrl(
                            videoDownload
                        )
                    }.orEmpty()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (extension == "mp4") {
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
            }
            // A cover option is added only when at least one video option exists. Only video
            // options have been added at this point, so the image count check always passes.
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

            // getString and getInt throw when "id" or "duration" is missing. That happens after
            // the options were built, so they remain on details while isSuccess stays unset.
            details.webId = videoEntity.getString("id")
            // The source value is in seconds and is stored as milliseconds: 125 becomes 125000,
            // and formatElapsedTime(125) gives "02:05".
            val duration = videoEntity.getInt("duration") * 1000
            details.duration = duration
            details.durationStr = DateUtils.formatElapsedTime(duration / 1000L)
            details.downloadOptions = downloadOptions
            details.isSuccess = true

        } catch (e: Exception) {
            ErrorLogger.d(e)
        }
        return details
    }


    /**
     * Returns the body and urlItem.cookie. A non-2xx response gives a pair of empty strings, and
     * request exceptions propagate to the caller.
     */
    fun fetchPage(urlItem: UrlItem): Pair<String?, String?> {
        try {
            // newBuilder reuses the shared client's configuration and applies tighter timeouts
            // only to this fetch.
            val builder: OkHttpClient.Builder = AppConfig.httpClient.newBuilder()
                .connectTimeout(8L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS)
            // The jar is installed only when the item carries no cookies yet. Otherwise the shared
            // client's jar is used, urlItem.cookie is returned unchanged, and it is not sent on
            // this page request.
            if (urlItem.cookie.isEmpty()) {
                // A fresh map per call, so stored cookies last only for this fetch and its
                // redirects.
                val cookies = HashMap<String, List<Cookie>>()
                builder.cookieJar(
                    XHamsterCookieStore(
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
                return "" to ""
            }
            val html = response.body?.string()
            response.body?.close()
            // urlItem.cookie is read after the call, so it includes cookies set by the response
            // and any redirects.
            return html to urlItem.cookie
        } catch (e: Exception) {
            throw e
        }
    }


    /**
     * Serves the last cookies saved for a host and appends every received cookie to
     * urlItem.cookie as "cookie;" text.
     */
    class XHamsterCookieStore(
        private val cookieMap: HashMap<String, List<Cookie>>,
        private val urlItem: UrlItem,
    ) : CookieJar {
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // A host with no saved cookies gets an empty list, so nothing is sent.
            return cookieMap[url.host] ?: ArrayList()
        }

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Each save replaces the stored list for the host. urlItem.cookie keeps appending, so
            // a cookie set twice appears there twice.
            this.cookieMap[url.host] = cookies
            for (cookie in cookies) {
                // Received cookies a=1 and b=2 turn an empty string into "a=1;b=2;".
                urlItem.cookie += "${cookie.name}=${cookie.value};"
            }
        }

    }
}
