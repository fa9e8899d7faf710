/*
 * Resolves a post URL through the TTDOWNLOADER site. loadFormParams first GETs the site home page,
 * collecting its cookies and the hidden inputs of the first form.relative form. resolve then POSTs
 * the post URL plus those hidden fields to /req/, sending the same cookies. The returned HTML is
 * scanned for div.result blocks whose size text mentions no watermark, and each match becomes an
 * mp4 option carrying Referer and Cookie. The title is built from the URL ids or a random UUID,
 * with no image or duration; errors are logged and the data is returned without isSuccess set
 * true.
 */
package app.downloader

import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import app.download.utils.MediaUtils
import okhttp3.Request
import okhttp3.HttpUrl
import app.util2.TikTokUtils
import app.config.AppConfig
import app.logging.ErrorLogger
import app.download.utils.UserAgents
import org.json.JSONObject
import org.jsoup.Jsoup
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

class TtDownloaderExtractor : Downloader {

    @JvmField
    val site = SiteId.TTDOWNLOADER.siteInfo

    /**
     * Unlike site, this points at the TIKTOK entry.
     */
    @JvmField
    val backupSite = SiteId.TIKTOK.siteInfo

    /**
     * Always returns data; isSuccess is set true only after the result blocks have been scanned.
     */
    override suspend fun resolve(down: UrlItem, isRetry: Boolean): DownloadDatas {
        val urlList = ArrayList<DownloadOption>()
        val data = DownloadDatas(down.url, urlList)

        val origin = site.baseUrl + "/"
        var httpUrl = down.url
        // Drops the query string, e.g. a?b=1 becomes a, and the result is written back into down.
        val index = httpUrl.indexOf("?")
        if (index > -1) {
            httpUrl = httpUrl.substring(0, index)
        }
        down.url = httpUrl
        try {
            down.webId = TikTokUtils.resolveTikTokUrl(down.url)
            var uniqueId = ""
            var awmeId = ""
            // Index 0 is taken as uniqueId and index 1 as awmeId.
            TikTokUtils.parseTikTokUrl(down.url).run {
                uniqueId = get(0)
                awmeId = get(1)
            }
            val client = AppConfig.httpClient.newBuilder().run {
                connectTimeout(8L, TimeUnit.SECONDS)
                readTimeout(10L, TimeUnit.SECONDS)
                build()
            }
            // Must run before the POST, because the hidden form fields and the cookie string it
            // returns are both sent with it.
            val preCookies = loadFormParams()
            val request = Request.Builder().also {
                it.addHeader("User-Agent", UserAgents.userAgent())
                it.addHeader("Referer", origin)
                it.addHeader("Cookie", preCookies.second)
                it.addHeader("cache-control", "no-cache")
                it.url("${site.baseUrl}/req/")
                val form = FormBody.Builder()
                form.add("url", down.url)
                // Hidden inputs are added after url, so a hidden field also named url would appear
                // twice in the form.
                preCookies.first.let { jsonObject ->
                    for (next in jsonObject.keys()) {
                        form.add(next, jsonObject.getString(next))
                    }
                }
                it.post(form.build())
            }.build()
            val res = client.newCall(request).execute()
            if (!res.isSuccessful) {
                res.close()
                return data
            }
            // An absent body parses as an empty document, which gives no div.result and an early
            // return.
            val results = Jsoup.parse(
                    res.body?.string().orEmpty()
            ).also {
                res.body?.close()
            }.select("div.result")
            if (results.size < 1) {
                return data
            }
            // A random UUID title is used unless the URL gave a uniqueId, e.g. abc and 123 give
            // @abc 123.
            var lockedTitle = UUID.randomUUID().toString()
            if (uniqueId.isNotEmpty()) {
                lockedTitle = "@$uniqueId $awmeId"
            }
            results.forEachIndexed { _, result ->
                try {
                    val sizeString = result.select("div.size").first()?.text() ?: ""
                    // Only blocks whose size text contains no watermark after lowercasing produce
                    // options; all other blocks are ignored.
                    if (sizeString.lowercase(Locale.ENGLISH).contains("no watermark", false)) {
                        var durl = result.select(".download-link").attr("href")
                        if (!URLUtil.isNetworkUrl(durl)) {
                            durl = if (!durl.contains(site.baseUrl, false)) {
                                "${site.baseUrl}$durl"
                            } else {
                                "https://$durl"
                            }
                        }
                        val durlExtension: String = try {
                            MimeTypeMap.getFileExtensionFromUrl(durl)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ""
                        }
                        (if (arrayOf("mp4").contains(durlExtension)) durlExtension else "mp4").run {
                            // Numbering uses the list size before adding, so labels read 01, 02
                            // and so on, and a tenth option reads 010.
                            val currentIndex = urlList.size
                            urlList.add(
                                    DownloadOption(
                                            durl,
                                            "MP4 - No Watermark 0${currentIndex + 1}",
                                            MediaCategory.VIDEO.fileType,
                                            this,
                                            MediaUtils.formatFileSize(0L),
                                            0L, "",
                                            JSONObject().also { jsonObject ->
                                                jsonObject.put("Referer", origin)
                                                jsonObject.put("Cookie", preCookies.second)
                                            }
                                    )
                            )
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            }

            // Only the post id, without the user part.
            data.webId = awmeId
            data.title = lockedTitle
            data.imageUrl = ""
            data.duration = 0
            data.durationStr = MediaUtils.formatDuration(0)
            data.downloadOptions = urlList

            // Set true even when no block matched, leaving the option list empty.
            data.isSuccess = true
            return data
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        return data
    }

    /**
     * Chains a cookie jar, a client, a GET of the home page, HTML parsing and hidden-input
     * extraction. The cookie string is read after the request has finished, so it holds every
     * cookie the jar saved. Exceptions are not caught here and propagate to resolve's catch.
     */
    fun loadFormParams(): Pair<JSONObject, String> {
        var cookies = ""
        val hashMap = HashMap<String, List<Cookie>>()
        return object : CookieJar {

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                return hashMap[url.host] ?: ArrayList()
            }

            override fun saveFromResponse(url: HttpUrl, list: List<Cookie>) {
                // Each save replaces the host's list, while the cookie string keeps appending
                // name=value; pairs.
                hashMap[url.host] = list
                for (cookie in list) {
                    cookies = cookies + cookie.name + "=" + cookie.value + ";"
                }
            }
        }.let {
            AppConfig.httpClient.newBuilder().run {
                connectTimeout(8L, TimeUnit.SECONDS)
                readTimeout(10L, TimeUnit.SECONDS)
                cookieJar(it)
                build()
            }
        }.let { client ->
            Request.Builder().also {
                it.addHeader("User-Agent", UserAgents.userAgent())
                it.addHeader("Referer", "${site.baseUrl}/")
                it.addHeader("cache-control", "no-cache")
                it.url("${site.baseUrl}")
            }.build().let { request ->
                client.newCall(request).execute()
            }.let { res ->
                Jsoup.parse(res.body?.string().orEmpty()).apply {
                    res.body?.close()
                }
            }
        }.let {
            // Only the hidden inputs of the first form.relative are read; with no such form the
            // JSONObject stays empty and only url is posted, and a repeated name keeps its last
            // value.
            val elements = it.select("form.relative").first()?.select("input[type='hidden']")
            JSONObject().also { jsonObject ->
                elements?.forEach { element ->
                    jsonObject.put(element.attr("name"), element.attr("value"))
                }
            }
        }.let {
            Pair(it, cookies)
        }
    }

    override val source: SiteInfo get() = site

    override val backupSource: SiteInfo get() = backupSite

}
