/*
 * Turns a post URL into download options by fetching the post page and reading the JSON embedded
 * in it. resolve strips the query, takes a cookie string from loadCookies, and sends the page
 * request with that cookie string and browser-like headers. It then pulls out either the
 * initialProps or the SIGI_STATE JSON and finds the item in it. From the item it builds a video
 * option, an optional music option and a cover image option, and fills the title, image and
 * duration. Any exception is logged and the partly filled data is returned without isSuccess being
 * set true.
 */
package app.downloader

import android.webkit.MimeTypeMap
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.MediaUtils
import app.util2.TikTokUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import app.logging.ErrorLogger
import org.apache.commons.lang3.StringUtils
import app.config.AppConfig
import org.json.JSONObject
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

class CustomExtractor : Downloader {

    @JvmField
    val site = SiteId.TIKTOK.siteInfo()

    /**
     * Same entry as site, so source and backupSource report the same SiteInfo.
     */
    @JvmField
    val backupSite = SiteId.TIKTOK.siteInfo()

    /**
     * Always returns data; callers must check isSuccess, which is set true only at the very end,
     * after every option is built.
     */
    override suspend fun resolve(down: UrlItem, isRetry: Boolean): DownloadDatas {
        val urlList = ArrayList<DownloadOption>()
        val data = DownloadDatas(down.url, urlList)
        val origin = site.baseUrl + "/"
        val httpUrl = down.url
        val queryIndex = httpUrl.indexOf("?")
        // Drops the query string, e.g. a?b=1 becomes a; the trimmed URL is written back into down,
        // so the caller's item changes as well.
        down.url = if (queryIndex > -1) {
            httpUrl.substring(0, queryIndex)
        } else {
            httpUrl
        }
        try {
            // Set on down before any network call, so it stays set even when a later step fails.
            down.webId = TikTokUtils.resolveTikTokUrl(down.url)
            var uniqueId = ""
            var awmeId = ""
            // Index 0 of the parsed list is used as uniqueId and index 1 as awmeId, which later
            // selects the item inside SIGI_STATE.
            TikTokUtils.parseTikTokUrl(down.url).run {
                uniqueId = get(0)
                awmeId = get(1)
            }
            // Derived from the shared client with an 8 s connect and 10 s read timeout; the shared
            // client itself is left unchanged.
            val client = AppConfig.httpClient.newBuilder().run {
                connectTimeout(8L, TimeUnit.SECONDS)
                readTimeout(10L, TimeUnit.SECONDS)
                build()
            }
            // Only the cookie string from loadCookies is used here; the client it returns is
            // discarded.
            val cookies = if ("".isEmpty()) {
                loadCookies().second
            } else {
                ""
            }
            // Same browser-like header set that loadCookies sends.
            val requestBuilder = Request.Builder().apply {
                addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.75 Safari/537.36")
                addHeader("Referer", "https://www.tiktok.com/foryou?lang=en")
                addHeader("cache-control", "no-cache")
                addHeader("sec-ch-ua", "\" Not A;Brand\";v=\"99\", \"Chromium\";v=\"96\", \"Google Chrome\";v=\"96\"")
                addHeader("sec-ch-ua-mobile", "?0")
                addHeader("sec-ch-ua-platform", "\"macOS\"")
                url(down.url)
            }
            try {
                // An empty string is skipped, so no blank Cookie header is sent; header() replaces
                // any earlier Cookie value.
                if (cookies.isNotEmpty()) {
                    requestBuilder.header("Cookie", cookies)
                }
            } catch (e: Exception) {
                // a missing cookie header is not fatal
            }
            // Blocking call; a network error throws and ends in the outer catch.
            val response = client.newCall(requestBuilder.build()).execute()
            // A non-success status returns before isSuccess is touched.
            if (!response.isSuccessful) {
                response.close()
                return data
            }
            // string() reads the whole body, and the close afterwards releases the connection.
            val body = response.body?.string()
            response.body?.close()
            if (body.isNullOrEmpty()) {
                data.isSuccess = false
                return data
            }

            // the page embeds its data either as initialProps or as SIGI_STATE
            var isSigiState = false
            // substringAfter drops the marker, so the marker is prepended again below to rebuild a
            // parseable object: a body holding {"props":{"initialProps":{"a":1}}}</script> gives
            // props "a":1}}} and json {"props":{"initialProps":{"a":1}}}.
            val props = body.substringAfter("{\"props\":{\"initialProps\":{", "").substringBefore("</script>", "").trim()
            val json = if (props.isNotEmpty()) {
                "{\"props\":{\"initialProps\":{$props"
            } else {
                isSigiState = true
                // Tries the window assignment form first, then the JSON script tag; if both are
                // absent json is empty, and JSONObject throws, ending in the outer catch.
                body.substringAfter("window['SIGI_STATE']=", "").substringBefore("</script>", "").trim().ifEmpty {
                    body.substringAfter("SIGI_STATE\" type=\"application/json\">", "").substringBefore("</script>", "").trim()
                }
            }
            val jsonObj = JSONObject(json)
            // SIGI_STATE keys items by post id, so awmeId from the URL must match a key;
            // initialProps holds a single itemStruct instead.
            val itemStruct = if (isSigiState) {
                jsonObj.getJSONObject("ItemModule").getJSONObject(awmeId)
            } else {
                jsonObj.getJSONObject("props").getJSONObject("pageProps").getJSONObject("itemInfo")
                        .getJSONObject("itemStruct")
            }
            val video = itemStruct.getJSONObject("video")
            val videoUrl = video.getString("downloadAddr")
            // The author's uniqueId replaces the one parsed from the URL; optString falls back to
            // the parsed value when the key is missing.
            itemStruct.optJSONObject("author")?.optString("uniqueId", uniqueId)?.let {
                uniqueId = it
            }
            // A missing music object throws and fails the whole resolve, while a missing playUrl
            // only yields an empty string and skips the music option.
            val musicUrl: String? = itemStruct.getJSONObject("music").optString("playUrl")
            // An empty downloadAddr returns data with no options and isSuccess not set true.
            if (videoUrl.isNullOrEmpty()) {
                return data
            }
            // Newlines become spaces so the title stays on one line.
            val videoDesc = StringUtils.trim(itemStruct.optString("desc", "")).replace("\n", " ")

            val videoExtension: String = try {
                MimeTypeMap.getFileExtensionFromUrl(videoUrl)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            // Only mp4 or gif are kept; anything else, including the empty extension of a URL
            // without one, becomes mp4.
            val extension = if (arrayOf("mp4", "gif").contains(videoExtension)) videoExtension else "mp4"

            // Width and height form a label such as 720x1280, which also stands in for ratio when
            // the item has none.
            val videoType = "${video.getString("width")}x${video.getString("height")}"
            // Scaled by 1000, e.g. 15 becomes 15000; it is divided back by 1000 for durationStr.
            val duration = video.getInt("duration") * 1000
            val ratio = video.optString("ratio", videoType)
            val picture: String = video.getString("cover")

            // the size is not known at this point and is reported as 0
            val format = try {
                "${(0L / 1024).toInt()}KB"
            } catch (e: Exception) {
                ErrorLogger.d(e)
                "${DecimalFormat("0.0#").format((0.toLong()).toDouble() / (1024 * 1024).toDouble())}MB"
            }

            // Referer is the site base URL plus a slash; both headers are stored with the option.
            urlList.add(DownloadOption(
                    videoUrl,
                    "MP4 Original - $ratio",
                    MediaCategory.VIDEO.fileType(),
                    extension,
                    format,
                    0,
                    videoType,
                    JSONObject().also {
                        it.put("Referer", origin)
                        it.put("Cookie", cookies)
                    },
                    picture
            ))
            // The music option is added only when playUrl is non-empty.
            if (!musicUrl.isNullOrEmpty()) {
                val musicExtension: String = try {
                    MimeTypeMap.getFileExtensionFromUrl(musicUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
                // Any extension other than mp3 is labelled mp3 as well.
                val audioExtension = if (arrayOf("mp3").contains(musicExtension)) musicExtension else "mp3"
                urlList.add(DownloadOption(
                        musicUrl,
                        "Music",
                        MediaCategory.AUDIO.fileType(),
                        audioExtension,
                        "",
                        0L, "",
                        JSONObject().also {
                            it.put("Referer", origin)
                            it.put("Cookie", cookies)
                        }
                ))
            }
            // The webp cover option is added only when at least one video option is counted.
            val videoSize = data.downloadOptions.count { it.fileType == MediaCategory.VIDEO.fileType }
            if (videoSize > 0) {
                try {
                    val size = try {
                        "${(0L / 1024).toInt()}KB"
                    } catch (e: Exception) {
                        ErrorLogger.d(e)
                        "${DecimalFormat("0.0#").format((0.toLong()).toDouble() / (1024 * 1024).toDouble())}MB"
                    }
                    urlList.add(DownloadOption(
                            picture,
                            "Video Cover Photo",
                            MediaCategory.IMAGE.fileType(),
                            "webp",
                            size,
                            0L
                    ))
                } catch (e: Exception) {
                    ErrorLogger.d(e)
                }
            }

            // Joins both ids, e.g. abc and 123 give abc_123.
            data.webId = uniqueId + "_" + awmeId
            data.title = videoDesc
            data.imageUrl = picture
            data.duration = duration
            data.durationStr = MediaUtils.formatDuration(duration / 1000)
            data.downloadOptions = urlList

            data.isSuccess = true
            return data
        } catch (e: Exception) {
            ErrorLogger.d(e)
        }
        return data
    }

    /**
     * Sends a HEAD request to the site base URL through a client whose cookie jar records every
     * saved cookie, and returns that client with the cookies joined as name=value; pairs, e.g.
     * a=1;b=2;. A failure is logged, and whatever was collected is returned, which may be an empty
     * string.
     */
    fun loadCookies(): Pair<OkHttpClient, String> {
        var cookies = ""
        // Keyed by host; each save replaces that host's earlier list, while the cookie string
        // keeps growing.
        val hashMap = HashMap<String, List<Cookie>>()
        val jar = object : CookieJar {

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                return hashMap[url.host] ?: ArrayList()
            }

            override fun saveFromResponse(url: HttpUrl, list: List<Cookie>) {
                hashMap[url.host] = list
                for (cookie in list) {
                    // Appended in the order the response lists them, each followed by a semicolon.
                    cookies = cookies + cookie.name + "=" + cookie.value + ";"
                }
            }
        }
        // Only this derived client uses the jar, so the shared client's cookies are untouched.
        val client = AppConfig.httpClient.newBuilder().also {
            it.connectTimeout(8L, TimeUnit.SECONDS)
            it.readTimeout(10L, TimeUnit.SECONDS)
            it.cookieJar(jar)
        }.let {
            it.build()
        }
        try {
            Request.Builder().also {
                it.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.75 Safari/537.36")
                it.addHeader("Referer", "https://www.tiktok.com/foryou?lang=en")
                it.addHeader("cache-control", "no-cache")
                it.addHeader("sec-ch-ua", "\" Not A;Brand\";v=\"99\", \"Chromium\";v=\"96\", \"Google Chrome\";v=\"96\"")
                it.addHeader("sec-ch-ua-mobile", "?0")
                it.addHeader("sec-ch-ua-platform", "\"macOS\"")
                // HEAD is enough because only the response headers are needed to set cookies.
                it.method("HEAD", null)
                it.url(site.baseUrl)
                it.addHeader("Cookie", cookies)
            }.let {
                client.newCall(it.build()).execute()
            }
        } catch (e: Exception) {
            ErrorLogger.d(e)
        }
        return Pair(client, cookies)
    }

    override val source: SiteInfo get() = site

    override val backupSource: SiteInfo get() = backupSite

}
