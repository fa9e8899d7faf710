package app.downloader

import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.UserAgents
import config.AppConfig
import org.json.JSONObject
import yd.k_2
import yd.v_2
import yd.x_2
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class VimeoSource : Downloader {

    override val source: SiteInfo = SiteId.VIMEO.siteInfo()

    override val backupSource: SiteInfo = SiteId.VIMEO.siteInfo()

    override suspend fun resolve(urlItem: UrlItem, isBackupResponse: Boolean): DownloadDatas {
        val downloadOptionList = ArrayList<DownloadOption>()
        val downloadDatas = DownloadDatas(urlItem.url, downloadOptionList)

        val categoryHeader = "${source.baseUrl}/"
        var url = urlItem.url

        val index = url.indexOf("?")
        if (index > -1)
            url = url.substring(0, index)

        urlItem.url = url

        try {
            val idx = url.replace("https://", "")
                .replace("http://", "")
                .split("/")
                .first()

            val (pageBody, cookie) = fetchConfig(idx)

            val jsonObject = JSONObject(pageBody)
            val imgsJsonObject = jsonObject
                .getJSONObject("video")
                .getJSONObject("thumbs")
            val videoJsonArray = jsonObject
                .getJSONObject("request")
                .getJSONObject("files")
                .getJSONArray("progressive")

            // names() is null when thumbs is empty, so the get throws and the outer catch leaves
            // isSuccess false.
            val key = imgsJsonObject.names().get(0).toString()
            try {
                // Prefer the "base" thumbnail and fall back to the first thumbnail key.
                downloadDatas.imageUrl = imgsJsonObject.getString("base")
            } catch (e: Exception) {
                downloadDatas.imageUrl = imgsJsonObject.getString(key)
            }

            for (i in 0 until videoJsonArray.length()) {
                val videoItem = videoJsonArray.get(i) as JSONObject
                val videoUrl = videoItem.getString("url")
                val extension = videoUrl
                    .fileExtension()
                val quality = videoItem.getString("quality")
                val size = videoItem.getString("width") + "x" + videoItem.getString("height")
                val fileType = MediaCategory.VIDEO.fileType()

                downloadOptionList.add(
                    DownloadOption(
                        fileUrl = videoUrl,
                        fileQuality = quality,
                        fileType = fileType,
                        fileName = "",
                        extension = extension,
                        totalBytes = 0,
                        size = size,
                        header = JSONObject().apply {
                            put("Referer", categoryHeader)
                            // The cookie header holds whatever the cookie jar collected during the
                            // config fetch.
                            put("Cookie", cookie)
                        },
                        coverImg = downloadDatas.imageUrl
                    )
                )
            }

            // The loop adds only video options, so the cover entry is added whenever at least one
            // progressive stream exists.
            val coutVideoTypeLinks = downloadOptionList.count { it.fileType == MediaCategory.VIDEO.fileType() }

            if (coutVideoTypeLinks > 0) {
                try {
                    // The cover option uses the first thumbnail key, not "base". A failure here
                    // skips only the cover.
                    val imgUrl = imgsJsonObject.getString(key)
                    downloadOptionList.add(
                        DownloadOption(
                            fileUrl = imgUrl,
                            fileQuality = "Video Cover Photo",
                            fileType = MediaCategory.IMAGE.fileType(),
                            fileName = "",
                            extension = "jpeg".fileExtension(),
                            totalBytes = 0,
                            size = ""
                        )
                    )
                } catch (e: Exception) {
                    ze.a_2.a.d(e)
                }
            }

            downloadDatas.title = jsonObject.getJSONObject("video").getString("title")
            // Convert seconds to milliseconds, e.g. 95 becomes 95000.
            downloadDatas.duration = jsonObject.getJSONObject("video").getInt("duration") * 1000
            downloadDatas.durationStr = com.facebook.internal.f.O.k(downloadDatas.duration)
            downloadDatas.downloadOptions = downloadOptionList
            // Reached only when every required field has parsed. Any earlier exception leaves
            // isSuccess false.
            downloadDatas.isSuccess = true
        } catch (e: Exception) {
            ze.a_2.a.d(e)
        }

        return downloadDatas
    }

    // Loads the player config JSON and the cookies that came with it.
    fun fetchConfig(videoId: String): Pair<String?, String> {
        val configUrl = "https://player.vimeo.com/video/${videoId}/config"
        // The Ref lets the cookie jar hand the collected cookie header back to this call.
        val cookieRef: Ref.ObjectRef<String> = Ref.ObjectRef()
        cookieRef.element = ""

        val cookieStore = HashMap<String, List<k_2>>()
        val client = v_2(AppConfig.clientBuilderProvider.a().apply {
            b(8L)
            e(10L, TimeUnit.SECONDS)
            j = VimeoCookieJar(cookieStore, cookieRef)
        })

        val request = x_2.a_2().apply {
            a("Referer", "${source.baseUrl}/")
            a("User-Agent", UserAgents.userAgent())
            a("cache-control", "no-cache")
            g(configUrl)
        }.b()

        val response = com.ironsource.adapters.ironsource.a_2.n(client, request, false)
        if (!response.D())
            return Pair(null, "")

        val pageBody = response.g?.string()
        // Close the body once it has been read into a string.
        response.g?.close()
        return Pair(pageBody, cookieRef.element)
    }
}
