/*
 * Resolves a Naver video page into download options by reading two values from the page and asking
 * a play API for the video list. fetchPageWithCookies fetches the page first and gathers its
 * cookie text through NaverCookieJar into urlItem.cookie. resolve then builds the API URL from the
 * page text and calls it. It turns each entry of videos.list into a download option that carries
 * the Referer and that cookie text, and adds a cover image option when a cover exists. Any
 * exception is logged and the partly filled DownloadDatas is returned with isSuccess left unset.
 */
package app.downloader

import android.webkit.MimeTypeMap
import app.config.AppConfig
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.UrlItem
import app.download.utils.UserAgents
import okhttp3.Cookie
import okhttp3.Request
import org.json.JSONObject
import app.logging.ErrorLogger
import app.download.utils.MediaUtils
import java.util.HashMap
import java.util.concurrent.TimeUnit

class NaverExtractor : Downloader {
    override val source = SiteId.NAVER.toSiteInfo()
    override val backupSource = SiteId.NAVER.toSiteInfo()


    override suspend fun resolve(urlItem: UrlItem, isRetry: Boolean): DownloadDatas {
        val list = ArrayList<DownloadOption>()
        val data = DownloadDatas(urlItem.url, list)
        val referer = source.baseUrl + "/"

        try {
            // Fetch the page and collect cookies
            val (html, cookie) = fetchPageWithCookies(urlItem)
            // Only a missing response body gives null here; a failed page returns "" and goes on,
            // which leaves both API pieces empty.
            if (html == null) {
                return data
            }

            // Each value is the text between its quoted key and the next quote-comma, and a
            // missing marker gives "". For example, `"videoId" : "AB1",` and `"inKey" : "K9",`
            // give ".../v2.0/AB1?key=K9".
            val videoUrl = "https://apis.naver.com/rmcnmv/rmcnmv/vod/play/v2.0/" + html.substringAfter("\"videoId\" : \"", "").substringBefore("\",", "").trim() + "?key=" + html.substringAfter("\"inKey\" : \"", "").substringBefore("\",", "").trim()

            val clientBuilder = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
            val httpClient = clientBuilder.build()

            val requestBuilder = Request.Builder().apply {
                addHeader("Referer", source.baseUrl + "/")
                addHeader("User-Agent", UserAgents.userAgent())
                addHeader("cache-control", "no-cache")
                url(videoUrl)
            }
            val response = httpClient.newCall(requestBuilder.build()).execute()
            if (!response.isSuccessful) {
                response.close()
                return data
            }

            // A missing body or non-JSON text throws, and the outer catch returns data without
            // success.
            val json = JSONObject(response.body?.string())
            val meta = json.getJSONObject("meta")
            val videoJa = json.getJSONObject("videos").getJSONArray("list")

            // Cover and subject are optional at this point, so a missing key only skips that
            // field.
            try {
                val coverBean = meta.getJSONObject("cover")
                val coverUrl = coverBean.getString("source")
                data.imageUrl = coverUrl
            } catch (e: Exception) {
            }

            try {
                val subject = meta.getString("subject")
                data.title = subject
            } catch (e: Exception) {
            }

            val optionsLength = videoJa.length()
            // Each entry of videos.list becomes one VIDEO option; size is left unknown as "" and
            // 0.
            for (i in 0 until optionsLength) {
                val item = videoJa[i] as JSONObject
                val encodingOption = item.getJSONObject("encodingOption")
                val downloadUrl = item.getString("source")

                val fileExt = if (downloadUrl == null) ""
                else try {
                    MimeTypeMap.getFileExtensionFromUrl(downloadUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
                val resolution = "${encodingOption.getString("width")}x${encodingOption.getString("height")}"
                val label = encodingOption.getString("name")
                val fileSizeStr = ""
                val fileSize = 0L
                val fileType = MediaCategory.VIDEO.fileType
                // The API gives seconds, and data keeps milliseconds, so 95 becomes 95000 and
                // formatDuration gets 95 back. Every entry overwrites it, so the last entry's
                // duration remains.
                val duration = item.getInt("duration") * 1000
                data.duration = duration
                data.durationStr = MediaUtils.formatDuration(duration / 1000)

                // The download request later replays the Referer and the page cookies that this
                // resolve collected.
                val requestHeaders = JSONObject()
                requestHeaders.put("Referer", referer)
                requestHeaders.put("Cookie", cookie)

                val downloadOption = DownloadOption(
                    downloadUrl,
                    label,
                    fileType,
                    fileExt,
                    fileSizeStr,
                    fileSize,
                    resolution = resolution,
                    requestHeaders = requestHeaders,
                    imageUrl = data.imageUrl
                )

                list.add(downloadOption)
            }//end for

            // The loop adds only VIDEO options, so the cover is added whenever a cover URL was
            // read.
            val countVideo = list.count { it.fileType == MediaCategory.VIDEO.fileType }
            if (countVideo > 0) {
                try {
                    val countImage = list.count { it.fileType == MediaCategory.IMAGE.fileType }
                    if (!data.imageUrl.isNullOrEmpty() && countImage < 1) {
                        val downloadUrl = data.imageUrl
                        val fileType = MediaCategory.IMAGE.fileType
                        val fileExt = if (downloadUrl == null) ""
                        else try {
                            MimeTypeMap.getFileExtensionFromUrl(downloadUrl)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ""
                        }
                        val fileSize = 0L
                        // Add video cover photo to download options
                        val coverOption = DownloadOption(
                            downloadUrl, "Video Cover Photo",
                            fileType, fileExt,
                            fileSizeStr="", fileSize,
                            resolution=""
                        )

                        list.add(coverOption)
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            }//end if

            // Unlike the guarded read above, a missing subject or contentId throws here, so the
            // whole result stays unsuccessful.
            val subject = meta.getString("subject")
            data.title = subject
            data.webId= meta.getString("contentId")
            data.downloadOptions = list

            // Set only after every required read has passed.
            data.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        return data
    }// end resolve


    /**
     * Fetches the page HTML and returns it with the cookie text to use for later requests; a
     * failed response gives ("", "").
     */
    fun fetchPageWithCookies(urlItem: UrlItem): Pair<String?, String> {
        val url = urlItem.url

        // Initialize OkHttp client
        val clientBuilder = AppConfig.httpClient.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)

        // Prepare the cookie storage
        if (urlItem.cookie.isEmpty()) {
            // A jar is attached only when no cookie text exists yet, so a retry that already holds
            // cookies sends them as a header and does not append them a second time.
            val cookieStore = HashMap<String, List<Cookie>>()
            val cookieJar = NaverCookieJar(cookieStore, urlItem)
            clientBuilder.cookieJar(cookieJar)
        }

        // Build client
        val client = clientBuilder.build()

        // Build request
        val requestBuilder = Request.Builder().apply {
            addHeader("Referer", source.baseUrl + "/")
            addHeader("User-Agent", UserAgents.userAgent())
            addHeader("cache-control", "no-cache")
            url(url)
        }

        // Set cookie to request if urlItem.Cookie is not empty
        if (urlItem.cookie.isNotEmpty()) {
            requestBuilder.addHeader("Cookie", urlItem.cookie)
        }

        val response = client.newCall(requestBuilder.build()).execute()

        return if (response.isSuccessful) {
            val html = response.body?.string()
            response.body?.close()
            // urlItem.cookie is read after execute, so it already holds any name=value; pairs that
            // NaverCookieJar appended during this call, redirects included.
            Pair(html, urlItem.cookie)
        } else {
            Pair("", "")
        }
    }
}
