/*
 * Turns a video page URL into a DownloadDatas that lists direct download links. resolve calls
 * fetchPageWithCookies, which loads the page with a short-timeout copy of the shared HTTP client.
 * When the item has no cookie string yet, that call also attaches an EpornerCookieStore, which
 * writes received cookies into urlItem.cookie. resolve then parses the HTML with Jsoup and reads
 * the cover image and title from Open Graph meta tags. It makes one video option per anchor in the
 * first download block, each carrying a site-root Referer and the cookie string, and then adds the
 * cover as an image option.
 */
package app.scraper

import android.net.Uri
import android.text.format.DateUtils
import android.webkit.MimeTypeMap
import app.config.AppConfig
import app.downloader.Downloader
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import org.json.JSONObject
import org.jsoup.Jsoup
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Request
import java.util.concurrent.TimeUnit

class EpornerSource() : Downloader {
    /**
     * Both properties hold the same site info; resolve builds the Referer from source.baseUrl and
     * the download links from backupSource.baseUrl.
     */
    override val source: SiteInfo = SiteId.EPORNER.siteInfo
    override val backupSource: SiteInfo = SiteId.EPORNER.siteInfo

    // Keeps cookies per host and appends every received cookie to the url item.
    class EpornerCookieStore(
        private val cookieMap: HashMap<String, List<Cookie>>,
        private val urlItem: UrlItem
    ) :
        CookieJar {
        /**
         * Returns an empty list when nothing is stored under url.host, so callers never receive null.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // Lookup is by exact host string, so cookies saved for one host are not offered to a
            // subdomain of it.
            val cookies = cookieMap[url.host]
            return cookies ?: ArrayList()
        }

        /**
         * Each call replaces the stored list for its key but keeps appending to urlItem.cookie,
         * so a cookie received twice appears twice in that string.
         */
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookieMap[url.host] = cookies
            cookies.forEach {
                // Entries are written as name=value; with no space, so cookies a=1 and b=2 give
                // a=1;b=2; and the string grows on every response that sets cookies.
                urlItem.cookie += "${it.name}=${it.value};"
            }
        }
    }

    override suspend fun resolve(urlItem: UrlItem, useCache: Boolean): DownloadDatas {
        val downloadOptions = arrayListOf<DownloadOption>()
        val downloadDatas = DownloadDatas(pageUrl = urlItem.url, downloadOptions = downloadOptions)
        // The trailing slash makes this the site root URL, which is attached to every video option
        // so later downloads send the same Referer.
        val epornerReferer = "${source.baseUrl}/"
        try {
            // videoId is null when the URL has no viewkey query parameter, and it is stored as
            // webId at the end without a check.
            val videoId = Uri.parse(urlItem.url).getQueryParameter("viewkey")
            // This is a blocking network call on the caller's thread.
            val pair = fetchPageWithCookies(urlItem)
            val responseHtml = pair.first
            val cookies = pair.second
            // fetchPageWithCookies returns null on a non-success response.
            if (responseHtml == null) return downloadDatas
            val document = Jsoup.parse(responseHtml)

            // Only anchors inside the first element with class dloaddivcol are used; if there is
            // none, first() gives null and no video options are added, yet the result still ends
            // as successful.
            val liList = document.select(".dloaddivcol")?.first()?.select("a")

            // The cover and title lookups swallow their own exceptions, so a missing or odd meta
            // tag cannot stop the link parsing that follows.
            try {
                val coverUrl = document.select("meta[property=\"og:image\"]").first()
                if (coverUrl != null)
                    // imageUrl must be set before the loop, since each video option is given
                    // downloadDatas.imageUrl as it stands at that moment.
                    downloadDatas.imageUrl = coverUrl.attr("content")
            } catch (e: Exception) {
            }

            try {
                val titleElement = document.select("meta[property=\"og:title\"]").first()
                if (titleElement != null)
                    downloadDatas.title = titleElement.attr("content")
            } catch (e: Exception) {
            }

            liList?.forEach {
                // The href is joined to the base URL unchanged, which yields a usable link only
                // for site-relative paths that begin with a slash.
                val downloadUrl = backupSource.baseUrl + it.attr("href")
                val fileType = try {
                    // An empty string results both when no extension is found and when the call
                    // throws.
                    MimeTypeMap.getFileExtensionFromUrl(downloadUrl)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
                // Keeps the text before the first ( and then the text after the first comma, each
                // step keeping the whole text when its character is absent; for example MP4, 1080p
                // (1.2 GB) becomes " 1080p " with its spaces kept.
                val resolution = it.text().substringBefore("(", it.text()).let { part -> part.substringAfter(",", part) }

                downloadOptions.add(
                    DownloadOption(
                        downloadUrl,
                        resolution,
                        MediaCategory.VIDEO.fileType,
                        fileType,
                        "",
                        0L,
                        "",
                        JSONObject(mapOf("Referer" to epornerReferer, "Cookie" to cookies)),
                        downloadDatas.imageUrl
                    )
                )
            }
            // Adds the cover image as an option when videos were found and no image option exists yet.
            downloadDatas.downloadOptions.filter { it.fileType == MediaCategory.VIDEO.fileType }
                .count()
                .takeIf { it > 0 }?.let {
                    // This block runs only when at least one option matches the video type; its
                    // catch logs a failure without removing the options already added.
                    try {
                        val imageCount =
                            downloadOptions.filter { it.fileType == MediaCategory.IMAGE.fileType }
                                .count()
                        // This check covers the !! below; an empty or missing cover URL adds no
                        // image option.
                        if (!downloadDatas.imageUrl.isNullOrEmpty() && imageCount < 1)
                        {
                            val fileType2 = try {
                                MimeTypeMap.getFileExtensionFromUrl(downloadDatas.imageUrl)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }

                            downloadOptions.add(
                                    DownloadOption(
                                    downloadDatas.imageUrl!!,
                                    "Video Cover Photo",
                                    MediaCategory.IMAGE.fileType,
                                    fileType2,
                                    "",
                                    0L,
                                    ""
                                )
                            )
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logger.logError(e)
                    }
                }
            downloadDatas.webId = videoId
            downloadDatas.duration = 0
            // Duration is always 0 here, so formatElapsedTime yields 00:00.
            downloadDatas.durationStr = DateUtils.formatElapsedTime(0L)
            // Reassigning makes the result hold the filled list, whatever the constructor did with
            // the list passed to it.
            downloadDatas.downloadOptions = downloadOptions
            // isSuccess is set only on this path; the early return for a missing page and any
            // exception caught below leave it at its initial value.
            downloadDatas.isSuccess = true
        } catch (e: Exception) {
            ErrorLogger.logger.logError(e)
        }
        return downloadDatas
    }

    /**
     * Returns the page body and urlItem.cookie. A non-success response gives (null, ""), as does a
     * response with no body.
     */
    fun fetchPageWithCookies(urlItem: UrlItem): Pair<String?, String> {
        val epornerReferer = "${source.baseUrl}/"
        // newBuilder derives a client that shares the app client's connection pool; the 8 s
        // connect and 10 s read timeouts apply only to this derived client.
        val clientBuilder = AppConfig.httpClient.newBuilder()
        clientBuilder.connectTimeout(8L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
        // The store is attached only when the item has no cookies yet. Otherwise the existing
        // urlItem.cookie string is returned unchanged.
        if (urlItem.cookie.isEmpty()) {
            val cookieStore = HashMap<String, List<Cookie>>()
            // The store writes into urlItem, so cookies from this response and from any redirects
            // it follows end up in urlItem.cookie.
            clientBuilder.cookieJar(EpornerCookieStore(cookieStore, urlItem))
        }
        val client = clientBuilder.build()
        val requestBuilder = Request.Builder()
        requestBuilder.addHeader("Referer", epornerReferer)
        requestBuilder.addHeader(
            "User-Agent",
            UserAgents.userAgent()
        )
        // No Cookie header is set here; cookies reach the server only through the jar, and the jar
        // starts empty.
        requestBuilder.addHeader("cache-control", "no-cache")
        requestBuilder.url(urlItem.url)
        val request = requestBuilder.build()
        val response = client.newCall(request)
            .execute()
        // Closing the unsuccessful response releases its connection before returning.
        if (!response.isSuccessful) { response.close(); return Pair(null, "") }
        // string() reads the whole body into memory; a missing body gives null, which resolve
        // treats like a failed fetch.
        val result = response.body?.string()
        response.body?.close()
        // urlItem.cookie is read after execute, so it holds whatever the jar appended during this
        // call.
        return Pair(result, urlItem.cookie)
    }

}
