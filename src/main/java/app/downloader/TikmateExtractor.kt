/*
 * Turns a TikTok post URL into download options by scraping a third-party page. resolve trims the
 * URL, reads the author and video ids, then calls fetchFormData, which loads the base page through
 * a client whose cookie jar records cookies and reads the hidden inputs of the get_video form.
 * resolve posts those inputs plus the URL to /abc.php with the recorded cookie text, parses the
 * JSON "data" field as HTML, and turns each "download server" button into an MP4 option that
 * carries the same Referer and Cookie. Errors are logged, and isSuccess is set to true only when
 * the whole path completes.
 */
package app.downloader

import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import app.config.AppConfig
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.UrlItem
import app.download.utils.MediaUtils
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import app.util2.TikTokUtils
import kotlin.jvm.internal.Ref
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

class TikmateExtractor: Downloader {
    override val source = SiteId.TIKMATE.toSiteInfo()
    override val backupSource = SiteId.TIKTOK.toSiteInfo()


    override suspend fun resolve(urlItem: UrlItem, isRetry: Boolean): DownloadDatas {
        val list = ArrayList<DownloadOption>()
        val data = DownloadDatas(urlItem.url, list)
        val referer = source.baseUrl + "/"

        // Remove query parameters from the URL and assign to item.webPage
        var url = urlItem.url
        val index = url.indexOf("?")
        if (index > -1) url = url.substring(0, index)
        urlItem.url = url

        try {
            urlItem.webId = TikTokUtils.resolveTikTokUrl(url)
            val tikTokData = TikTokUtils.parseTikTokUrl(urlItem.url)
            // If parseTikTokUrl gives fewer than two parts, indexing throws and the outer catch
            // returns data with no options.
            val authorId = tikTokData[0]
            val videoId = tikTokData[1]


            // This must run before the POST: it supplies the hidden form fields and the cookie
            // text, which is fixed at the moment fetchFormData returns. The same client is reused,
            // so its cookie jar stays in use.
            val (formData, cookie, httpClient) = fetchFormData()

            val requestBuilder = Request.Builder().apply {
                addHeader("User-Agent", UserAgents.userAgent())
                addHeader("Referer", referer)
                addHeader("Cookie", cookie)
                addHeader("cache-control", "no-cache")
                url(source.baseUrl + "/abc.php")
            }

            // Build the form data for the POST request
            val formDataBody = FormBody.Builder().apply {
                this.add("url", urlItem.url)
                // Each hidden input is copied after "url". A hidden field also named "url" would
                // add a second value, not replace the first.
                for (key in formData.keys()) {
                    this.add(key, formData.getString(key))
                }
            }.build()

            requestBuilder.post(formDataBody)

            val response = httpClient.newCall(requestBuilder.build()).execute()
            // On a non-2xx status the empty option list is returned as is.
            if (!response.isSuccessful) {
                response.close()
                return data
            }

            val jsonOb = JSONObject(response.body?.string())
            // getString throws when "data" is missing, which lands in the outer catch.
            val doc = Jsoup.parse(jsonOb.getString("data"))
            response.body?.close()

            val nodeDownloadList = doc.select(".videotikmate-right .abutton")
            if (nodeDownloadList.size < 1) {
                return data
            }

            for (index in nodeDownloadList.indices) {
                val it = nodeDownloadList[index]
                try {
                    // Only the first nested span is read. A button with none gets an empty label
                    // and is skipped by the check below.
                    val label = it.select("span span").first()?.text() ?: ""
                    val lowerLabel = label.lowercase(Locale.ENGLISH)

                    if (lowerLabel.contains("download server", false)) {
                        var href = it.attr("href")
                        href = if (!URLUtil.isNetworkUrl(href)) {
                            if (!href.contains(source.baseUrl, false)) source.baseUrl + href else "https://$href"
                        } else href

                        val allowFileExt = arrayOf("mp4")
                        var fileExt = ""
                        try {
                            fileExt = if (href == null) "" else MimeTypeMap.getFileExtensionFromUrl(href)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Any extension other than mp4, including an empty one, is replaced with
                        // mp4.
                        if (!allowFileExt.contains(fileExt)) fileExt = "mp4"

                        // The 0 is literal text, so the first option is "MP4 - No Watermark 01"
                        // and the tenth is "MP4 - No Watermark 010".
                        val optionLabel = "MP4 - No Watermark 0" + (list.size + 1)

                        val fileSize = 0L
                        val fileType = MediaCategory.VIDEO.fileType

                        val requestHeaders = JSONObject()
                        requestHeaders.put("Referer", referer)
                        requestHeaders.put("Cookie", cookie)

                        val downloadOption = DownloadOption(
                            href,
                            optionLabel,
                            fileType,
                            fileExt,
                            fileSize = fileSize,
                            resolution = "",
                            requestHeaders = requestHeaders,
                            fileSizeStr = MediaUtils.formatFileSize(fileSize)
                        )
                        list.add(downloadOption)
                    }
                } catch (e: Exception) {
                    // A failing button is logged and skipped, so the other buttons are still
                    // processed.
                    ErrorLogger.log(e)
                }//end try2
            }//end for


            var description = try {
               doc.select(".videotikmate-middle p span").first()?.text()
            } catch (e: Exception) {
                null
            } ?: ""

            // Fall back to the author and video id when there is no description
            if (description.isEmpty() && authorId.isNotEmpty()) {
                description = "@$authorId $videoId"
            }

            if (description.isNullOrEmpty()) {
                description = UUID.randomUUID().toString()
            }

            // Size and duration stay 0 because this response is not read for them.
            data.webId = videoId
            data.title = description
            data.imageUrl = ""
            data.duration = 0
            data.durationStr = MediaUtils.formatDuration(0)
            data.downloadOptions = list
            data.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        return data
    }


    /**
     * Returns the client along with the form data and cookie text, so the POST goes out through
     * the same cookie jar.
     */
    fun fetchFormData(): Triple<JSONObject, String, OkHttpClient> {
        // Holds the cookie text collected by the cookie jar.
        val cookieText = Ref.ObjectRef<String>()
        // Starts empty so that the jar's appends build on an empty string.
        cookieText.element = ""

        val cookieStore = HashMap<String, List<Cookie>>()
        // Initialize OkHttp client with custom cookie jar to handle cookie management.
        val clientBuilder = AppConfig.httpClient.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .cookieJar(TikmateCookieJar(cookieStore, cookieText))
        // Build client
        val httpClient = clientBuilder.build()

        val requestBuilder = Request.Builder().apply {
            addHeader("User-Agent", UserAgents.userAgent())
            addHeader("Referer", source.baseUrl + "/")
            addHeader("cache-control", "no-cache")
            url(source.baseUrl.toString())
        }
        // The status is not checked. An error page has no get_video form, which gives empty form
        // data.
        val response = httpClient.newCall(requestBuilder.build()).execute()

        // Parse the HTML response body using Jsoup.
        val doc = Jsoup.parse(response.body?.string().orEmpty())
        response.body?.close()

        // Retrieve form input elements of type "hidden" from the HTML document.
        val elements = doc.select("form#get_video")
        // This is null when the form is missing, and then formData stays empty.
        val nodeInputList = elements.first()?.select("input[type='hidden']")

        // Construct a JSON object containing form data by iterating through input elements
        // and adding their name-value pairs.
        val formData = JSONObject().apply {
            // Inputs with the same name overwrite each other, so the last value wins.
            nodeInputList?.forEach { put(it.attr("name"), it.attr("value")) }
        }

        // Return the result as a Triple containing formData, cookie, and httpClient.
        return Triple(formData, cookieText.element, httpClient)
    }
}
