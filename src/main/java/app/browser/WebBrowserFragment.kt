/*
 * Runs an in-app WebView browser that finds downloadable media on the page being shown and hands
 * it to a download options sheet. extractUrl injects a script that sends the page HTML back
 * through JsBridge.processHTML, guarded by bridgeKey. processHTML parses that HTML with Jsoup,
 * adds options to the shared downloadResult and reports the detected site. extractUrl then either
 * shows downloadResult as it stands or starts extractDownloadOptions on the IO scope, which tries
 * the site's extractors, merges their results and shows them on the main thread. downloadResult,
 * currentUrl, cookieHeader, pendingVideoUrl and pageHtml are shared by the JavaScript bridge
 * thread, the UI thread and the IO coroutines. onAttach registers for EventBus events before any
 * view exists, while most methods need the binding that onCreateView creates.
 */
package app.browser

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.facebook.appevents.AppEventsCommon as j_2
import app.downloader.CustomExtractor
import download.video.tiktok.nowatermark.tiktokdownloader.data.HistoryItem
import java.net.URL
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.download.MediaCategory
import app.download.PremiumBoughtEvent
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import org.greenrobot.eventbus.EventBus
import app.premium.PremiumManager
import app.download.utils.DownloadUtils
import android.animation.ObjectAnimator
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.facebook.internal.CommonUtils

import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity

import app.adapter.FavoritesAdapter
import app.config.AppConfig
import app.databinding.BrowserLayoutBinding
import app.download.CacheClearedEvent
import app.download.CookiesClearedEvent
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.EventSetUrlAndExtract
import app.download.EventUpdateLastAutoPastedUrl
import app.download.FileType
import app.download.HistoryClearedEvent
import app.download.MediaCategory as MediaType
import app.download.SourceSite
import app.download.ui.DownloadOptionsSheet
import app.download.utils.MediaUtils
import app.download.utils.ViewUtils
import app.download.utils.UserAgents as UserAgentHelper
import app.logging.ErrorLogger
import app.parser.VideoUrlParser
import app.prefs.AppPreferences
import app.downloads.fragment.SearchEditorActionListener

import download.video.tiktok.nowatermark.tiktokdownloader.data.BrowserBookmarkDao
import download.video.tiktok.nowatermark.tiktokdownloader.data.BrowserHistoryDao

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * A simple browser to browse to websites to download their video
 */
class WebBrowserFragment : Fragment() {
    /**
     * Created once in onCreateView and kept, so the WebView it holds (footerView) outlives a view
     * re-creation; event handlers that run before it exists end up in their catch blocks.
     */
    lateinit var binding: BrowserLayoutBinding
    /**
     * Rebuilt on every onViewCreated; extractUrl and extractDownloadOptions (through extractor)
     * hand it the site and the results to show.
     */
    var downloadOptionsSheet: DownloadOptionsSheet? = null
    /**
     * The running collection of options for the current page; processHTML, the extractors and the
     * sheet all read or merge into this same instance.
     */
    @JvmField
    var downloadResult = DownloadDatas("", ArrayList())
    /**
     * The page the WebView shows; processHTML picks its host-specific branch and builds Referer
     * headers from it, and both injection methods do nothing while it is empty.
     */
    @JvmField
    var currentUrl = ""
    /**
     * Used in place of DownloadUtils.detectSourceType when that finds no site, both in extractUrl
     * and in notifyPlatformDetected(null).
     */
    var fallbackPlatform: SiteInfo? = null
    /**
     * Copied into every option's Cookie header and into each UrlItem; CookiesClearedEvent resets
     * it to empty.
     */
    @JvmField
    var cookieHeader = ""
    /** Every page and frame can call the bridge, so it acts only for the app's own scripts and buttons, which pass this key. */
    @JvmField
    val bridgeKey = UUID.randomUUID().toString()
    /** The page whose media the extract button asks for (targetUrl is its older name). */
    @JvmField
    var pendingVideoUrl = ""
    /**
     * Reads and writes pendingVideoUrl, so the embed detection in processHTML and the clipboard
     * listener set the value that extractUrl copies into downloadResult.pageUrl.
     */
    var targetUrl: String
        get() = pendingVideoUrl
        set(value) { pendingVideoUrl = value }
    /**
     * Holds the single running extraction; extractUrl cancels it before starting the next, and the
     * ensureActive checks in extractDownloadOptions stop a cancelled job.
     */
    var extractJob: Job? = null
    /**
     * IO-bound scope for the ad list download, history deletes and extraction; results go back to
     * the UI through withContext(Dispatchers.Main) or runOnUiThread.
     */
    val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * extractUrl treats a request for this exact text as a repeat and reuses the options already
     * collected instead of extracting again.
     */
    @JvmField
    var searchText = ""
    /**
     * Null until loadAdServerList has run; while it is null or empty, isAdUrl answers false for
     * every URL.
     */
    var adServerList: String? = null
    lateinit var db: AppDatabase
    lateinit var browserBookmarkDao: BrowserBookmarkDao
    lateinit var browserHistoryDao: BrowserHistoryDao
    /**
     * The platform text cut out of the user agent when desktop mode is switched on, kept so
     * applyUserAgentMode can put it back.
     */
    var deviceInfo = ""
    var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * A short horizontal shake of binding.imageView, built in onViewCreated.
     */
    @JvmField
    var translationAnimator: ObjectAnimator? = null
    var privateMode = false
    var lastScrollY = 0
    /** The scroll position at the last refresh of the injected page buttons (ScrollChangeListener). */
    @JvmField
    var retryCount = 0
    /** The options sheet under the name the extraction and the image menu use. */
    val extractor: DownloadOptionsSheet?
        get() = downloadOptionsSheet

    /**
     * Exposed to page scripts as window.Android. Its methods run on a thread the WebView owns, not
     * the main thread, so each one checks the key and moves any UI work to the UI thread.
     */
    inner class JsBridge(context: Context) {
        @JavascriptInterface
        fun resetAndAddDownloadOptions(
            key: String?,
            pageUrl: String,
            downloadOptionsJsonStr: String,
            title: String?,
            imageUrl: String?
        ) {
            // Any script on any frame can call this method; only callers holding the per-instance
            // random key generated for this fragment are served.
            if (key != bridgeKey) return
            // DownloadOptionsTask is built with the page URL first here and with the fragment
            // first in startDownloadWithDownloadOptions, so the two bridge calls use different
            // constructors.
            requireActivity().runOnUiThread(
                DownloadOptionsTask(
                    pageUrl,
                    this@WebBrowserFragment,
                    downloadOptionsJsonStr,
                    title,
                    imageUrl
                )
            )
        }

        @JavascriptInterface
        fun startDownload(key: String?, itemPageUrl: String) {
            if (key != bridgeKey) return
            // The page URL of the item whose button was pressed goes to UrlLoadAction on the UI
            // thread; the injected buttons in injectDownloadButtons are the callers that pass this
            // key.
            requireActivity().runOnUiThread(UrlLoadAction(this@WebBrowserFragment, itemPageUrl, 1))
        }

        @JavascriptInterface
        fun startDownloadWithDownloadOptions(
            key: String?,
            pageUrl: String,
            downloadOptionsJsonStr: String,
            title: String,
            imageUrl: String
        ) {
            if (key != bridgeKey) return
            requireActivity().runOnUiThread(
                DownloadOptionsTask(
                    this@WebBrowserFragment,
                    pageUrl,
                    downloadOptionsJsonStr,
                    title,
                    imageUrl
                )
            )
        }

        @JavascriptInterface
        fun processHTML(key: String?, html: String) {
            // The HTML comes from the script that extractUrl loads; it is stored so extractUrl can
            // later search it for video URLs.
            if (key != bridgeKey) return
            pageHtml = html
            val parsed = Jsoup.parse(html)
            // The page title is only a fallback; an og:title meta tag wins when present.
            val pageTitleElem = parsed.select("title").first()
            val ogTitleElem = parsed.select("meta[property=\"og:title\"]").first()
            parsed.select("meta[property=\"og:description\"]").first()

            // The cover image is taken from twitter:image first, then og:image by name, then
            // og:image by property, the first one found winning.
            var ogImageElem = parsed.select("meta[name=\"twitter:image\"]").first()
            if (ogImageElem == null) {
                ogImageElem = parsed.select("meta[name=\"og:image\"]").first()
                if (ogImageElem == null) {
                    ogImageElem = parsed.select("meta[property=\"og:image\"]").first()
                }
            }
            // The video URL is looked up the same way: og:video by name, then by property, then
            // twitter:video.
            var ogVideoElem = parsed.select("meta[name=\"og:video\"]").first()
            if (ogVideoElem == null) {
                ogVideoElem = parsed.select("meta[property=\"og:video\"]").first()
                if (ogVideoElem == null) {
                    ogVideoElem = parsed.select("meta[property=\"twitter:video\"]").first()
                }
            }

            if (ogTitleElem != null) downloadResult.title = ogTitleElem.attr("content")
            else if (pageTitleElem != null) downloadResult.title = pageTitleElem.text().toString()
            if (ogImageElem != null) {
                downloadResult.imageUrl = ogImageElem.attr("content")
                // The image URL is passed through CommonUtils.cleanupUrl before it is used as
                // every option's image.
                downloadResult.imageUrl = CommonUtils.cleanupUrl(downloadResult.imageUrl)
            }
            if (ogVideoElem != null) {
                val videoUrl = ogVideoElem.attr("content")
                val videoExtension = MediaUtils.getFileExtension(videoUrl)
                // When the URL has no extension, or its extension does not map to the video file
                // type, the option is saved as "mp4"; for example an extension that maps to
                // another media type becomes "mp4".
                val extension = if (videoExtension.isEmpty() ||
                    MediaUtils.getMediaTypeForExtension(videoExtension) != MediaType.VIDEO.fileType()
                ) "mp4" else videoExtension

                // Options are numbered after those already present: with two options already in
                // the list, this one is titled "<title>- 3".
                val index = downloadResult.downloadOptions.size + 1
                downloadResult.downloadOptions.add(
                    DownloadOption(
                        videoUrl,
                        "${downloadResult.title}- $index",
                        MediaType.VIDEO.fileType(),
                        extension,
                        null,
                        0L,
                        "",
                        JSONObject().apply {
                            put("Cookie", cookieHeader)
                            val u = URL(currentUrl)
                            put("Referer", "${u.protocol}://${u.host}")
                        },
                        downloadResult.imageUrl
                    )
                )
            }

            // A host match here runs the first of three site-specific branches; each of them
            // returns at the end, so the generic video scan and the embed check below are skipped
            // for these pages.
            if (currentUrl.contains("tiktok.com")) {
                try {
                    val webPageResult = DownloadDatas("", ArrayList())
                    // Only the active slide of the swiper is read, so the video the user currently
                    // sees is the one offered.
                    val videoEl = parsed.select(".swiper-slide-active").first()
                    val currentWebBrowserUrlObj = try { URL(currentUrl) } catch (_: Exception) { null }
                    val title = videoEl?.select(".bottom-desc")?.first()?.text() ?: ""
                    val videoUrlVal = videoEl?.select("video")?.first()?.attr("src") ?: ""
                    val videoSourceUrl = CommonUtils.cleanupUrl(videoUrlVal, host = currentWebBrowserUrlObj?.host)
                    val userName = videoEl?.select(".bottom-name")?.first()?.text() ?: ""

                    // The title falls back from the slide description to the user name and then to
                    // the page title found above.
                    webPageResult.title = title.ifEmpty { userName }.ifEmpty { downloadResult.title }
                    webPageResult.downloadOptions.add(
                        DownloadOption(
                            videoSourceUrl,
                            "${webPageResult.title}- ${webPageResult.downloadOptions.size + 1}",
                            MediaType.VIDEO.fileType(),
                            "mp4",
                            null,
                            0L,
                            "",
                            JSONObject().apply {
                                put("Cookie", cookieHeader)
                                put("Referer", "${SiteId.TIKTOK.siteInfo().baseUrl}/")
                            },
                            downloadResult.imageUrl
                        )
                    )

                    // The site branches merge into downloadResult with true as the second
                    // argument, while the extractor path merges with false.
                    downloadResult.mergeFrom(webPageResult, true)
                    // With null, the fallback platform is the one reported.
                    notifyPlatformDetected(null)
                } catch (e: Exception) { }
                return
            }

            // This branch and the next one also require an http or https page, unlike the first
            // host check.
            if ((URLUtil.isHttpUrl(currentUrl) || URLUtil.isHttpsUrl(currentUrl)) && currentUrl.contains("snapchat.com")) {
                try {
                    val videoUrl2 = parsed.select("video").first()?.attr("src") ?: ""
                    val snapOption = DownloadOption(
                        videoUrl2,
                        "${downloadResult.title}- ${downloadResult.downloadOptions.size + 1}",
                        MediaType.VIDEO.fileType(),
                        "mp4",
                        null,
                        0L,
                        "",
                        JSONObject().apply {
                            put("Cookie", cookieHeader)
                            put("Referer", "${SiteId.SNAPCHAT.siteInfo().baseUrl}/")
                        },
                        downloadResult.imageUrl
                    )
                    val list = ArrayList<DownloadOption>().apply { add(snapOption) }
                    // Options already collected, including an og:video option added above, are
                    // dropped, so afterwards the list holds just the one snapchat video; its
                    // number in the title was computed before the clear.
                    downloadResult.downloadOptions.clear()
                    downloadResult.mergeDownloadOptions(list)
                    notifyPlatformDetected(null)
                } catch (e: Exception) { }
                return
            }

            if ((URLUtil.isHttpUrl(currentUrl) || URLUtil.isHttpsUrl(currentUrl)) && currentUrl.contains("vk.com")) {
                try {
                    val webPageResult = DownloadDatas("", ArrayList())
                    // Only a video element with the vv_inline_video class is used; each of its
                    // source children becomes an "MP4 - n" option.
                    val videoEl = parsed.select("video.vv_inline_video").first()
                    if (videoEl != null) {
                        webPageResult.imageUrl = videoEl.attr("poster")
                        videoEl.select("source").forEach { sourceItem ->
                            webPageResult.downloadOptions.add(
                                DownloadOption(
                                    sourceItem.attr("src"),
                                    "MP4 - ${webPageResult.downloadOptions.size + 1}",
                                    MediaType.VIDEO.fileType(),
                                    "mp4",
                                    null,
                                    0L,
                                    "",
                                    JSONObject().apply {
                                        put("Cookie", cookieHeader)
                                        put("Referer", "${SiteId.VK.siteInfo().baseUrl}/")
                                    },
                                    downloadResult.imageUrl
                                )
                            )
                        }
                        // A non-empty poster also becomes an image option titled "Video Cover
                        // Photo", with the extension MimeTypeMap reads from its URL or an empty
                        // one when that throws.
                        if (webPageResult.imageUrl.isNotEmpty()) {
                            val ext: String = try {
                                MimeTypeMap.getFileExtensionFromUrl(webPageResult.imageUrl)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }
                            webPageResult.downloadOptions.add(
                                DownloadOption(
                                    webPageResult.imageUrl,
                                    "Video Cover Photo",
                                    MediaType.IMAGE.fileType(),
                                    ext,
                                    null,
                                    0L,
                                    "",
                                    JSONObject().apply {
                                        put("Cookie", cookieHeader)
                                        put("Referer", "${SiteId.VK.siteInfo().baseUrl}/")
                                    },
                                    downloadResult.imageUrl
                                )
                            )
                        }
                        downloadResult.mergeFrom(webPageResult, true)
                        notifyPlatformDetected(null)
                    } else return
                } catch (e: Exception) { }
                return
            }

            // Any other page: collect the first <video> element's sources
            try {
                val webPageResult = DownloadDatas("", ArrayList())
                val videoEl = parsed.select("video").first()
                // Relative or scheme-less URLs are completed with the page's scheme, or "http"
                // when the page URL has none.
                val scheme = Uri.parse(currentUrl).scheme ?: "http"
                if (videoEl != null) {
                    val videoImage = videoEl.attr("poster")
                    if (videoImage.isNotEmpty()) {
                        webPageResult.imageUrl = CommonUtils.cleanupUrl(videoEl.attr("poster"), scheme)
                    }
                    for (sourceItem in videoEl.select("source")) {
                        val sourceUrl = sourceItem.attr("src")
                        // blob: URLs are skipped because they only exist inside the page and
                        // cannot be fetched by URL.
                        if (!sourceUrl.startsWith("blob:")) {
                            val resolved = CommonUtils.cleanupUrl(sourceItem.attr("src"), scheme)
                            val ext: String = try {
                                MimeTypeMap.getFileExtensionFromUrl(resolved)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }
                            // A source is kept only if it is not already in this page's list and
                            // its extension is one of FileType.videoExtensions; a source ending in
                            // .m3u8 is kept only if that list contains "m3u8".
                            if (!webPageResult.containsDownloadUrl(resolved) && FileType.videoExtensions.contains(ext)) {
                                webPageResult.downloadOptions.add(
                                    DownloadOption(
                                        resolved,
                                        "${ext.uppercase(Locale.ROOT)} - ${webPageResult.downloadOptions.size + 1}",
                                        MediaType.VIDEO.fileType(),
                                        ext,
                                        null,
                                        0L,
                                        "",
                                        JSONObject().apply {
                                            put("Cookie", cookieHeader)
                                            val cu = URL(currentUrl)
                                            put("Referer", "${cu.protocol}://${cu.host}")
                                        },
                                        downloadResult.imageUrl
                                    )
                                )
                            }
                        }
                    }
                    try {
                        val videoSrc = videoEl.attr("src")
                        // The video element's own src is checked against downloadResult, not the
                        // page list, and is used without being passed through cleanupUrl.
                        if (videoSrc.isNotEmpty() && !videoSrc.startsWith("blob:") && !downloadResult.containsDownloadUrl(videoSrc)) {
                            val ext: String = try {
                                MimeTypeMap.getFileExtensionFromUrl(videoSrc)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }
                            if (FileType.videoExtensions.contains(ext)) {
                                webPageResult.downloadOptions.add(
                                    DownloadOption(
                                        videoSrc,
                                        "${ext.uppercase(Locale.ROOT)} - ${webPageResult.downloadOptions.size + 1}",
                                        MediaType.VIDEO.fileType(),
                                        ext,
                                        null,
                                        0L,
                                        "",
                                        JSONObject().apply {
                                            put("Cookie", cookieHeader)
                                            val cu = URL(currentUrl)
                                            put("Referer", "${cu.protocol}://${cu.host}")
                                        },
                                        downloadResult.imageUrl
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) { ErrorLogger.log(e) }
                    // The cover image is offered only when at least one video option was found.
                    if (webPageResult.downloadOptions.size > 0 && webPageResult.imageUrl.isNotEmpty()) {
                        val ext: String = try {
                            MimeTypeMap.getFileExtensionFromUrl(webPageResult.imageUrl)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ""
                        }
                        webPageResult.downloadOptions.add(
                            DownloadOption(
                                webPageResult.imageUrl,
                                "Video Cover Photo",
                                MediaType.IMAGE.fileType(),
                                ext,
                                null,
                                0L,
                                "",
                                JSONObject().apply {
                                    put("Cookie", cookieHeader)
                                    val cu = URL(currentUrl)
                                    put("Referer", "${cu.protocol}://${cu.host}")
                                },
                                downloadResult.imageUrl
                            )
                        )
                    }
                    // Merging and reporting happen only when the page has a video element; either
                    // way the embed check below still runs.
                    downloadResult.mergeFrom(webPageResult, true)
                    notifyPlatformDetected(null)
                }
            } catch (e: Exception) { }

            try {
                // The five iframe patterns are tried in order and the first one that matches
                // anything wins.
                var embedEls = parsed.select("iframe[src*=\"xvideos.com/embedframe\"]")
                if (embedEls.isEmpty()) embedEls = parsed.select("iframe[src*=\"pornhub.com/embed\"]")
                if (embedEls.isEmpty()) embedEls = parsed.select("iframe[src*=\"youjizz.com/videos/embed\"]")
                if (embedEls.isEmpty()) embedEls = parsed.select("iframe[src*=\"spankbang.com\"]")
                if (embedEls.isEmpty()) embedEls = parsed.select("iframe[src*=\"eporner.com\"]")
                // Only a page with exactly one matching embed is treated as a video page; two or
                // more matches are ignored.
                if (embedEls.size == 1) {
                    val embedSrc = embedEls.first()!!.attr("src")
                    targetUrl = embedSrc
                    if (targetUrl.contains("pornhub.com/embed")) {
                        // An embed of this form is rewritten to a watch page on the site's base
                        // URL: ".../embed/abc123" gives "<baseUrl>/view_video.php?viewkey=abc123",
                        // the last path segment becoming the key.
                        targetUrl = "${SiteId.PRNHUB.siteInfo().baseUrl}/view_video.php?viewkey=${targetUrl.substringAfterLast('/').split("/").last()}"
                    }
                    // The site is detected from the embed URL, not from the page, so a page that
                    // merely embeds a video is reported as that video's site.
                    notifyPlatformDetected(DownloadUtils.detectSourceType(targetUrl))
                }
            } catch (e: Exception) { }
        }
    }

    var toolbarBinding: PopupMenu? = null
    var searchEngineUrl = "https://www.google.com"
    /**
     * onResume replaces both this default and searchEngineUrl from the browser_search_engine
     * preference.
     */
    @JvmField
    var searchUrlTemplate = "https://www.google.com.tr/search?q=:q"
    @JvmField
    var clipboardWatchEnabled = true
    /**
     * The time of the last clipboard change that got past the visibility, enabled and one-second
     * checks.
     */
    var lastClipCheckTime = 0L
    @JvmField
    val clipboardListener = object : ClipboardManager.OnPrimaryClipChangedListener {
        override fun onPrimaryClipChanged() {
            // Clipboard changes are ignored while the browser is hidden or watching is switched
            // off, and the time of such changes is not recorded.
            if (!isVisible || !clipboardWatchEnabled) return
            // Changes within one second of the last handled one are dropped; with changes at 0 ms,
            // 600 ms and 1200 ms, the 600 ms change is skipped and the 1200 ms one is handled.
            if (System.currentTimeMillis() - lastClipCheckTime <= TimeUnit.SECONDS.toMillis(1L)) return
            val clipText = ViewUtils.getClipboardText(requireActivity()).orEmpty()
            if (clipText.isNotEmpty() && ViewUtils.isValidUrl(clipText)) {
                val host = Uri.parse(clipText).host
                // A URL without a host is still taken, while YouTube hosts are left alone.
                if (host == null || (!host.contains("youtube.com") && !host.contains("youtu.be"))) {
                    targetUrl = clipText
                    // A copied link starts a forced extraction at once, as if the user had asked
                    // for it.
                    extractUrl(clipText, true)
                    EventBus.getDefault().post(EventUpdateLastAutoPastedUrl(clipText))
                }
            }
            lastClipCheckTime = System.currentTimeMillis()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering here, paired with unregistering in onDetach, lets the @Subscribe methods
        // receive events for as long as the fragment is attached, even while it has no view.
        EventBus.getDefault().register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = AppDatabase.getInstance(activity?.applicationContext)
        browserBookmarkDao = db.browserBookmarkDao()
        browserHistoryDao = db.browserHistoryDao()
        // Runs on the IO scope; requireActivity throws if the fragment is already detached, and
        // that exception is logged by the outer catch.
        coroutineScope.launch {
            // The ad server list is cached in ad_servers.txt and only downloaded once
            try {
                val cachedFile = File(requireActivity().cacheDir, "ad_servers.txt")
                // A cached copy from an earlier run is loaded without any network request.
                if (cachedFile.exists()) {
                    loadAdServerList(cachedFile)
                    return@launch
                }
                File.createTempFile("ad_servers.txt", null, requireActivity().applicationContext.cacheDir)
                val file = File(requireActivity().cacheDir, "ad_servers.txt")
                // The shared client is copied with an 8-second connect timeout and a 10-second
                // read timeout for this single request.
                val client = AppConfig.httpClient.newBuilder()
                    .connectTimeout(8L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder()
                    .addHeader("User-Agent", UserAgentHelper.userAgent())
                    .addHeader("cache-control", "no-cache")
                    .url("https://raw.githubusercontent.com/Openadblockserverlist/adblockserverlist/master/adblockserverlist.txt")
                    .build()
                val response = client.newCall(request).execute()
                // A failed response writes no file, so the next onCreate tries the download again.
                if (!response.isSuccessful) return@launch
                try {
                    // The body is streamed in chunks of AppConfig.legacyBufferSize bytes into the
                    // cache file, replacing any earlier content, and the list is loaded only after
                    // the whole body is written.
                    BufferedInputStream(response.body?.byteStream()).use { input ->
                        val output = FileOutputStream(file, false)
                        val buffer = ByteArray(AppConfig.legacyBufferSize)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                        }
                    }
                    loadAdServerList(file)
                } catch (e: Exception) { ErrorLogger.log(e) }
            } catch (e: Exception) { ErrorLogger.log(e) }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearHistory(event: HistoryClearedEvent) {
        try {
            // Runs on the main thread; before the view exists the binding access throws and the
            // exception is only logged.
            binding.footerView.clearHistory()
            coroutineScope.launch { browserHistoryDao.deleteAll() }
            val editor = AppPreferences.prefs.edit()
            // The remembered last URL is blanked along with the WebView history and the stored
            // history rows.
            editor.putString("browser_last_visited_url", "")
            editor.apply()
        } catch (e: Exception) { ErrorLogger.log(e) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearCookies(event: CookiesClearedEvent) {
        cookieHeader = ""
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearCache(event: CacheClearedEvent) {
        // True asks WebView.clearCache to remove the disk cache as well.
        try { binding.footerView.clearCache(true) } catch (e: Exception) { ErrorLogger.log(e) }
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, view, menuInfo)
        // Read before the type check, so the menu is built only for an image or an image inside a
        // link.
        val hitTest = binding.footerView.hitTestResult
        // The event is logged for every long press, image or not.
        j_2.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("browserCreateContextMenu", null)
        if (hitTest.type != WebView.HitTestResult.IMAGE_TYPE &&
            hitTest.type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) return

        val imageUrl = hitTest.extra
        if (imageUrl != null) {
            // Only http and https image URLs get the menu; data: and other schemes get nothing.
            if (!(URLUtil.isHttpUrl(imageUrl) || URLUtil.isHttpsUrl(imageUrl))) return
            menu.setHeaderTitle("Download Image")
            // The numbers 0, 1 and 2 handed to ContextMenuClickListener go with the download,
            // share and copy link items.
            menu.add(getString(R.string.download)).setOnMenuItemClickListener(
                ContextMenuClickListener(this, imageUrl, 0)
            )
            menu.add(getString(R.string.share)).setOnMenuItemClickListener(
                ContextMenuClickListener(this, imageUrl, 1)
            )
            menu.add(getString(R.string.copy_link)).setOnMenuItemClickListener(
                ContextMenuClickListener(this, imageUrl, 2)
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is inflated only once, so a view re-creation gets the same WebView with its
        // page, history and settings.
        if (!::binding.isInitialized) {
            binding = BrowserLayoutBinding.inflate(layoutInflater, null, false)
        }
        return binding.rootLayout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).supportActionBar?.hide()
        // Private mode is read again each time the view is created, so a changed preference takes
        // effect on the next view.
        privateMode = AppPreferences.prefs.getBoolean("browser_private_mode", false)
        clipboardWatchEnabled = true
        // In TikTok site mode the home containers are hidden and the browser opens that site
        // directly.
        if (arrayOf(SourceSite.TIKTOK.siteInfo()).contains(AppConfig.selectedSite)) hideAllContainers()
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), { ActivityResultHandler(this).onActivityResult(it) }
        )
        // Each toolbar view gets BrowserToolbarClickListener with its own number, which selects
        // what that click does.
        binding.imageView.setOnClickListener(BrowserToolbarClickListener(this, 1))
        binding.payload.label.onFocusChangeListener = FocusChangeListener(this)
        binding.payload.label.setOnEditorActionListener(SearchEditorActionListener(this, 2))
        binding.payload.payload.setOnClickListener(BrowserToolbarClickListener(this, 2))
        binding.payload.contentView.setOnClickListener(BrowserToolbarClickListener(this, 3))
        binding.payload.divider.setOnClickListener(BrowserToolbarClickListener(this, 4))
        binding.payload.overlay.setOnClickListener(BrowserToolbarClickListener(this, 5))
        binding.payload.imageView.setOnClickListener(BrowserToolbarClickListener(this, 6))
        downloadOptionsSheet = DownloadOptionsSheet(requireActivity(), this, FragmentVisibilityTask(this))
        binding.footerView.settings.loadsImagesAutomatically = true
        binding.footerView.settings.builtInZoomControls = true
        binding.footerView.settings.displayZoomControls = false
        // JavaScript must be on: the injected scripts and the processHTML round trip depend on it.
        binding.footerView.settings.javaScriptEnabled = true
        binding.footerView.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.footerView.settings.domStorageEnabled = true
        binding.footerView.settings.databaseEnabled = true
        binding.footerView.settings.savePassword = true
        val desktopModeEnabled = AppPreferences.prefs.getBoolean("is_browser_desktop_mode_enabled", false)
        // Needs the WebView settings, so it runs after the binding exists; it reads and rewrites
        // the current user agent.
        applyUserAgentMode(desktopModeEnabled)
        binding.footerView.settings.useWideViewPort = false
        // The name "Android" matches window.Android used by every injected script.
        binding.footerView.addJavascriptInterface(JsBridge(requireActivity().applicationContext), "Android")
        binding.footerView.webViewClient = BrowserNavigationClient(this)
        binding.footerView.webChromeClient = BrowserChromeClient(this)
        binding.footerView.setDownloadListener(DownloadStartListener(this))
        // ScrollChangeListener gets the fragment so scrolling can act on it.
        binding.footerView.setOnScrollChangeListener(ScrollChangeListener(this))
        AppPreferences.prefs.getString("browser_last_visited_url", null)
        // In TikTok site mode the base URL is loaded on every view creation; otherwise the search
        // engine is loaded only when no page has been visited yet, so a re-created view keeps its
        // page.
        if (arrayOf(SourceSite.TIKTOK.siteInfo()).contains(AppConfig.selectedSite)) {
            binding.footerView.loadUrl(SourceSite.TIKTOK.siteInfo().baseUrl)
            hideAllContainers()
        } else {
            if (currentUrl.isEmpty()) {
                binding.footerView.loadUrl(searchEngineUrl)
                setHomeVisible(true)
            }
        }
        // The home screen shows the favorites from AppConfig.BROWSER_HOME_FAVORITES in a grid of
        // four columns.
        binding.contentView.layoutManager = GridLayoutManager(activity?.applicationContext, 4)
        val favorites = ArrayList<JSONObject>().apply {
            for (i in 0 until AppConfig.BROWSER_HOME_FAVORITES.length()) {
                add(AppConfig.BROWSER_HOME_FAVORITES.getJSONObject(i))
            }
        }
        binding.contentView.adapter = FavoritesAdapter(
            activity as AppCompatActivity,
            favorites,
            FavoriteItemClickListener(this)
        )

        binding.label.setOnClickListener(BrowserToolbarClickListener(this, 0))
        // The offsets 0, 15, -15, 6, -6, 0 pixels over 400 ms swing the view side to side with a
        // shrinking amplitude and end where it started.
        translationAnimator = ObjectAnimator.ofFloat(
            binding.imageView,
            "translationX",
            0.0f, 15.0f, -15.0f, 6.0f, -6.0f, 0.0f
        ).apply { duration = 400L }

        val clipboardManager = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The listener is removed before the ClipboardAction posted one second later, which gets
        // the clipboard manager and the fragment.
        try { clipboardManager.removePrimaryClipChangedListener(clipboardListener) } catch (e: Exception) { ErrorLogger.log(e) }
        Handler(Looper.getMainLooper()).postDelayed(
            ClipboardAction(clipboardManager, this),
            1000L
        )
        // Long presses on the WebView now reach onCreateContextMenu.
        registerForContextMenu(binding.footerView)
    }

    /** A new page: its address goes into the address bar (UiAction 3). */
    fun clearResources() = UiAction(this, UiAction.ACTION_BROWSER_PAGE_SEARCH_BAR_INIT).run()

    /** The options of the page left behind are dropped (UiAction 0 refreshes the injected buttons). */
    fun clearOldOptions() = UiAction(this, UiAction.ACTION_BROWSER_PAGE_INIT_BUTTON).run()

    /** The loaded page hands its HTML to processHTML (UiAction 5). */
    fun onPageContentLoaded() = UiAction(this, UiAction.ACTION_BROWSER_PAGE_SHOW_HTML).run()

    /** Injects the buttons and scripts and shows the "finished" icon (UiAction 6 -> 8). */
    fun updateDownloadIcon() = UiAction(this, UiAction.ACTION_BROWSER_PAGE_DOWNLOAD_BUTTON_INJECTION).run()

    fun updateDownloadIcon(status: String) {
        // Does nothing unless the fragment is added, visible and has a context and activity.
        if (!isAdded || context == null || !isVisible || activity == null) return
        // While the address field has focus, the icon is always the clear-circle, whatever the
        // page status is.
        if (binding.payload.label.isFocused) {
            binding.payload.imageView.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_clear_circle))
            // The tag records which drawable is shown, so code holding the view can tell the
            // current icon from its tag.
            binding.payload.imageView.tag = R.drawable.ic_clear_circle
            return
        }
        // Only "loading" and "finished" change the icon; any other status leaves it as it was.
        if (status == "loading") {
            binding.payload.imageView.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_clear))
            binding.payload.imageView.tag = R.drawable.ic_clear
        } else if (status == "finished") {
            binding.payload.imageView.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_refresh))
            binding.payload.imageView.tag = R.drawable.ic_refresh
        }
    }

    fun setHomeVisible(visible: Boolean) {
        var adShown = false
        // Acts only when the visibility really changes, so repeated calls do not pause the WebView
        // or request an ad twice.
        if (visible) {
            if (binding.overlay.visibility != View.VISIBLE) {
                binding.overlay.visibility = View.VISIBLE
                binding.imageView.visibility = View.GONE
                // The WebView is paused behind the home overlay; onResume checks the same overlay
                // so it does not resume the WebView under it.
                binding.footerView.onPause()
                // When AppConfig.showMrecAd reports that no ad was shown, the MREC loader, if any,
                // is asked to fill binding.progressView instead.
                if (!AppConfig.showMrecAd(requireActivity(), binding.progressView, "medium")) {
                    adShown = false
                } else {
                    adShown = true
                }
                if (!adShown) {
                    val adLoader = AppConfig.mrecAdLoader
                    if (adLoader != null) {
                        adLoader.showAdIn(requireActivity(), binding.progressView)
                    }
                }
            }
        } else if (binding.overlay.visibility == View.VISIBLE) {
            binding.overlay.visibility = View.GONE
            binding.imageView.visibility = View.VISIBLE
            // Leaving home resumes the WebView paused above.
            binding.footerView.onResume()
        }
    }

    fun hideAllContainers() {
        binding.divider.visibility = View.GONE
        binding.overlay.visibility = View.GONE
        binding.imageView.visibility = View.GONE
    }

    fun extractUrl(url: String, force: Boolean) {
        // The page HTML is always requested first, even when the URL is then rejected. The script
        // runs later and processHTML handles its result on another thread, so the checks below see
        // downloadResult as it was before this page's HTML was parsed.
        binding.footerView.loadUrl(
            "javascript:window.Android.processHTML('$bridgeKey','<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');"
        )
        // YouTube URLs are never extracted: a dialog explains this and the call returns.
        if (DownloadUtils.isYoutubeUrl(url)) {
            j_2.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("webBrowserExtractYoutubeError", null)
            val dialogActivity = requireActivity() as AppCompatActivity
            val title = getString(R.string.youtube_dont_allow_dialog_title)
            val message = getString(R.string.youtube_dont_allow_message)
            val applicationContext = dialogActivity.applicationContext
            AlertDialog.Builder(dialogActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                    applicationContext.getString(R.string.ok),
                    NoOpClickListener
                )
                .create().show()
            return
        }
        val lengthOfUrl = url.length
        if (lengthOfUrl == 0) return
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(context, getString(R.string.please_enter_valid_url), 0).show()
            return
        }
        // The page URL recorded with the results is targetUrl, which may differ from url, for
        // example after embed detection.
        downloadResult.pageUrl = targetUrl
        var dlInfo = DownloadUtils.detectSourceType(url)
        if (dlInfo == null) {
            dlInfo = fallbackPlatform
        }
        // A repeat request is one whose url equals searchText.
        val isSameUrl = searchText == url
        downloadOptionsSheet?.videoInfo = null
        // isSuccess reflects whatever options are already present before any extraction runs.
        downloadResult.isSuccess = downloadResult.downloadOptions.size > 0
        downloadOptionsSheet?.siteInfo = dlInfo
        try {
            val urlObj = URL(url)
            val bundle = Bundle()
            // The host goes into the analytics bundle with dots replaced, for example
            // "m.example.com" becomes "m_example_com".
            bundle.putString("webSource", urlObj.host.replace(".", "_"))
            j_2.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("browserStartExtractDownloadUrls", bundle)
        } catch (e: Exception) { ErrorLogger.log(e) }
        // Three cases show the current results without extracting: no site detected, a repeat
        // request that already has options, and a call without force.
        if (dlInfo == null) {
            downloadOptionsSheet?.showInfo(downloadResult)
            return
        }
        if (isSameUrl && downloadResult.downloadOptions.size > 0) {
            downloadOptionsSheet?.showInfo(downloadResult)
            return
        }
        if (!force) {
            downloadOptionsSheet?.showInfo(downloadResult)
            return
        }
        // The cookie header captured here is what the extractors receive for this request.
        val urlItem = UrlItem(url, cookieHeader, 4)
        try {
            // For this fallback site the last received page HTML is searched for an MP4 request
            // URL, passed to the extractors as foundedMp4VideosRequestUrl.
            if (fallbackPlatform == SiteId.PRNHUB.siteInfo()) {
                val videoUrlPrefix = VideoUrlParser.findMp4VideosUrl(pageHtml)
                urlItem.params["foundedMp4VideosRequestUrl"] = videoUrlPrefix
            }
        } catch (e: Exception) { ErrorLogger.log(e) }
        // At most one extraction runs; a newer request cancels the one in progress.
        extractJob?.cancel(null)
        extractJob = coroutineScope.launch {
            // Extraction for the detected site; the result is shown on the UI thread
            extractDownloadOptions(Ref.ObjectRef<SiteInfo>().apply { element = dlInfo }, urlItem, url)
        }
    }

    fun notifyPlatformDetected(siteInfo: SiteInfo?) {
        try {
            // A null argument means the fallback platform; nothing is posted while the fragment is
            // not visible.
            val platform = siteInfo ?: fallbackPlatform
            if (!isVisible) return
            // The platform is passed to ClipboardAction, run on the UI thread, as a Ref.ObjectRef.
            requireActivity().runOnUiThread(ClipboardAction(this, Ref.ObjectRef<SiteInfo>().apply { element = platform }))
        } catch (e: Exception) { ErrorLogger.log(e) }
    }

    // Keeps only the lines of the form ":::::host" so hosts can be matched by substring
    fun loadAdServerList(file: File) {
        // The kept lines are joined without separators, for example
        // ":::::a.example:::::b.example"; isAdUrl searches this string for ":::::" followed by the
        // host.
        val stringBuilder = StringBuilder()
        try {
            val inputStream = FileInputStream(file)
            val reader = BufferedReader(InputStreamReader(inputStream))
            while (true) {
                val line = reader.readLine() ?: break
                if (line.startsWith(":::::")) { stringBuilder.append(line) }
            }
            // Assigned only after the whole file is read; on a read error the previous list stays.
            adServerList = stringBuilder.toString()
        } catch (e: Exception) { ErrorLogger.log(e) }
    }

    // Desktop mode swaps the platform part of the user agent for "X11; Linux x86_64"
    fun applyUserAgentMode(isDesktopMode: Boolean) {
        try {
            val userAgent = binding.footerView.settings.userAgentString
            // Desktop mode is recognised from the platform text inside the user agent, not from a
            // saved flag.
            val currentMode = if (userAgent.contains("(X11; Linux x86_64)")) "desktop" else "default"
            if (!isDesktopMode) {
                if (currentMode != "default") {
                    // The original platform text can be restored only if this instance saved it;
                    // otherwise the user agent stays as it is and only the viewport flags are
                    // reset.
                    if (deviceInfo.isNotEmpty()) {
                        binding.footerView.settings.userAgentString =
                            binding.footerView.settings.userAgentString.replace(
                                "X11; Linux x86_64",
                                deviceInfo
                            )
                    }
                    binding.footerView.settings.useWideViewPort = false
                    binding.footerView.settings.loadWithOverviewMode = false
                    return
                }
                return
            }
            if (currentMode != "desktop") {
                // The platform text is what lies between the first "(" and the first ")": for
                // "Mozilla/5.0 (Linux; Android 14; K) AppleWebKit/537.36" it is "Linux; Android
                // 14; K". A user agent without a ")" makes substring throw, and the exception is
                // logged.
                deviceInfo = userAgent.substring(userAgent.indexOf("(") + 1, userAgent.indexOf(")"))
                binding.footerView.settings.userAgentString =
                    binding.footerView.settings.userAgentString.replace(
                        deviceInfo,
                        "X11; Linux x86_64"
                    )
                // Wide viewport and overview mode make pages lay out at desktop width and zoom out
                // to fit.
                binding.footerView.settings.useWideViewPort = true
                binding.footerView.settings.loadWithOverviewMode = true
            }
        } catch (e: Exception) { ErrorLogger.log(e) }
    }

    /**
     * Used as a yes-or-no answer for a single URL, matched by exact host.
     */
    fun isAdUrl(url: Uri): Boolean {
        val serverList = adServerList
        // Nothing counts as an ad before the list is loaded.
        if (serverList.isNullOrEmpty()) return false
        // In TikTok site mode nothing is treated as an ad.
        if (arrayOf(SourceSite.TIKTOK.siteInfo()).contains(AppConfig.selectedSite)) return false
        // The browser_block_ads preference defaults to true, so blocking is on unless switched
        // off.
        if (!AppPreferences.prefs.getBoolean("browser_block_ads", true)) return false
        // Matching is a substring search, so "ads.example.com" matches the entry
        // ":::::ads.example.com".
        return serverList.contains(":::::${url.host}")
    }

    @JvmField
    var lastPageTitle = ""
    /**
     * Written by processHTML and read by extractUrl when looking for an MP4 request URL.
     */
    var pageHtml = ""

    fun injectDownloadButtons() {
        val url = currentUrl
        if (url.isEmpty()) return
        val downloadText = getString(R.string.download)
        // The script depends on the site detected for currentUrl; the buttons call
        // window.Android.startDownload with bridgeKey and the item's page URL, and each script
        // first removes a button it inserted earlier, so repeated injection leaves one button per
        // item. The story variant passes options as "url,label,typeId" entries joined with "|".
        val javascriptCode = if (DownloadUtils.detectSourceType(url) == SiteId.INSTAGRAM.siteInfo()) {
            "javascript:(function f() {\n" +
                    "                                try{\n" +
                    "                                    var appendHtml = `<span style=\"margin-left:8px;\" class=\"wmtNn androidDownloaderAppAppendContainer\">\n" +
                    "                                    <div>\n" +
                    "                                        <div role=\"button\" aria-disabled=\"false\">\n" +
                    "                                            <button onClick=\"window.Android.startDownload('$bridgeKey','#itemUrl#');\" style=\"background-color:#3bb33b;color:#fff;font-weight: bold;font-size: 18px;\" class=\"wpO6b\" type=\"button\">$downloadText</button>\n" +
                    "                                        </div>\n" +
                    "                                    </div>\n" +
                    "                                    </span>`;\n" +
                    "                                    var articlesElems = document.getElementsByClassName(\"M9sTE\");\n" +
                    "                                    for (let i = 0; i < articlesElems.length; i++) {\n" +
                    "                                        var articleElem = articlesElems[i];\n" +
                    "                                        var appendContainerElem = articleElem.getElementsByClassName(\"ltpMr\")[0];\n" +
                    "\n" +
                    "                                        if(appendContainerElem.getElementsByClassName(\"androidDownloaderAppAppendContainer\").length>0) {\n" +
                    "                                            try{\n" +
                    "                                                appendContainerElem.getElementsByClassName(\"androidDownloaderAppAppendContainer\")[0].remove();\n" +
                    "                                            }catch(err3){}\n" +
                    "                                        };\n" +
                    "\n" +
                    "                                        var itemUrl = \"https://www.instagram.com\" + articleElem.getElementsByClassName(\"c-Yi7\")[0].getAttribute(\"href\");\n" +
                    "                                        appendContainerElem.innerHTML += appendHtml.replace(\"#itemUrl#\",itemUrl);\n" +
                    "                                    }\n" +
                    "                                }catch(err){}\n" +
                    "                            })()"
        } else if (DownloadUtils.detectSourceType(url) == SiteId.FACEBOOK.siteInfo()) {
            "javascript:(function f() {\n" +
                    "            var currentWebBrowserUrl = '$url';\n" +
                    "            try{                 \n                var appendHtml = '<div style=\"padding:10px;display:block;text-align:center;\" class=\"androidDownloaderAppAppendContainer\"><span style=\"margin-left:8px;\"><button onClick=\"window.Android.startDownload(\\'$bridgeKey\\',\\'#itemUrl#\\');\" style=\"background-color:#44c767;border-radius:28px;border:1px solid #18ab29;display:inline-block;cursor:pointer;color:#ffffff;font-family:Arial;font-size:17px;padding:12px 24px;text-decoration:none;text-shadow:0px 1px 0px #2f6627;\" class=\"\" type=\"button\">$downloadText</button></span></div>';\n" +
                    "                var appendHtmlForStory = '<div style=\"padding:10px;display:block;text-align:center;\" class=\"androidDownloaderAppAppendContainer\"><span style=\"margin-left:8px;\"><button onClick=\"window.Android.startDownloadWithDownloadOptions(\\'$bridgeKey\\',\\'#itemUrl#\\',\\'#downloadOptions#\\',\\'#itemTitle#\\',\\'#itemImageUrl#\\');\" style=\"background-color:#44c767;border-radius:28px;border:1px solid #18ab29;display:inline-block;cursor:pointer;color:#ffffff;font-family:Arial;font-size:17px;padding:12px 24px;text-decoration:none;text-shadow:0px 1px 0px #2f6627;\" class=\"\" type=\"button\">$downloadText</button></span></div>';\n\n                var articlesElems = document.querySelectorAll(\"._55wo._5rgr._5gh8.async_like\");\n\n                if(articlesElems==undefined || articlesElems.length<1){\n                    articlesElems = document.querySelectorAll(\"._5rgr._5gh8._3-hy.async_like\");\n                }\n\n                var isStory = false;\n                if(articlesElems==undefined || articlesElems.length<1){\n                    var xxx = document.getElementById(\"story_viewer_content\");\n                    if(xxx!=undefined) {\n                        articlesElems = [xxx];\n                        isStory = true;\n                    }\n                }\n\n                for (let i = 0; i < articlesElems.length; i++) {\n                    try{\n                        var articleElem = articlesElems[i];\n                        var dataJsonObjElem = articleElem.querySelectorAll(\"._53mw[data-store]\")[0];\n                        if(dataJsonObjElem==undefined) continue;\n\n                        var dataJsonObj = JSON.parse(dataJsonObjElem.getAttribute(\"data-store\"));\n                        if(dataJsonObj==undefined) continue;\n\n                        var itemUrl = dataJsonObj[\"videoURL\"];\n\n                        if(isStory){\n                            itemUrl = currentWebBrowserUrl;\n                            var appendContainerElem = articleElem.getElementsByClassName(\"_7i1-\")[0];\n                            if(appendContainerElem.getElementsByClassName(\"androidDownloaderAppAppendContainer\").length>0) {\n                                try{\n                                    appendContainerElem.getElementsByClassName(\"androidDownloaderAppAppendContainer\")[0].remove();\n                                }catch(err3){};\n                            };\n\n                            var title = \"facebook\";\n                            var imageUrl = \"\";\n                            try{\n                                var imageUrl = articleElem.querySelectorAll(\"img.picture\")[0].getAttribute(\"src\");\n                            }catch(err3){};\n\n                            try{\n                                title = \"facebook_\" + dataJsonObj[\"videoID\"];\n                            }catch(err3){};\n\n                            var downloadOptionsStr  = dataJsonObj[\"src\"] + \",MP4 - Normal,${MediaType.VIDEO.fileType().id}\";\n                            downloadOptionsStr = downloadOptionsStr + \"|\" + imageUrl + \",${getString(R.string.video_cover_photo)},${MediaType.IMAGE.fileType().id}\";\n                            appendContainerElem.innerHTML = appendHtmlForStory.replace(\"#itemUrl#\",itemUrl).replace(\"#downloadOptions#\",downloadOptionsStr).replace(\"#itemImageUrl#\",imageUrl).replace(\"#itemTitle#\",title) + appendContainerElem.innerHTML;\n                        }else{\n                            var appendContainerElem = articleElem.getElementsByTagName(\"footer\")[0];\n                            if(appendContainerElem.getElementsByClassName(\"androidDownloaderAppAppendContainer\").length>0) {\n                                try{\n                                    appendContainerElem.getElementsByClassName(\"androidDownloaderAppAppendContainer\")[0].remove();\n                                }catch(err3){}\n                            };\n                            appendContainerElem.innerHTML = appendHtml.replace(\"#itemUrl#\",itemUrl) + appendContainerElem.innerHTML;\n                        }\n\n                    }catch(err2){}\n                }\n            }catch(err){}\n            })()"
        } else if (DownloadUtils.detectSourceType(url) == SiteId.TIKTOK.siteInfo()) {
            ""
        } else ""
        // An empty script, as for TikTok and all other sites, loads nothing.
        if (javascriptCode.isNotEmpty()) binding.footerView.loadUrl(javascriptCode)
    }

    fun injectVideoDetectionScript() {
        val url = currentUrl
        if (url.isEmpty()) return
        val platformId = DownloadUtils.detectSourceType(url)
        getString(R.string.download)
        // Every variant reports at most one video: the first one in view, after which the loop
        // breaks. An element counts as in view when its top is above the bottom of the window and
        // no more than 80% of its height is above the top; a 500 px video with its top at -50
        // counts, one at -350 does not. Options are "url,MP4 - n,typeId" entries joined with "|",
        // skipping blob: URLs, and go to resetAndAddDownloadOptions with bridgeKey.
        val javascriptCode = if (platformId == SiteId.FACEBOOK.siteInfo()) {
            "javascript:(function f() {  function isInViewport(el){const rect=el.getBoundingClientRect();const windowHeight=(window.innerHeight||document.documentElement.clientHeight);const windowWidth=(window.innerWidth||document.documentElement.clientWidth);const vertInView=(rect.top<=windowHeight)&&((rect.top+(rect.height*20/100))>=0);const horInView=(rect.left<=windowWidth)&&((rect.left+rect.width)>=0);return(vertInView&&horInView)} var videosElems=document.querySelectorAll(\"video\");var detectedVideoCount=0;for(let i=0;i<videosElems.length;i++){var videoElem=videosElems[i];var videoElemSrcUrl=videoElem.getAttribute(\"src\");var videoElemImageUrl=videoElem.getAttribute(\"poster\");var _isInViewport=isInViewport(videoElem);detectedVideoCount=videoElemSrcUrl?1:0;if(!_isInViewport)continue;var downloadOptionsStr=\"\";if(videoElemSrcUrl&&!videoElemSrcUrl.startsWith(\"blob:\")){downloadOptionsStr+=videoElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}var sourcesElems=videoElem.querySelectorAll(\"source\");for(let i2=0;i2<sourcesElems.length;i2++){var sourceElem=sourcesElems[i2];var sourcemElemSrcUrl=sourceElem.getAttribute(\"src\");if(sourcemElemSrcUrl&&!sourcemElemSrcUrl.startsWith(\"blob:\")){detectedVideoCount=sourcemElemSrcUrl?detectedVideoCount+1:detectedVideoCount;downloadOptionsStr=(downloadOptionsStr?downloadOptionsStr+\"|\":downloadOptionsStr)+sourcemElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}}var itemUrl=\"\";var itemTitle=\"\";var itemImageUrl=videoElemImageUrl;var itemContainerElem=videoElem.closest(\".story_body_container\");var dataJsonObj=JSON.parse(itemContainerElem.querySelector(\"._53mw[data-store]\").getAttribute(\"data-store\"));if(dataJsonObj){itemUrl=dataJsonObj[\"videoURL\"]}try{itemTitle=itemContainerElem.querySelector(\"div[class^='_5rgt _5nk5 _5msi']\").textContent}catch(err3){};window.Android.resetAndAddDownloadOptions('$bridgeKey',itemUrl,downloadOptionsStr,itemTitle,itemImageUrl); break;}  })()"
        } else if (platformId == SiteId.INSTAGRAM.siteInfo()) {
            "javascript:(function f() {  function isInViewport(el){const rect=el.getBoundingClientRect();const windowHeight=(window.innerHeight||document.documentElement.clientHeight);const windowWidth=(window.innerWidth||document.documentElement.clientWidth);const vertInView=(rect.top<=windowHeight)&&((rect.top+(rect.height*20/100))>=0);const horInView=(rect.left<=windowWidth)&&((rect.left+rect.width)>=0);return(vertInView&&horInView)} var videosElems=document.getElementsByClassName(\"M9sTE\");var detectedVideoCount=0;for(let i=0;i<videosElems.length;i++){var itemContainerElem=videosElems[i];var itemUrl=\"\";var itemTitle=\"\";var itemImageUrl=\"\";var videoElems=itemContainerElem.getElementsByTagName(\"video\");if(videoElems.length>0){var videoElem=itemContainerElem.getElementsByTagName(\"video\")[0];var videoElemSrcUrl=videoElem.getAttribute(\"src\");var videoElemImageUrl=videoElem.getAttribute(\"poster\");detectedVideoCount=videoElemSrcUrl?1:0;itemImageUrl=videoElemImageUrl;var downloadOptionsStr=\"\";if(videoElemSrcUrl&&!videoElemSrcUrl.startsWith(\"blob:\")){downloadOptionsStr+=videoElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}var sourcesElems=videoElem.querySelectorAll(\"source\");for(let i2=0;i2<sourcesElems.length;i2++){var sourceElem=sourcesElems[i2];var sourcemElemSrcUrl=sourceElem.getAttribute(\"src\");if(sourcemElemSrcUrl&&!sourcemElemSrcUrl.startsWith(\"blob:\")){detectedVideoCount=sourcemElemSrcUrl?detectedVideoCount+1:detectedVideoCount;downloadOptionsStr=(downloadOptionsStr?downloadOptionsStr+\"|\":downloadOptionsStr)+sourcemElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}}}var _isInViewport=isInViewport(itemContainerElem);if(!_isInViewport)continue;try{itemUrl=itemContainerElem.querySelector(\".c-Yi7\").getAttribute(\"href\");if(!(itemUrl.startsWith(\"https://\")||itemUrl.startsWith(\"http://\"))&&itemUrl.indexOf(window.location.origin)<0){itemUrl=window.location.origin+itemUrl}}catch(err3){};try{itemTitle=itemContainerElem.querySelector(\"span._8Pl3R span\").textContent}catch(err3){};try{if(!itemImageUrl){itemImageUrl=itemContainerElem.getElementsByClassName(\"_97aPb\")[0].getElementsByTagName(\"img\")[0].getAttribute(\"src\")}}catch(err3){};window.Android.resetAndAddDownloadOptions('$bridgeKey',itemUrl,downloadOptionsStr,itemTitle,itemImageUrl);break;}  })()"
        } else if (platformId == SiteId.TUMBLR.siteInfo()) {
            "javascript:(function f() {  function isInViewport(el){const rect=el.getBoundingClientRect();const windowHeight=(window.innerHeight||document.documentElement.clientHeight);const windowWidth=(window.innerWidth||document.documentElement.clientWidth);const vertInView=(rect.top<=windowHeight)&&((rect.top+(rect.height*20/100))>=0);const horInView=(rect.left<=windowWidth)&&((rect.left+rect.width)>=0);return(vertInView&&horInView)} var videosElems=document.querySelectorAll(\"video\");var detectedVideoCount=0;for(let i=0;i<videosElems.length;i++){var videoElem=videosElems[i];var videoElemSrcUrl=videoElem.getAttribute(\"src\");var videoElemImageUrl=videoElem.getAttribute(\"poster\");var _isInViewport=isInViewport(videoElem);detectedVideoCount=videoElemSrcUrl?1:0;if(!_isInViewport)continue;var downloadOptionsStr=\"\";if(videoElemSrcUrl&&!videoElemSrcUrl.startsWith(\"blob:\")){downloadOptionsStr+=videoElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}var sourcesElems=videoElem.querySelectorAll(\"source\");for(let i2=0;i2<sourcesElems.length;i2++){var sourceElem=sourcesElems[i2];var sourcemElemSrcUrl=sourceElem.getAttribute(\"src\");if(sourcemElemSrcUrl&&!sourcemElemSrcUrl.startsWith(\"blob:\")){detectedVideoCount=sourcemElemSrcUrl?detectedVideoCount+1:detectedVideoCount;downloadOptionsStr=(downloadOptionsStr?downloadOptionsStr+\"|\":downloadOptionsStr)+sourcemElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}}var itemUrl=\"\";var itemTitle=\"\";var itemImageUrl=videoElemImageUrl;var itemContainerElem=videoElem.closest(\".IGdYk\");try{itemUrl=itemContainerElem.querySelector(\".t5gjn\").querySelector(\"a\").getAttribute(\"href\")}catch(err3){};try{itemTitle=itemContainerElem.querySelector(\"div.YuqL0\").textContent}catch(err3){};window.Android.resetAndAddDownloadOptions('$bridgeKey',itemUrl,downloadOptionsStr,itemTitle,itemImageUrl);break;}  })()"
        } else if (platformId == SiteId.TWITTER.siteInfo()) {
            "javascript:(function f() {  function isInViewport(el){const rect=el.getBoundingClientRect();const windowHeight=(window.innerHeight||document.documentElement.clientHeight);const windowWidth=(window.innerWidth||document.documentElement.clientWidth);const vertInView=(rect.top<=windowHeight)&&((rect.top+(rect.height*20/100))>=0);const horInView=(rect.left<=windowWidth)&&((rect.left+rect.width)>=0);return(vertInView&&horInView)} var videosElems=document.querySelectorAll(\"section.css-1dbjc4n article\");var detectedVideoCount=0;for(let i=0;i<videosElems.length;i++){var itemContainerElem=videosElems[i];var itemUrl=\"\";var itemTitle=\"\";var itemImageUrl=\"\";var videoElems=itemContainerElem.getElementsByTagName(\"video\");if(videoElems.length>0){var videoElem=itemContainerElem.getElementsByTagName(\"video\")[0];var videoElemSrcUrl=videoElem.getAttribute(\"src\");var videoElemImageUrl=videoElem.getAttribute(\"poster\");detectedVideoCount=videoElemSrcUrl?1:0;itemImageUrl=videoElemImageUrl;var downloadOptionsStr=\"\";if(videoElemSrcUrl&&!videoElemSrcUrl.startsWith(\"blob:\")){downloadOptionsStr+=videoElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}var sourcesElems=videoElem.querySelectorAll(\"source\");for(let i2=0;i2<sourcesElems.length;i2++){var sourceElem=sourcesElems[i2];var sourcemElemSrcUrl=sourceElem.getAttribute(\"src\");if(sourcemElemSrcUrl&&!sourcemElemSrcUrl.startsWith(\"blob:\")){detectedVideoCount=sourcemElemSrcUrl?detectedVideoCount+1:detectedVideoCount;downloadOptionsStr=(downloadOptionsStr?downloadOptionsStr+\"|\":downloadOptionsStr)+sourcemElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}}}var _isInViewport=isInViewport(itemContainerElem);if(!_isInViewport)continue;try{itemUrl=itemContainerElem.querySelector(\"a[href*='/status/']\").getAttribute(\"href\");if(!(itemUrl.startsWith(\"https://\")||itemUrl.startsWith(\"http://\"))&&itemUrl.indexOf(window.location.origin)<0){itemUrl=window.location.origin+itemUrl}}catch(err3){};try{itemTitle=itemContainerElem.querySelector(\"div[class^='css-901oao r-18jsvk2 r-37j5jr r-a023e6 r-16dba41 r-rjixqe r-bcqeeo r-bnwqim r-qvutc0']\").textContent}catch(err3){};try{if(!itemImageUrl){itemImageUrl=itemContainerElem.querySelector(\"img[alt='Image']\").getAttribute(\"src\")}}catch(err3){};window.Android.resetAndAddDownloadOptions('$bridgeKey',itemUrl,downloadOptionsStr,itemTitle,itemImageUrl);break;}  })()"
        } else {
            "javascript:(function f() {  function isInViewport(el){const rect=el.getBoundingClientRect();const windowHeight=(window.innerHeight||document.documentElement.clientHeight);const windowWidth=(window.innerWidth||document.documentElement.clientWidth);const vertInView=(rect.top<=windowHeight)&&((rect.top+(rect.height*20/100))>=0);const horInView=(rect.left<=windowWidth)&&((rect.left+rect.width)>=0);return(vertInView&&horInView)} var videosElems=document.querySelectorAll(\"video\");var detectedVideoCount=0;for(let i=0;i<videosElems.length;i++){var videoElem=videosElems[i];var videoElemSrcUrl=videoElem.getAttribute(\"src\");var videoElemImageUrl=videoElem.getAttribute(\"poster\");var _isInViewport=isInViewport(videoElem);detectedVideoCount=videoElemSrcUrl?1:0;if(!_isInViewport)continue;if(videoElemSrcUrl&&videoElemImageUrl){if(!videoElemImageUrl.startsWith(\"http://\")&&!videoElemImageUrl.startsWith(\"https://\")){if(videoElemImageUrl.startsWith(\"//\")){videoElemImageUrl=window.location.protocol+videoElemImageUrl}else{videoElemImageUrl=window.location.protocol+\"//\"+videoElemImageUrl}}}var downloadOptionsStr=\"\";if(videoElemSrcUrl&&!videoElemSrcUrl.startsWith(\"blob:\")){downloadOptionsStr+=videoElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}var sourcesElems=videoElem.querySelectorAll(\"source\");for(let i2=0;i2<sourcesElems.length;i2++){var sourceElem=sourcesElems[i2];var sourcemElemSrcUrl=sourceElem.getAttribute(\"src\");if(sourcemElemSrcUrl&&!sourcemElemSrcUrl.startsWith(\"blob:\")){detectedVideoCount=sourcemElemSrcUrl?detectedVideoCount+1:detectedVideoCount;downloadOptionsStr=(downloadOptionsStr?downloadOptionsStr+\"|\":downloadOptionsStr)+sourcemElemSrcUrl+\",MP4 - \"+detectedVideoCount+\",${MediaType.VIDEO.fileType().id}\"}}var itemUrl=\"\";var itemTitle=\"\";var itemImageUrl=videoElemImageUrl;window.Android.resetAndAddDownloadOptions('$bridgeKey',itemUrl,downloadOptionsStr,itemTitle,itemImageUrl);break;}  })()"
        }
        if (javascriptCode.isNotEmpty()) binding.footerView.loadUrl(javascriptCode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadUrlFromShareIntent(urlEvent: EventSetUrlAndExtract) {
        // A shared link that arrives while the browser is hidden is dropped.
        if (!isVisible) return
        val url = urlEvent.url
        // Only http and https links are opened, and opening one also leaves the home screen.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            binding.footerView.loadUrl(urlEvent.url)
            setHomeVisible(false)
        }
    }

    override fun onPause() {
        super.onPause()
        binding.footerView.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The WebView stays paused while the home overlay is showing, matching setHomeVisible.
        if (binding.overlay.visibility != View.VISIBLE) binding.footerView.onResume()
        try {
            // The same preference, "google" by default, gives the start page with false and the
            // search URL with true.
            searchEngineUrl = DownloadUtils.buildSearchUrl(AppPreferences.prefs.getString("browser_search_engine", "google") ?: "", false)
            searchUrlTemplate = DownloadUtils.buildSearchUrl(AppPreferences.prefs.getString("browser_search_engine", "google") ?: "", true)
        } catch (e: Exception) { ErrorLogger.log(e) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed only if the binding was ever created; any exception is
        // swallowed.
        try { if (::binding.isInitialized) binding.footerView.destroy() } catch (e: Exception) { }
    }

    private fun addHistory(
        url: String,
        urlUri: URL
    ) {
        browserHistoryDao.insert(
            HistoryItem(
                0L,
                downloadResult.title,
                url,
                "${urlUri.protocol}://${urlUri.host}/favicon.ico",
                0,
                Date()
            )
        )
    }

    /**
     * Tries the extractors of the given [webSource] one after another until one of them returns
     * download options, reports the outcome and shows the result while the fragment is visible
     */
    private suspend fun CoroutineScope.extractDownloadOptions(
        webSource: Ref.ObjectRef<SiteInfo>,
        urlItem: UrlItem,
        urlForExtract: String,
    ) = try {
        // only supported web sources have extractors, unsupported ones are just reported
        webSource.element?.let {
            // With no configured extractor names the site's own name is used; a list such as "a,
            // b" is split on commas and each name is trimmed before lookup.
            val supportedSources = AppConfig.getSourceExtractors(it.name).ifEmpty { it.name }.split(",")
            for (s in supportedSources) {
                val me = DownloadUtils.getSourceByName(s.trim())
                // Names with no matching source are logged and skipped instead of ending the loop.
                if (me == null) {
                    j_2.b.firebaseAnalytics.logEvent("browserNullExtractorError", null)
                    continue
                }
                val retVal =
                    me.resolve(urlItem, true)
                // Checked after each resolve, so a job cancelled by a newer extractUrl stops
                // before it touches downloadResult.
                ensureActive()
                // the first extractor that returns download options ends the loop
                if (!retVal?.downloadOptions.isNullOrEmpty()) {
                    // History is written only when an extractor returns options.
                    addHistory(urlForExtract, URL(urlForExtract))
                    downloadResult.mergeFrom(retVal, false)
                    try {
                        // a TikTok page resolved by another extractor without audio options gets the custom extractor too
                        if (webSource.element == SiteId.TIKTOK.siteInfo && me.source != SiteId.TIKTOK.siteInfo) {
                            // Counts the options whose file type is audio; with none, the custom
                            // extractor is tried as well and merged with true.
                            val audioCount = downloadResult?.downloadOptions
                                ?.count { option -> option.fileType == MediaCategory.AUDIO.fileType } ?: 0
                            if (audioCount < 1) {
                                val customResult = CustomExtractor().resolve(urlItem, false)
                                ensureActive()
                                if (customResult.downloadOptions.size > 0) {
                                    j_2.b.firebaseAnalytics.logEvent("tiktokCustomExtractSuccess", null)
                                    downloadResult?.mergeFrom(customResult, true)
                                } else {
                                    j_2.b.firebaseAnalytics.logEvent("tiktokCustomExtractFail", null)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // the custom extraction is optional, its failures are ignored
                    }
                    j_2.b.firebaseAnalytics.logEvent("wbExtractSuc_" + me.source.name, null)
                    // The first extractor that returns options ends the loop, so later extractors
                    // are not tried.
                    break
                } else {
                    // A failed extractor is logged with the item URL and the loop moves on to the
                    // next name.
                    j_2.b.firebaseAnalytics.logEvent("wbExtractFail_" + me.source.name,
                        Bundle().apply { putString("item_url", urlForExtract) }
                    )
                }
            }
            j_2.b.firebaseAnalytics.logEvent("browserExtractSupportedWebSource", null)
        } ?: run {
            j_2.b.firebaseAnalytics.logEvent("browserExtractNotSupportedWebSource", null)
        }
        // The overall outcome is judged by downloadResult as a whole, which also holds options
        // merged earlier by processHTML, so this can report success when every extractor failed.
        if (downloadResult.downloadOptions.size > 0) {
            j_2.b.firebaseAnalytics.logEvent("browserExtractDownloadUrlsSuccess", null)
        } else {
            j_2.b.firebaseAnalytics.logEvent(
                "browserExtractDownloadUrlsFail",
                Bundle().apply { putString("item_url", urlForExtract) }
            )
        }
        ensureActive()
        // The sheet is touched only on the main thread and only while the fragment is visible.
        withContext(Dispatchers.Main) {
            if (isVisible) (extractor)?.showInfo(downloadResult)
        }
    } catch (e: CancellationException) {
        // A cancelled extraction is logged and ends without showing anything.
        ErrorLogger.d(e)
        j_2.b.firebaseAnalytics.logEvent("browserExtractCancellationException", null)
    } catch (e: Exception) {
        // Any other error is logged with the item URL, and nothing is shown.
        ErrorLogger.d(e)
        j_2.b.firebaseAnalytics.logEvent("browserExtractException", Bundle().apply { putString("item_url", urlForExtract) })
    }

    /**
     * The dialog's positive button needs a listener; pressing it only dismisses the dialog.
     */
    object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    /**
     * The flag is a Ref.BooleanRef, so its owner can change it after the listener is built; the
     * click has effect only when it is true and PremiumManager.isPremium() is true.
     */
    class ConditionalUiClickListener(
        private val flag: Ref.BooleanRef,
        private val fragment: WebBrowserFragment
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (flag.element && PremiumManager.isPremium()) {
                AppConfig.onPremiumActivated()
                // After AppConfig.onPremiumActivated, the PremiumBoughtEvent is posted from the UI
                // thread.
                fragment.requireActivity().runOnUiThread(PostEventRunnable)
            }
        }
    }

    object PostEventRunnable : Runnable {
        override fun run() {
            // Each run posts a new PremiumBoughtEvent to the default EventBus.
            EventBus.getDefault().post(PremiumBoughtEvent())
        }
    }
}
