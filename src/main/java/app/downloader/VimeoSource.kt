/*
 * Turns a Vimeo link into download options. It strips the query, takes the last path segment as
 * the video id, and fetchConfig requests the player config JSON with a dedicated client. That
 * client's VimeoCookieJar gathers any cookies into one header string. resolve then adds one video
 * option per progressive entry, each carrying Referer and Cookie headers, plus a cover photo
 * option, title and duration. Any exception is logged and the partly filled DownloadDatas is
 * returned, with isSuccess set only after every field parsed.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.UserAgents
import app.config.AppConfig
import org.json.JSONObject
import okhttp3.Cookie
import app.download.utils.MediaUtils
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import app.logging.ErrorLogger

class VimeoSource : Downloader {

    override val source: SiteInfo = SiteId.VIMEO.siteInfo()

    override val backupSource: SiteInfo = SiteId.VIMEO.siteInfo()

    override suspend fun resolve(urlItem: UrlItem, isBackupResponse: Boolean): DownloadDatas {
        val downloadOptionList = ArrayList<DownloadOption>()
        val downloadDatas = DownloadDatas(urlItem.url, downloadOptionList)

        val referer = "${source.baseUrl}/"
        var url = urlItem.url

        val index = url.indexOf("?")
        if (index > -1)
            url = url.substring(0, index)

        urlItem.url = url

        try {
            // After the scheme is removed, the last "/" segment is the id, so "vimeo.com/123"
            // gives "123".
            val idx = url.replace("https://", "")
                .replace("http://", "")
                .split("/")
                .last()

            // A failed request returns a null body that is not checked here; any parse failure
            // falls to the outer catch.
            val (pageBody, cookie) = fetchConfig(idx)

            val jsonObject = JSONObject(pageBody)
            val imgsJsonObject = jsonObject
                .getJSONObject("video")
                .getJSONObject("thumbs")
            val videoJsonArray = jsonObject
                .getJSONObject("request")
                .getJSONObject("files")
                .getJSONArray("progressive")

            // This is the first thumb name as given by names(). It is the fallback when there is
            // no "base" thumb and is reused for the cover option. With an empty thumbs object,
            // names() is null and resolve ends in the outer catch.
            val key = imgsJsonObject.names().get(0).toString()
            try {
                downloadDatas.imageUrl = imgsJsonObject.getString("base")
            } catch (e: Exception) {
                downloadDatas.imageUrl = imgsJsonObject.getString(key)
            }

            // Each progressive entry becomes one option; width 1280 and height 720 give the
            // resolution "1280x720". Sizes are unknown here, so they are left as 0 and "".
            for (i in 0 until videoJsonArray.length()) {
                val videoItem = videoJsonArray.get(i) as JSONObject
                val videoUrl = videoItem.getString("url")
                val extension = MediaUtils
                    .getFileExtension(videoUrl)
                val quality = videoItem.getString("quality")
                val size = videoItem.getString("width") + "x" + videoItem.getString("height")
                val fileType = MediaCategory.VIDEO.fileType()

                downloadOptionList.add(
                    DownloadOption(
                        downloadUrl = videoUrl,
                        label = quality,
                        fileType = fileType,
                        fileSizeStr = "",
                        fileExt = extension,
                        fileSize = 0,
                        resolution = size,
                        requestHeaders = JSONObject().apply {
                            put("Referer", referer)
                            put("Cookie", cookie)
                        },
                        imageUrl = downloadDatas.imageUrl
                    )
                )
            }

            // Only video options exist so far, so this equals the number of progressive entries;
            // the cover option is added only when there is at least one.
            val coutVideoTypeLinks = downloadOptionList.count { it.fileType == MediaCategory.VIDEO.fileType() }

            if (coutVideoTypeLinks > 0) {
                try {
                    // A missing thumb here is only logged and resolving continues.
                    val imgUrl = imgsJsonObject.getString(key)
                    downloadOptionList.add(
                        DownloadOption(
                            downloadUrl = imgUrl,
                            label = "Video Cover Photo",
                            fileType = MediaCategory.IMAGE.fileType(),
                            fileSizeStr = "",
                            fileExt = "jpeg",
                            fileSize = 0,
                            resolution = ""
                        )
                    )
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            }

            downloadDatas.title = jsonObject.getJSONObject("video").getString("title")
            // Seconds become milliseconds, so 95 becomes 95000; formatDuration gets 95 back.
            downloadDatas.duration = jsonObject.getJSONObject("video").getInt("duration") * 1000
            downloadDatas.durationStr = MediaUtils.formatDuration(downloadDatas.duration / 1000)
            downloadDatas.downloadOptions = downloadOptionList
            downloadDatas.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        return downloadDatas
    }

    // Loads the player config JSON and the cookies that came with it.
    fun fetchConfig(videoId: String): Pair<String?, String> {
        val configUrl = "https://player.vimeo.com/video/${videoId}/config"
        // The ref lets the cookie jar append to a string that this method reads after execute
        // returns.
        val cookieRef: Ref.ObjectRef<String> = Ref.ObjectRef()
        cookieRef.element = ""

        // A new store and client per call, so no cookies carry over between calls.
        val cookieStore = HashMap<String, List<Cookie>>()
        val client = AppConfig.httpClient.newBuilder().apply {
            connectTimeout(8L, TimeUnit.SECONDS)
            readTimeout(10L, TimeUnit.SECONDS)
            cookieJar(VimeoCookieJar(cookieStore, cookieRef))
        }.build()

        val request = Request.Builder().apply {
            addHeader("Referer", "${source.baseUrl}/")
            addHeader("User-Agent", UserAgents.userAgent())
            addHeader("cache-control", "no-cache")
            url(configUrl)
        }.build()

        val response = client.newCall(request).execute()
        // A non-success status yields a null body and an empty cookie string.
        if (!response.isSuccessful) {
            response.close()
            return Pair(null, "")
        }

        val pageBody = response.body?.string()
        response.body?.close()
        return Pair(pageBody, cookieRef.element)
    }
}
