package app.scraper

import config.AppConfig
import android.webkit.MimeTypeMap
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.UserAgents
import app.downloader.Downloader
import org.json.JSONObject
import td.i_2
import td.m_2
import yd.k_2
import yd.l_2
import yd.s_2
import yd.v_2
import yd.x_2
import java.util.concurrent.TimeUnit

class ThumbzillaProvider : Downloader {

    // 1. Site info for this provider
    private val primaryCache = SiteId.THUMBZILLA.toSiteInfo()
    private val secondaryCache = SiteId.THUMBZILLA.toSiteInfo()

    override fun getSource(): SiteInfo = primaryCache
    override fun getBackupSource(): SiteInfo = secondaryCache

    // 2. Scraping Logic
    override suspend fun resolve(urlItem: UrlItem, isBackup: Boolean): DownloadDatas {
        val downloads = ArrayList<DownloadOption>()
        val info = DownloadDatas(urlItem.url, downloads)
        val referer = "${primaryCache.baseUrl}/"

        try {
            // Remove URL junk and get the ID
            val clearUrl = i_2.M(i_2.M(urlItem.url, "https://", ""), "http://", "")
            // Unlike RedTubeProvider, the second to last element of the split url is the id.
            val videoId = m_2.h0(clearUrl, arrayOf("/"), 0, 6).let { it[it.size - 2] as String }

            val html = fetchPage(urlItem)
            // After a failed response the page is "", which parses to a document with no quality
            // buttons rather than returning here.
            val pageHtml = html.first ?: return info
            val cookie = html.second

            val document = se.a_2.a(pageHtml)
            // Each .qualityButton element yields one video option. Its data-quality attribute is
            // used as the download url.
            val qualities = document.L(".qualityButton")

            // Thumbnail and title are optional. Their failures are swallowed so the options can
            // still be built.
            try {
                val thumb = document.M(".mainImage")?.c("src")
                // A missing src keeps the image url the info already had.
                info.imageUrl = thumb ?: info.imageUrl
            } catch (e: Exception) {}

            try {
                info.title = document.P()
            } catch (e: Exception) { }

            var i = 0
            while (i < qualities.size) {
                val item = qualities[i]
                val downloadUrl = item.c("data-quality")
                val extra = JSONObject()
                extra.put("Referer", referer)
                extra.put("Cookie", cookie)
                val ph = DownloadOption(
                    downloadUrl,
                    item.N(),
                    MediaCategory.VIDEO.fileType,
                    formatExtension(downloadUrl),
                    "",
                    0L,
                    "",
                    extra,
                    info.imageUrl
                )
                downloads.add(ph)
                i++
            }

            var videoCount = 0
            for (data in info.downloadOptions) {
                val detail = data
                if (detail.fileType == MediaCategory.VIDEO.fileType) {
                    videoCount++
                }
            }

            // With no quality buttons there is neither a video nor a cover photo, yet success is
            // still set to true below.
            if (videoCount > 0) {
                try {
                    var imageCount = 0
                    for (data in downloads) {
                        val detail = data
                        if (detail.fileType == MediaCategory.IMAGE.fileType) {
                            imageCount++
                        }
                    }
                    val thumbnailUrl = info.imageUrl
                    if (!thumbnailUrl.isNullOrEmpty()) {
                        if (imageCount < 1) {
                            val detailImg = DownloadOption(
                                thumbnailUrl,
                                "Video Cover Photo",
                                MediaCategory.IMAGE.fileType,
                                formatExtension(thumbnailUrl), "", "", null, null
                            )
                            downloads.add(detailImg)
                        }
                    }
                } catch (error: Exception) {
                    ze.a_2.a.d(error)
                }
            }

            // Save results
            info.webId = videoId
            // Duration is not read from the page, so it is always 0.
            info.duration = 0
            info.durationStr = com.facebook.internal.f.O.k(info.duration)
            info.downloadOptions = downloads
            info.success = true

        } catch (error: Exception) {
            // Log failure if it breaks
            ze.a_2.a.d(error)
        }

        return info
    }

    // File extension of the given url, or "" when it cannot be determined
    private fun formatExtension(fileName: String?): String {
        return try {
            if (fileName == null) "" else MimeTypeMap.getFileExtensionFromUrl(fileName)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    // 3. Helper for fetching HTML
    fun fetchPage(urlItem: UrlItem): Pair<String?, String> {
        val builder = AppConfig.httpClientProvider.a()
        builder.b(8L)
        builder.e(10L, TimeUnit.SECONDS)

        // Without a cookie, collect the ones the site sets into the url item
        if (urlItem.cookie.isEmpty()) {
            val cookieStore = HashMap<String, List<k_2>>()
            builder.j = ThumbzillaCookieJar(cookieStore, urlItem)
        }

        val client = v_2(builder)
        val request = x_2.a_2()
        request.a("Referer", "${primaryCache.baseUrl}/")
        request.a("User-Agent", UserAgents.userAgent())
        request.a("cache-control", "no-cache")
        request.g(urlItem.url)

        val response = com.ironsource.adapters.ironsource.a_2.n(client, request.b(), false)
        // A failed response yields an empty page, not null.
        if (!response.D()) return Pair("", "")
        val body = response.g
        val result = body?.string()
        body?.close()
        return Pair(result, urlItem.cookie)
    }

    class ThumbzillaCookieJar(
        private val cookieStore: HashMap<String, List<k_2>>,
        private val urlItem: UrlItem
    ) : l_2 {
        override fun a(url: s_2): List<k_2> {
            return cookieStore[url.e] ?: ArrayList()
        }

        override fun b(url: s_2, cookies: List<k_2>) {
            cookieStore[url.e] = cookies
            for (cookie in cookies) {
                // Each cookie is appended followed by ";", so the string only grows and repeated
                // cookies appear again.
                urlItem.cookie = "${urlItem.cookie}$cookie;"
            }
        }
    }
}
