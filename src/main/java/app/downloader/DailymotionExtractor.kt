/*
 * Turns a Dailymotion page, short or player link into video download options. resolve derives a
 * video id from the link and calls fetchMetadata, which returns the player metadata JSON and the
 * cookies set while fetching it. The first auto-quality manifest URL and those cookies then go to
 * fetchM3u8. Each stream entry in the returned HLS master playlist becomes one DownloadOption with
 * a progressive URL, its size and Referer/Cookie headers. Title, poster and duration come from the
 * metadata, and any exception inside resolve's try is logged before the DownloadDatas built so far
 * is returned.
 */
package app.downloader

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.UserAgents
import app.config.AppConfig
import app.download.utils.MediaUtils
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Request
import okhttp3.HttpUrl
import app.logging.ErrorLogger
import org.json.JSONObject
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

class DailymotionExtractor : Downloader {

    override val source = SiteId.DAILYMOTION.siteInfo
    override val backupSource = SiteId.DAILYMOTION.siteInfo

    /**
     * datas is built before the try, so the caller gets an object back even when a step throws;
     * isSuccess is set only after the last step, so any earlier exception leaves it unset.
     */
    override suspend fun resolve(urlItem: UrlItem, premiumLink: Boolean) : DownloadDatas{
        val downloadOptionList = arrayListOf<DownloadOption>()
        val datas = DownloadDatas(urlItem.url, downloadOptionList)
        val referer = source.baseUrl + "/"
        try {
            var videoIdentifier = ""
            val webUrl = urlItem.url
            val isPlayerUrl = (URLUtil.isHttpUrl(webUrl) || URLUtil.isHttpsUrl(webUrl)) && webUrl.contains("dailymotion.com/player/")
            if (isPlayerUrl) {
                videoIdentifier = try {
                    Uri.parse(webUrl).getQueryParameter("video") ?: ""
                } catch (e: Exception) {
                    ""
                }
            }else {
                var webUrl = webUrl
                if (webUrl.indexOf("?")>-1){
                    webUrl = webUrl.substring(0, webUrl.indexOf("?") )
                }
                urlItem.url = webUrl
                if (webUrl.contains("dai.ly")){
                    urlItem.url = urlItem.url.replace("dai.ly","dailymotion.com/video")
                }

                videoIdentifier = urlItem.url.replace("https://", "").replace("http://", "")
                videoIdentifier =  videoIdentifier.split("/").last()
            }

            var (data, cookies) = fetchMetadata(videoIdentifier)

            val json = JSONObject(data)
            // Only the first entry of qualities.auto is used; an empty array or a missing key
            // throws into the catch.
            var qualities = json.getJSONObject("qualities").getJSONArray("auto").get(0)

            val m3url = (qualities as JSONObject).getString("url")
            // The cookie used for every option below is the metadata fetch's, handed on by fetchM3u8.
            var (m3u8, cookie) = fetchM3u8(m3url, cookies)

            val postersArray = json.getJSONObject("posters")
            // The first poster key is the fallback when there is no 720 entry; an empty posters
            // object makes next() throw.
            val posterKey = postersArray.keys().next()
            val firstImage = postersArray.get(posterKey) as String
            val fallbackImage = postersArray.optString("720", firstImage)
            datas.imageUrl = fallbackImage

            var lastRes = ""
            // A failed manifest fetch gives null, so the loop runs zero times and resolve still
            // finishes with no options.
            for (line in m3u8?.lines() ?: listOf()) {
                if (!line.startsWith("#EXT-X-STREAM-INF")) continue
                var res = line.substringAfter("RESOLUTION=", "")
                res = res.substringBefore(",NAME", "")


                var title = line.substringAfter("NAME=\"", "")
                title = title.substringBefore("\",PROGRESSIVE-URI", "")
                var videoUrl = line.substringAfter("PROGRESSIVE-URI=\"", "")
                videoUrl = videoUrl.substringBefore("\"", "")

                // Only back-to-back entries with the same resolution collapse to the first one; a
                // repeat that comes after a different resolution still adds an option.
                if (res==lastRes){
                    continue
                }

                val formatExclusions = arrayOf("mp4", "gif")
                val fileAddress = videoUrl
                var extension = ""
                try {
                    extension = MimeTypeMap.getFileExtensionFromUrl(fileAddress)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                // Any extension other than mp4 or gif, including an empty one, becomes mp4.
                if (extension !in formatExclusions) {
                    extension = "mp4"
                }

                // Each option costs one size request, made with the same Referer and cookie that
                // go into its download headers.
                val contentSize = MediaUtils.getContentLength(videoUrl, referer, cookie)
                val contentSizeText = MediaUtils.formatFileSize(contentSize)
                val fileType = MediaCategory.VIDEO.fileType
                val headers = JSONObject()
                headers.put("Referer", referer)
                headers.put("Cookie", cookie)

                downloadOptionList.add(DownloadOption(videoUrl, res, fileType, extension, contentSizeText, contentSize, res, headers, datas.imageUrl))

                lastRes = res
            }

            val title = json.getString("title")
            datas.title = title
            // Duration arrives in seconds and is stored in milliseconds: 95 becomes 95000, while
            // the text is formatted from 95.
            val duration = json.getInt("duration") * 1000
            datas.duration = duration
            datas.durationStr = MediaUtils.formatDuration(duration / 1000)

            datas.downloadOptions = downloadOptionList
            datas.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        return datas
    }

    @Throws(IOException::class)
    fun fetchM3u8(getUrl: String, cookieStr: String): Pair<String?, String> {
        val cookieStore = HashMap<String, List<Cookie>>()
        val client = AppConfig.httpClient.newBuilder().apply {
            connectTimeout(8, TimeUnit.SECONDS)
            readTimeout(10, TimeUnit.SECONDS)
        }.build()

        val request = Request.Builder()
        request.addHeader("Referer", source.baseUrl + "/")
        request.addHeader("User-Agent", UserAgents.getRandomUserAgent())
        request.addHeader("cache-control", "no-cache")
        request.url(getUrl)
        if (cookieStr.isNotEmpty()) {
            request.addHeader("Cookie", cookieStr)
        }

        client.newCall(request.build()).execute().apply {
            if (!isSuccessful) {
                close()
                return Pair(null, "")
            }
            val content = body?.string()
            body?.close()
            return Pair(content, cookieStr)
        }
    }

    @Throws(IOException::class)
    fun fetchMetadata(videoId: String): Pair<String?, String> {
        val getUrl = "https://www.dailymotion.com/player/metadata/video/$videoId"
        var cookieHeader = ""
        val cookieStore = HashMap<String, List<Cookie>>()
        // Keeps cookies per host and appends every received cookie to the header value
        val cookieJar = object : CookieJar {

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                return cookieStore[url.host] ?: ArrayList()
            }

            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // Each response replaces the host's stored list instead of merging into it, while
                // the header keeps growing: a=1 followed by b=2 gives a=1;b=2;.
                cookieStore[url.host] = cookies
                cookies.forEach { c ->
                    cookieHeader = cookieHeader + c.name + "=" + c.value + ";"
                }
            }
        }
        val client = AppConfig.httpClient.newBuilder().apply {
            connectTimeout(8, TimeUnit.SECONDS)
            readTimeout(10, TimeUnit.SECONDS)
            cookieJar(cookieJar)
        }.build()

        val request = Request.Builder()
        request.addHeader("Referer", source.baseUrl + "/")
        request.addHeader("User-Agent", UserAgents.getRandomUserAgent())
        request.addHeader("cache-control", "no-cache")
        request.url(getUrl)

        client.newCall(request.build()).execute().apply {
            if (!isSuccessful) {
                close()
                return Pair(null, "")
            }
            val content = body?.string()
            body?.close()
            return Pair(content, cookieHeader)
        }
    }

}
