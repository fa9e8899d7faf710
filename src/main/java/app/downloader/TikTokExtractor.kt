/*
 * Resolves a TikTok link through a third-party download page rather than TikTok itself. It strips
 * the query, gets a web id and a username/id pair from TikTokUtils, then calls fetchFormAndCookie
 * to load the site's form inputs and session cookies. Those must be obtained before the form is
 * posted to /download. The result page is scraped for MP4 links, which become options carrying the
 * Referer and cookie. Every failure is logged and returns the DownloadDatas without isSuccess.
 */
package app.downloader

import app.config.AppConfig
import android.webkit.URLUtil
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.FileType
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import kotlin.jvm.internal.Ref
import app.util2.TikTokUtils
import org.json.JSONObject
import org.jsoup.Jsoup
import app.download.utils.UserAgents
import app.download.utils.MediaUtils
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.Request
import app.logging.ErrorLogger
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

class TikTokExtractor : Downloader {

    private val siteInfo: SiteInfo = SiteId.MUSICALLYDOWN.siteInfo
    private val siteInfoAlt: SiteInfo = SiteId.TIKTOK.siteInfo

    override val source: SiteInfo get() = siteInfo

    override val backupSource: SiteInfo get() = siteInfoAlt

    override suspend fun resolve(
        resolved: UrlItem,
        simpleMode: Boolean
    ): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val downloadDatas = DownloadDatas(resolved.url, downloadOptions)
        val refererUrl = "${siteInfo.baseUrl}/"
        var url = resolved.url
        val indexQuery = url.indexOf("?")
        if (indexQuery > -1) {
            url = url.substring(0, indexQuery)
        }
        resolved.url = url

        try {
            // If the web id cannot be resolved, nothing further is attempted.
            resolved.webId = TikTokUtils.resolveTikTokUrl(url)
        } catch (e: Exception) {
            ErrorLogger.log(e)
            return downloadDatas
        }
        return try {
            // The first element is used as the username (possibly empty) and the second as the
            // resource id.
            val pairRes = TikTokUtils.parseTikTokUrl(resolved.url)
            val parsedUsername = pairRes[0]
            val parsedResourceId = pairRes[1]
            val formDataCookie = fetchFormAndCookie()
            val form = formDataCookie.first
            val cookie = formDataCookie.second

            val client = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val submitFormReq = Request.Builder()
                .addHeader("User-Agent", UserAgents.userAgent())
                .addHeader("Referer", refererUrl)
                .addHeader("Cookie", cookie)
                .addHeader("cache-control", "no-cache")
                .url("${siteInfo.baseUrl}/download")
            // "url" is added first and every scraped input follows; an input with an empty value
            // is sent as the video URL instead, and an input that is also named "url" is sent a
            // second time.
            val body = FormBody.Builder()
            body.add("url", resolved.url)
            for (key in form.keys()) {
                var value = form.getString(key)
                if (value.isNullOrEmpty()) value = resolved.url
                body.add(key, value)
            }
            submitFormReq.post(body.build())

            val res = client.newCall(submitFormReq.build()).execute()
            if (!res.isSuccessful) {
                res.close()
                return downloadDatas
            }
            val doc = Jsoup.parse(res.body?.string().orEmpty())
            res.body?.close()

            // These elements are the result links; with none, the page is taken as a failure.
            val formSection = doc.select(".col.s12.l8 .waves-effect")
            if (formSection.size < 1) {
                return downloadDatas
            }
            // The title stays a random UUID unless a username exists, for example "@alice 12345".
            var downloadTitle = UUID.randomUUID().toString()
            if (parsedUsername.isNotEmpty()) {
                downloadTitle = "@$parsedUsername $parsedResourceId"
            }
            val coverPhoto = try {
                // With no cover image the index throws, and the cover becomes "".
                doc.select(".responsive-img")[0].attr("src")
            } catch (e: Exception) {
                ErrorLogger.log(e)
                ""
            }
            for (section in formSection) {
                try {
                    val strPath = section.attr("href")
                    var downloadUrl = strPath
                    // Only links whose text contains MP4 get a category and extension; the rest
                    // are skipped below.
                    val fileTypeExt = section.text().uppercase(Locale.ENGLISH)
                    var cat: FileType? = null
                    var fileExt: String? = null
                    if (fileTypeExt.contains("MP4")) {
                        cat = MediaCategory.VIDEO.fileType
                        fileExt = "mp4"
                    }

                    if (URLUtil.isHttpUrl(downloadUrl) || URLUtil.isHttpsUrl(downloadUrl)) {
                        downloadUrl = strPath
                    } else if (!downloadUrl.contains(siteInfo.baseUrl)) {
                        downloadUrl = siteInfo.baseUrl + downloadUrl
                    } else {
                        downloadUrl = "https://$downloadUrl"
                    }
                    if (cat == null) continue
                    if (fileExt == null) continue
                    // Links that normalize to the same URL are listed once.
                    if (downloadOptions.any { it.downloadUrl == downloadUrl }) continue
                    // The literal "0" precedes the 1-based position, so the first gets "01" and
                    // the tenth gets "010".
                    var referenceText = "MP4 - No Watermark 0${downloadOptions.size + 1}"
                    if (cat.isAudio) {
                        referenceText = "MP3 -  0${downloadOptions.size + 1}"
                    }
                    // The size is not known here, so 0 is formatted as the size text.
                    val byteLenAttr = 0L
                    var byteLength = "${MediaUtils.formatFileSize(byteLenAttr)}"
                    val extraHeader = JSONObject()
                    extraHeader.put("Referer", refererUrl)
                    extraHeader.put("Cookie", cookie)
                    var placeHolderPhoto: String = if (cat.isVideo) {
                        coverPhoto
                    } else {
                        ""
                    }
                    downloadOptions.add(
                        DownloadOption(
                            downloadUrl,
                            referenceText,
                            cat,
                            fileExt,
                            byteLength,
                            byteLenAttr,
                            "",
                            extraHeader,
                            placeHolderPhoto
                        )
                    )
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            }

            // For example "alice_12345", or only the resource id when no username was parsed.
            downloadDatas.webId = if (parsedUsername.isNotEmpty()) {
                "${parsedUsername}_${parsedResourceId}"
            } else {
                parsedResourceId
            }
            downloadDatas.title = downloadTitle
            downloadDatas.imageUrl = coverPhoto
            // The page gives no duration, so 0 is stored.
            val durationInSeconds = 0
            downloadDatas.duration = durationInSeconds
            downloadDatas.durationStr = MediaUtils.formatDuration(durationInSeconds)

            downloadDatas.downloadOptions = downloadOptions
            downloadDatas.isSuccess = true
            downloadDatas
        } catch (e: Exception) {
            ErrorLogger.log(e)
            return downloadDatas
        }
    }

    /**
     * Loads the site's home page to collect the hidden inputs of #submit-form as a name-to-value
     * JSON object, along with the cookie text the server set.
     */
    fun fetchFormAndCookie(): Pair<JSONObject, String> {
        val cookieRef = Ref.ObjectRef<String>()
        // Starts at "" so that TikTokCookieJar can append "name=value;" to it during the call
        // below.
        cookieRef.element = ""
        val cookieJar = TikTokCookieJar(
            HashMap<String, MutableList<Cookie>>(),
            cookieRef
        )

        val client = AppConfig.httpClient.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .cookieJar(cookieJar)
            .build()
        val formReq = Request.Builder()
            .addHeader("User-Agent", UserAgents.userAgent())
            .addHeader("Referer", "${siteInfo.baseUrl}")
            .addHeader("cache-control", "no-cache")
            .addHeader("Connection", "keep-alive")
            .url("${siteInfo.baseUrl}")
        // The status is not checked; any body is parsed. If the form is absent, the JSON stays
        // empty and only "url" is posted later.
        val res = client.newCall(formReq.build()).execute()
        val doc = Jsoup.parse(res.body?.string().orEmpty())
        res.body?.close()

        val form = doc.select("#submit-form").first()
        val formData = form?.select("input")
        val jsonObject = JSONObject()
        formData?.forEach {
            val name = it.attr("name")
            val value = it.attr("value")
            jsonObject.put(name, value)
        }

        // Read after execute, so it holds every cookie saved for this request and its redirects.
        return Pair(jsonObject, cookieRef.element)
    }

}
