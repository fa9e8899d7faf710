/*
 * Turns a VLIVE link into download options through three requests. First the video page is
 * fetched, and cookies are gathered into urlItem.cookie. Then an inkey is fetched for the link's
 * last path segment. Last, the Naver play API is called with the page's vodId and that inkey. Its
 * videos list becomes options with Referer and Cookie headers, plus a cover photo option, title,
 * duration and webId. Exceptions are logged and the partly filled DownloadDatas is returned;
 * isSuccess is set only when the play API answers and every required field parses.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import app.config.AppConfig
import org.json.JSONObject
import okhttp3.Cookie
import app.download.utils.MediaUtils
import okhttp3.Request
import java.util.concurrent.TimeUnit

class VliveSource : Downloader {

    override val source = SiteId.VLIVE.siteInfo()

    override val backupSource: SiteInfo = SiteId.VLIVE.siteInfo()

    override suspend fun resolve(urlItem: UrlItem, isBackupResponse: Boolean): DownloadDatas {
        val downloadOptionList = ArrayList<DownloadOption>()
        val downloadDatas = DownloadDatas(urlItem.url, downloadOptionList)

        val referer = "${source.baseUrl}/"
        try {
            // This must run before fetchInkey so urlItem.cookie is already filled; a failed page
            // fetch returns early without marking success.
            val (videoPage, cookie) = fetchPageAndCookies(urlItem)
            if (videoPage == null)
                return downloadDatas

            // The id is cut out by text search: a page containing "vodId":"ABC", yields "ABC". If
            // either marker is missing, the result is an empty string.
            val vodId = videoPage
                .substringAfter("\"vodId\":\"", "")
                .substringBefore("\",", "")
                .trim()

            val idx = urlItem.url
                .trim('/')
                .replace("https://", "")
                .replace("http://", "")
                .split("/")
                .last()


            // A null inkey is concatenated as the text "null".
            val nVideoUrl =
                "https://apis.naver.com/rmcnmv/rmcnmv/vod/play/v2.0/${vodId}?key=" + fetchInkey(urlItem, idx)

            // This client has no cookie jar and the request sets no Cookie header.
            val client = AppConfig.httpClient.newBuilder().apply {
                connectTimeout(8L, TimeUnit.SECONDS)
                readTimeout(10L, TimeUnit.SECONDS)
            }.build()

            val request = Request.Builder().apply {
                // The play API request uses the Naver site as Referer, not VLIVE.
                addHeader("Referer", "${SiteId.NAVER.siteInfo.baseUrl}/")
                addHeader("User-Agent", UserAgents.userAgent())
                addHeader("cache-control", "no-cache")
                url(nVideoUrl)
            }.build()

            val response = client.newCall(request).execute()
            // On a non-success status no options are built and isSuccess stays unset.
            if (response.isSuccessful) {
                val body = response.body?.string()
                val jsonObject = JSONObject(body)

                val jsonArray = jsonObject
                    .getJSONObject("videos")
                    .getJSONArray("list")

                // Cover and title are optional here: failures are swallowed and leave the fields
                // unset.
                try {
                    downloadDatas.imageUrl = jsonObject.getJSONObject("meta")
                        .getJSONObject("cover")
                        .getString("source")
                } catch (e: Exception) {

                }

                try {
                    downloadDatas.title = jsonObject.getJSONObject("meta").getString("subject")
                } catch (e: Exception) {

                }


                // Each list entry becomes one option. The duration is overwritten on every pass,
                // so the last entry's value remains; 120 seconds becomes 120000 ms.
                for (i in 0 until jsonArray.length()) {
                    val videoItem = jsonArray.get(i) as JSONObject
                    val encodingOption = videoItem.getJSONObject("encodingOption")
                    val url = videoItem.getString("source")
                    val extension = MediaUtils.getFileExtension(url)
                    val size = encodingOption.getString("width") + "x" + encodingOption.getString("height")
                    val quality = encodingOption.getString("name")
                    downloadDatas.duration = videoItem.getInt("duration") * 1000
                    downloadDatas.durationStr = MediaUtils.formatDuration(downloadDatas.duration / 1000)
                    val fileType = MediaCategory.VIDEO.fileType()
                    downloadOptionList.add(
                        DownloadOption(
                            downloadUrl = url,
                            label = quality,
                            fileType = fileType,
                            fileSizeStr = "",
                            fileExt = extension,
                            fileSize = 0,
                            resolution = size,
                            requestHeaders = JSONObject().apply {
                                put("Referer", referer)
                                put("Cookie", cookie.toString())
                            },
                            imageUrl = downloadDatas.imageUrl
                        )
                    )
                }

                // The cover option is added only when there is at least one video, a non-empty
                // cover URL and no image option yet.
                val imageOptionsCount = downloadOptionList.count { it.fileType == MediaCategory.IMAGE.fileType() }
                val coutVideoTypeLinks = downloadOptionList.count { it.fileType == MediaCategory.VIDEO.fileType() }

                if (coutVideoTypeLinks > 0 && downloadDatas.imageUrl.isNullOrEmpty().not() && imageOptionsCount < 1) {
                    try {
                        downloadOptionList.add(
                            DownloadOption(
                                downloadUrl = downloadDatas.imageUrl,
                                label = "Video Cover Photo",
                                fileType = MediaCategory.IMAGE.fileType(),
                                fileSizeStr = "",
                                fileExt = MediaUtils.getFileExtension(downloadDatas.imageUrl),
                                fileSize = 0,
                                resolution = ""
                            )
                        )
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                }

                // The title is read again without a local catch, so a missing meta.subject sends
                // resolve to the outer catch and isSuccess is not set.
                val subject = jsonObject.getJSONObject("meta").getString("subject")
                downloadDatas.title = subject

                // A missing meta.contentId likewise ends in the outer catch.
                downloadDatas.webId = jsonObject.getJSONObject("meta").getString("contentId")
                downloadDatas.downloadOptions = downloadOptionList
                downloadDatas.isSuccess = true
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        return downloadDatas
    }


    /**
     * Returns the "inkey" field of the response, or null on a non-success status. A missing field
     * or a bad body throws to the caller.
     */
    fun fetchInkey(urlItem: UrlItem, videoSeq: String): String? {
        val client = AppConfig.httpClient.newBuilder().apply {
            connectTimeout(8L, TimeUnit.SECONDS)
            readTimeout(10L, TimeUnit.SECONDS)
            // The jar is attached only when no cookie is known yet; it then appends received
            // cookies to urlItem.cookie.
            if (urlItem.cookie.isEmpty()) {
                val cookieStore = HashMap<String, List<Cookie>>()
                cookieJar(VliveInkeyCookieJar(cookieStore, urlItem))
            }
        }.build()

        val request = Request.Builder().apply {
            addHeader("Referer", "${source.baseUrl}/")
            addHeader("User-Agent", UserAgents.userAgent())
            addHeader("cache-control", "no-cache")
            val inkeyURL =
                "https://www.vlive.tv/globalv-web/vam-web/video/v1.0/vod/$videoSeq/inkey?appId=YOUR_APP_ID&platformType=PC&gcc=TR&locale=en_US"

            url(inkeyURL)
            // Cookies collected earlier, such as those from fetchPageAndCookies, are sent as a
            // plain header instead.
            if (urlItem.cookie.isNotEmpty()) {
                addHeader("Cookie", urlItem.cookie)
            }
        }.build()

        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            val body = response.body

            val jsonObject = JSONObject(body?.string())
            response.body?.close()

            return jsonObject.getString("inkey")
        }
        return null
    }

    /**
     * Returns the page body with urlItem.cookie, or null and an empty string on a non-success
     * status.
     */
    fun fetchPageAndCookies(urlItem: UrlItem): Pair<String?, String> {
        val client = AppConfig.httpClient.newBuilder().apply {
            connectTimeout(8L, TimeUnit.SECONDS)
            readTimeout(10L, TimeUnit.SECONDS)

            // With no known cookie, VliveCookieJar appends the response's cookies to
            // urlItem.cookie during execute, so the returned pair carries them.
            if (urlItem.cookie.isEmpty()) {
                val cookieStore = HashMap<String, List<Cookie>>()
                cookieJar(VliveCookieJar(cookieStore, urlItem))
            }
        }.build()

        val request = Request.Builder().apply {
            addHeader("Referer", "${source.baseUrl}/")
            addHeader("User-Agent", UserAgents.userAgent())
            addHeader("cache-control", "no-cache")
            url(urlItem.url)
            // Cookies already on the url item are reused as a header.
            if (urlItem.cookie.isNotEmpty())
                addHeader("Cookie", urlItem.cookie)
        }.build()

        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            val body = response.body?.string()
            response.body?.close()
            return Pair(body, urlItem.cookie)
        }
        response.close()
        return Pair(null, "")
    }
}
