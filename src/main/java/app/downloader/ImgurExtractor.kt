/*
 * Turns an Imgur post link into one image or video option per media item, read from the post JSON
 * embedded in the page. resolve strips the query string, calls fetchPage for the page body and
 * cookies, decodes the escaped postDataJSON string and walks its media array. The og:image tag
 * supplies the thumbnail, which is read before the loop so video options carry it. A cover image
 * is added only for posts that hold videos and no images, and the result is marked successful once
 * title and options are set.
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
import app.logging.ErrorLogger
import app.download.utils.MediaUtils.formatDuration
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class ImgurExtractor: Downloader {
    override val source: SiteInfo = SiteId.IMGUR.siteInfo
    override val backupSource: SiteInfo = SiteId.IMGUR.siteInfo

    /**
     * Any exception that reaches the outer catch, such as a page with no postDataJSON or a post
     * with no title, is logged and leaves isSuccess false.
     */
    override suspend fun resolve(url: UrlItem, isMobile: Boolean): DownloadDatas {

        val downloadOptionArrayList = arrayListOf<DownloadOption>()

        val downloadData = DownloadDatas(url.url, downloadOptionArrayList)

        val referer = source.baseUrl + "/"

        var formattedUrl = url.url

        val index = formattedUrl.indexOf("?")
        if (index > -1) {
            formattedUrl = formattedUrl.substring(0, index)
        }

        url.url = formattedUrl

        try {

            // The last path segment becomes the web id, e.g. abc; a trailing slash would give an
            // empty id.
            val hashTag = formattedUrl.replace("https://","").replace("http://","").split("/").last()

            val response = fetchPage(url)

            val body = response.first
            val cookies = response.second

            // fetchPage returns "" and not null for a non-success status, so that case passes this
            // check and fails when the empty text is parsed as JSON below.
            if (body == null) return downloadData

            val document = Jsoup.parse(body)

            // The post data sits in the page as a quoted, escaped string assigned to
            // window.postDataJSON; unescaping the text between the quotes gives plain JSON.
            val unescapedData = StringEscapeUtils.unescapeJava(body.substringAfter("<script>window.postDataJSON=\"", "").substringBefore("\"</script>","").trim())

            val postObject = JSONObject(unescapedData)

            // getJSONArray throws when the post has no media array, which ends the scrape through
            // the outer catch.
            val mediaObject = postObject.getJSONArray("media")

            try {

                val thumbnailTag = document.select("meta[property=\"og:image\"]").first()

                if (thumbnailTag != null) {

                    downloadData.imageUrl = thumbnailTag.attr("content")

                }

            } catch (e: Exception) {}

            for (i in 0 until mediaObject.length()) {

                val playable = mediaObject.get(i) as JSONObject

                val fileUrl = playable.getString("url")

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

                // Width and height are read as strings, e.g. 1920 and 1080 give "1920x1080", which
                // serves as both the label and the resolution.
                val resolution = playable.getString("width")+"x"+playable.getString("height")

                // Only items typed "image" count as images; any other type is offered as a video
                // and carries the og:image thumbnail.
                if (playable.getString("type") == "image") {

                    val requestHeaders = JSONObject()
                    requestHeaders.put("Referer", referer)
                    requestHeaders.put("Cookie", cookies)

                    downloadOptionArrayList.add(
                        DownloadOption(fileUrl,
                            resolution,
                            MediaCategory.IMAGE.fileType,
                            fileExt,"",0L,resolution,
                            requestHeaders)
                    )

                } else {

                    val requestHeaders = JSONObject()
                    requestHeaders.put("Referer", referer)
                    requestHeaders.put("Cookie", cookies)

                    downloadOptionArrayList.add(
                        DownloadOption(fileUrl,
                            resolution,
                            MediaCategory.VIDEO.fileType,
                            fileExt,"",0L,
                            resolution,
                            requestHeaders,
                            downloadData.imageUrl)
                    )
                }
            }

            // The cover is added only when a video exists and no image option does, so a post that
            // mixes images and videos gets no cover entry.
            if (downloadData.downloadOptions.count {it.fileType == MediaCategory.VIDEO.fileType} > 0) {

                try {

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

            downloadData.webId = hashTag
            // getString throws when the title is missing, after the options were built but before
            // they are stored and success is set.
            val title = postObject.getString("title")

            downloadData.title = title
            downloadData.duration = 0
            // Imgur media carry no duration here, so zero is stored and formatted.
            downloadData.durationStr = formatDuration(0)
            downloadData.downloadOptions = downloadOptionArrayList
            downloadData.isSuccess = true


        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        return downloadData
    }

    /**
     * Returns the body text with the collected cookie string, or ("", "") for a non-success
     * status, and closes the response in both cases.
     */
    fun fetchPage(urlItem: UrlItem): Pair<String?, String> {

        val clientBuilder: OkHttpClient.Builder = AppConfig.httpClient.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)

        // As in the Facebook fetch, the cookie jar is used only when the item has no cookie
        // string, and it appends each received cookie as name=value;.
        if (urlItem.cookie.isEmpty()) {
            val cookieStore = hashMapOf<String, List<Cookie>>()

            clientBuilder.cookieJar(
                object : CookieJar {
                    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                        cookieStore[url.host] = cookies

                        for (cookie in cookies) {
                            urlItem.cookie = urlItem.cookie + cookie.name + "=" + cookie.value + ";"
                        }
                    }

                    override fun loadForRequest(url: HttpUrl): List<Cookie> {
                        return cookieStore[url.host] ?: arrayListOf()
                    }
                }
            )
        }

        val client = clientBuilder.build()

        val requestBuilder: Request.Builder = Request.Builder()
            .header("Referer", "${source.baseUrl}/")
            .header("User-Agent", UserAgents.userAgent())
            .header("cache-control","no-cache")
            .url(urlItem.url)

        if (urlItem.cookie.isNotEmpty()) {
            requestBuilder.header("Cookie", urlItem.cookie)
        }

        val response = client.newCall(requestBuilder.build()).execute()

        // The body is read into a string and closed here, so the caller never holds an open
        // response.
        if (!response.isSuccessful) { response.close(); return Pair("","") }

        val body = response.body?.string()
        response.body?.close()

        return Pair(body,urlItem.cookie)
    }
}
