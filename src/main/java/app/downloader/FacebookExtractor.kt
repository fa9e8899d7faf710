/*
 * Turns a Facebook post or video link into downloadable HD, SD and audio options, plus a cover
 * image, by scraping the page HTML. resolve normalizes the link, calls fetchPage, and rejects
 * login pages. It then slices the script text that mentions the playable URL and pulls URLs,
 * duration, id, thumbnail and title out with plain substring searches. Each option carries a
 * Referer and the cookie string that fetchPage collected, so later downloads replay the same
 * session. fetchPage returns an open response that the caller has to read and close.
 */
package app.downloader

import android.webkit.MimeTypeMap
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.UserAgents
import app.config.AppConfig
import org.apache.commons.text.StringEscapeUtils
import org.jsoup.Jsoup
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.logging.ErrorLogger
import app.download.utils.MediaUtils.formatDuration
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class FacebookExtractor: Downloader {

    override val source: SiteInfo = SiteId.FACEBOOK.siteInfo
    /**
     * Points to the same site info as source, so the story.php rewrite below stays on the same
     * base URL.
     */
    override val backupSource: SiteInfo = SiteId.FACEBOOK.siteInfo

    /**
     * Returns downloadData in every case; isSuccess is set only after the whole scrape finishes,
     * and any exception that reaches the outer catch is logged and leaves it false.
     */
    override suspend fun resolve(url: UrlItem, isMobile: Boolean): DownloadDatas{

        val downloadOptionArrayList = arrayListOf<DownloadOption>()

        val downloadData = DownloadDatas(url.url, downloadOptionArrayList)

        val referer = source.baseUrl + "/"

        try {

            // Mobile links are pointed at the desktop host before fetching, so the markers
            // searched below are looked for in desktop page markup.
            url.url = url.url.replace("m.facebook.com", "www.facebook.com")

            try { // Rewrite a "/posts/" link as a story.php link on the backup host

                if (url.url.contains("/posts/")) {

                    val facebookId = url.url.trimEnd('/').replace("https://", "").replace("http://","")

                    val splitedFBId = facebookId.split("/")

                    val postId = splitedFBId[3]
                    val userId = splitedFBId[1]

                    url.url = "${backupSource.baseUrl}/story.php?story_fbid=$postId&id=$userId"

                }

            } catch (e: Exception) {}



            // Network failures thrown by fetchPage go to the outer catch, so they are logged
            // rather than flagged as needLogin.
            val response = fetchPage(url)

            val res = response.first
            val cookies = response.second

            // fetchPage gives null for any non-success status, and every such status is reported
            // here as needing a login.
            if (res == null) {

                downloadData.needLogin = true

                return downloadData
            }

            // Checks the final URL after redirects, so a redirect to a login page is caught even
            // when it ends with a success status.
            if (res.request.url.toString().contains("/login/")) {

                downloadData.needLogin = true
                res.close()

                return downloadData
            }



            // The body can be read only once, so the text is kept in a string and used for both
            // Jsoup parsing and the substring searches.
            val body = res.body?.string()
            res.body?.close()

            if (body == null) return downloadData

            val document = Jsoup.parse(body)

            // A page served with a login form instead of the post also counts as needing a login.
            if (document.select("#login_form").size > 0) {

                downloadData.needLogin = true

                return downloadData

            }

            // Takes the script element around the first "playable_url": the text after the nearest
            // "<script" before it, joined to the text up to the next "</script>", with the marker
            // itself left out; it stays empty when the marker is missing.
            var videoData = body.substringBefore("playable_url", "").substringAfterLast("<script", "")+ body.substringAfter("playable_url", "").substringBefore("</script>", "")

            // Falls back to the script around the "sd_src_no_ratelimit" marker, used by the older
            // page format.
            if (videoData.isEmpty()) {
                videoData = body.substringBefore("sd_src_no_ratelimit", "").substringAfterLast("<script", "")+ body.substringAfter("sd_src_no_ratelimit", "").substringBefore("</script>", "")
            }

            // The script holds JSON with Java-style escapes, so unescaping turns sequences like \"
            // and \/ into plain characters and the quoted keys below can match.
            val unescapedData = StringEscapeUtils.unescapeJava(videoData)

            // Each value is the text between the key's opening quote and the next quote, with any
            // leftover backslashes removed; a missing key gives an empty string.
            var hdUrl = unescapedData.substringAfter("playable_url_quality_hd\":\"", "").substringBefore("\"", "").replace("\\", "")

            var sdUrl = unescapedData.substringAfter("playable_url\":\"", "").substringBefore("\"", "").replace("\\", "")

            val mp3Url = unescapedData.substringAfter("audio\":[{\"url\":\"", "").substringBefore("\"", "").replace("\\", "")

            // When neither modern key matched, the older unquoted hd_src and sd_src_no_ratelimit
            // keys are tried, and the thumbnail is read from thumbnailUrl.
            if (hdUrl.isEmpty() && sdUrl.isEmpty()) {

                hdUrl = unescapedData.substringAfter("hd_src:\"", "").substringBefore("\"", "").trim().replace("\\", "")

                sdUrl = unescapedData.substringAfter("sd_src_no_ratelimit:\"", "").substringBefore("\"", "").trim().replace("\\", "")


                try {
                    val thumbnailUrl = unescapedData.substringAfter("thumbnailUrl\":\"", "").substringBefore("\"", "").replace("\\", "")

                    downloadData.imageUrl = thumbnailUrl

                } catch (e: Exception) {}

            } else {

                try {
                    // Example: "playable_duration_in_ms":65999, gives 65999 ms, and integer
                    // division passes 65 seconds; a missing key makes toInt throw, which also
                    // skips the videoId read below.
                    val duration = unescapedData.substringAfter("playable_duration_in_ms\":", "").substringBefore(",", "").toInt()
                    downloadData.duration = duration
                    downloadData.durationStr = formatDuration(duration / 1000)

                    val webId = unescapedData.substringAfter("videoId\":\"", "").substringBefore("\"", "").replace("\\", "")
                    downloadData.webId = webId

                } catch (e: Exception) {}

                try {
                    val thumbnailUrl = unescapedData.substringAfter("preferred_thumbnail\":{\"image\":{\"uri\":\"", "").substringBefore("\"", "").replace("\\", "")

                    downloadData.imageUrl = thumbnailUrl

                } catch (e: Exception) {}
            }

            try {

                // Takes the last "text" value before the creation_story key, e.g.
                // ..."text":"Hello"},"creation_story gives Hello.
                val title = unescapedData.substringBefore("\"},\"creation_story", "").substringAfterLast("\"text\":\"", "").replace("\\", "")

                downloadData.title = title

            } catch (e: Exception) {}

            try {

                // Title fallback order: script text, then the og:title meta tag, then the HTML
                // title, then the video id below.
                if (downloadData.title.isNullOrEmpty() ) {

                    val titleTag = document.select("meta[property=\"og:title\"]").first()

                    if (titleTag != null) {

                        downloadData.title = titleTag.attr("content")

                    } else {

                        downloadData.title = document.title()

                    }

                }

            } catch (e: Exception) {}

            try {

                if (downloadData.title.isNullOrEmpty() ) {

                    downloadData.title = downloadData.webId ?: ""

                }

            } catch (e: Exception) {}

            // HD goes in before SD, so the options keep that order; a URL that was not found adds
            // no entry.
            val playableArray = JSONArray()

            if (hdUrl.isNotEmpty()) {
                val playableObj = JSONObject()
                playableObj.put("url", hdUrl)
                playableObj.put("label", "HD Quality")
                playableArray.put(playableObj)
            }

            if (sdUrl.isNotEmpty()) {
                val playableObj = JSONObject()
                playableObj.put("url", sdUrl)
                playableObj.put("label", "SD Quality")
                playableArray.put(playableObj)
            }

            for (i in 0 until playableArray.length()) {

                val playable = playableArray.get(i) as JSONObject

                val fileUrl = playable.getString("url")

                // The extension comes from the URL path; a failure in that lookup leaves it empty
                // instead of dropping the option.
                val fileExt = if (fileUrl == null) {
                    ""
                } else {
                    try {
                        MimeTypeMap.getFileExtensionFromUrl(fileUrl)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }
                }

                // Each option gets its own header object holding the page Referer and the cookies
                // collected during the fetch.
                val requestHeaders = JSONObject()
                requestHeaders.put("Referer", referer)
                requestHeaders.put("Cookie", cookies)

                downloadOptionArrayList.add(
                    DownloadOption(fileUrl,
                        playable.getString("label"),
                        MediaCategory.VIDEO.fileType,
                        fileExt,"",0L,"",
                        requestHeaders,
                        downloadData.imageUrl)
                )
            }

            // The audio track gets a fixed mp3 extension and, unlike the video options, no
            // thumbnail.
            if (mp3Url.isNotEmpty()) {

                val requestHeaders = JSONObject()
                requestHeaders.put("Referer", referer)
                requestHeaders.put("Cookie", cookies)

                downloadOptionArrayList.add(
                    DownloadOption(
                        downloadUrl = mp3Url,
                        label = "Music",
                        fileType = MediaCategory.AUDIO.fileType,
                        fileExt = "mp3",
                        fileSizeStr = "",
                        fileSize = 0L,
                        resolution = "",
                        requestHeaders = requestHeaders)
                )
            }

            // A cover image is offered only when at least one video option exists and a thumbnail
            // was found in the script data.
            if (downloadData.downloadOptions.count {it.fileType == MediaCategory.VIDEO.fileType} > 0) {

                try {

                    // Only video and audio entries are added above, so this count is zero here and
                    // the cover is added whenever a thumbnail exists.
                    val coverImageCount = downloadOptionArrayList.count {it.fileType == MediaCategory.IMAGE.fileType}

                    val imageUrl = downloadData.imageUrl

                    if (!imageUrl.isNullOrEmpty() && coverImageCount < 1) {

                        val fileExt = if (imageUrl == null) {
                            ""
                        } else {
                            try {
                                MimeTypeMap.getFileExtensionFromUrl(imageUrl)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }
                        }

                        downloadOptionArrayList.add(
                            DownloadOption(
                                downloadUrl = imageUrl,
                                label = "Video Cover Photo",
                                fileType = MediaCategory.IMAGE.fileType,
                                fileExt = fileExt,
                                fileSizeStr = "",
                                fileSize = 0L,
                                resolution = "")
                        )
                    }

                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }


            }

            // The og:image fallback runs after the options are built, so it sets only the result's
            // preview image, not the video thumbnails or the cover option.
            if (downloadData.imageUrl.isNullOrEmpty() ) {

                val thumbnailTag = document.select("meta[property=\"og:image\"]").first()

                if (thumbnailTag != null) {

                    downloadData.imageUrl = thumbnailTag.attr("content")

                }
            }

            downloadData.downloadOptions = downloadOptionArrayList
            downloadData.isSuccess = true

        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        return downloadData
    }

    /**
     * Returns the response, still open, with the cookie string, or null and "" for a non-success
     * status; request failures are thrown to the caller.
     */
    fun fetchPage(urlItem: UrlItem): Pair<Response?, String> {

        // Derives a client from the shared one with shorter timeouts: 8 s to connect and 10 s per
        // read.
        val clientBuilder: OkHttpClient.Builder = AppConfig.httpClient.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)

        // The cookie jar is installed only when the item has no cookies yet; a cookie string that
        // is already set goes out as a header, and response cookies are not added to it.
        if (urlItem.cookie.isEmpty()) {
            val cookieStore = hashMapOf<String, List<Cookie>>()

            clientBuilder.cookieJar(
                object : CookieJar {
                    // The per-host list is replaced on each response, but urlItem.cookie keeps
                    // appending, so a cookie set twice across redirects appears twice, e.g. "a=1;"
                    // then "a=1;b=2;".
                    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                        cookieStore[url.host] = cookies

                        for (cookie in cookies) {
                            urlItem.cookie = urlItem.cookie + cookie.name + "=" + cookie.value + ";"
                        }
                    }

                    // Sends back the cookies stored for the host, which carries cookies set along
                    // a redirect chain into the next hop.
                    override fun loadForRequest(url: HttpUrl): List<Cookie> {
                        return cookieStore[url.host] ?: arrayListOf()
                    }
                }
            )
        }

        val client = clientBuilder.build()

        // Browser-style navigation headers are sent so the server returns the regular desktop
        // page.
        val requestBuilder: Request.Builder = Request.Builder()
            .header("Referer", "${source.baseUrl}/")
            .header("User-Agent", UserAgents.userAgent())
            .header("authority","www.facebook.com")
            .header("cache-control","max-age=0")
            .header("upgrade-insecure-requests","1")
            .header("accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9")
            .header("sec-fetch-site","none")
            .header("sec-fetch-mode","navigate")
            .header("sec-fetch-user","?1")
            .header("sec-fetch-dest","document")
            .url(urlItem.url)

        // The Cookie header is read before the call, so cookies gathered while this request runs
        // show up only in the returned string.
        if (urlItem.cookie.isNotEmpty()) {
            requestBuilder.header("Cookie", urlItem.cookie)
        }

        val response = client.newCall(requestBuilder.build()).execute()

        // The response is closed on failure because the caller receives no handle to it.
        if (!response.isSuccessful) { response.close(); return Pair(null, "") }

        return Pair(response,urlItem.cookie)
    }
}
