/*
 * Runs an in-app WebView browser that collects downloadable media links from the pages it shows
 * and passes them to a bottom sheet. Links reach the shared downloadDatas from WebView callbacks,
 * from Jsoup parsing of page HTML sent back by an injected script, from a viewport video-detection
 * script, from the image context menu and from copied URLs. Injected scripts call JsBridge,
 * registered as window.Android, which checks bridgeKey and moves its work to the UI thread.
 * startExtractDownloadOptions is the common exit: it opens already-downloaded files, shows
 * collected items, or starts a background extraction that replaces any running one.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.webbrowser

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.FragmentWebBrowserBinding
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity

import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings

import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

import app.download.CacheClearedEvent as ClearCacheEvent
import app.download.CookiesClearedEvent as ClearCookiesEvent
import app.download.HistoryClearedEvent as ClearHistoryEvent
import app.download.DownloadDatas
import app.download.DownloadOption as DownloadItem
import app.download.UrlItem as DownloadRequest
import app.download.ExtractUrlEvent
import app.download.EventSetUrlAndExtract as LoadUrlEvent
import app.download.MediaCategory as MediaKind
import app.download.FileType as MediaType
import app.download.SiteId as SourceType
import app.download.SiteId as TargetApp
import app.download.SiteInfo as WebSource

import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.webbrowser.BottomSheetCallback
import app.download.ui.DownloadOptionsSheet as DownloadUrlsBottomSheet

import download.video.tiktok.nowatermark.tiktokdownloader.utils.Analytics
import download.video.tiktok.nowatermark.tiktokdownloader.utils.AppSettings
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileActionUtils
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileNameHelper
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ImageHelper
import download.video.tiktok.nowatermark.tiktokdownloader.utils.MediaStoreHelper

import app.logging.ErrorLogger

class WebBrowserFragment : Fragment() {

    private lateinit var binding: FragmentWebBrowserBinding
    private lateinit var db: AppDatabase
    private var currentWebSource: WebSource? = null
    /**
     * Links gathered for the current page, shared by every collector in this class and read by the
     * bottom sheet; doUpdateVisitedHistory resets it on each navigation, and
     * resetAndAddDownloadOptions and startDownloadWithDownloadOptions clear its items before
     * refilling them.
     */
    var downloadDatas = DownloadDatas("", "", "", "", 0, null, ArrayList(), false)
    /**
     * URL of the page the WebView last finished or recorded in history; the Referer header of most
     * items is built from it, so it must parse as a URL for those items to be added.
     */
    private var currentUrl = ""
    /**
     * Cookies of currentUrl as returned by CookieManager, copied into each item's header JSON; it
     * is refreshed in onPageFinished, so items found before the first finish carry an empty
     * cookie.
     */
    private var currentCookie = ""
    /** Every page and frame can call the bridge, so it acts only for the app's own scripts, which pass this key. */
    val bridgeKey = UUID.randomUUID().toString()
    /**
     * Holds the latest extraction coroutine so that startExtractDownloadOptions can cancel it
     * before launching the next one; only one extraction is meant to run at a time.
     */
    private var jobForIoScope: Job? = null
    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Page the download button acts on; usually equal to currentUrl, but a copied URL or a bridge
     * call can point it elsewhere without navigating.
     */
    private var webItemPageUrl = ""
    private var isBrowserPrivateMode = false
    private var shakeAnim: ObjectAnimator? = null

    var lastExtractedUrl = ""
    /**
     * Time of the last handled clipboard change, in milliseconds, used by the one-second debounce
     * in clipboardListener.
     */
    var lastCopiedDetectedTime: Long = 0
    /**
     * Scroll offset at which the page scripts last ran; the scroll listener reruns them only after
     * the page moves more than 500 px from here.
     */
    var lastWebviewHtmlAppendSrollPosition = 0
    /**
     * Text between the first pair of parentheses of the WebView's own user agent, saved by
     * changeDesktopMode so that desktop mode can be undone.
     */
    var changedDefaultUserAgentText = ""
    var searchEngineHomeUrl = "https://www.google.com"
    /**
     * Search URL template with a :q placeholder; onResume overwrites it, and searchEngineHomeUrl,
     * from AppSettings.searchEngine.
     */
    var searchEngineSearchTemplate = "https://www.google.com.tr/search?q=:q"
    private lateinit var resultLauncherForBookmarkAndHistoryActivity: ActivityResultLauncher<Intent>
    var extractDownloadUrlsBottomSheet: DownloadUrlsBottomSheet? = null
    var listeningClipboardEnable = true
    /**
     * Reacts to copied URLs only while the fragment is visible and listening: a URL that is not
     * blocked becomes webItemPageUrl, goes straight into extraction and is posted as
     * ExtractUrlEvent for other subscribers.
     */
    var clipboardListener: ClipboardManager.OnPrimaryClipChangedListener =
        object : ClipboardManager.OnPrimaryClipChangedListener {
            override fun onPrimaryClipChanged() {
                if (!this@WebBrowserFragment.isVisible)
                    return

                if (!listeningClipboardEnable)
                    return

                // ignore repeated notifications within one second
                if (System.currentTimeMillis() - lastCopiedDetectedTime <= TimeUnit.SECONDS.toMillis(
                        1
                    )
                ) {
                    return
                }
                // Non-URL text also gets this far, so it still moves lastCopiedDetectedTime
                // forward; only notifications dropped by the debounce leave the time unchanged.
                val clipboardText: String? =
                    FileNameHelper.getClipboardText(requireActivity())
                // there was an url in clipboard
                if (!clipboardText.isNullOrEmpty() && FileNameHelper.isUrl(clipboardText)) {
                    // Blocked URLs are dropped without any message, but the timestamp below is
                    // still updated.
                    if (!FileActionUtils.isBlocked(clipboardText)) {
                        webItemPageUrl = clipboardText
                        startExtractDownloadOptions(clipboardText)
                        EventBus.getDefault().post(ExtractUrlEvent(clipboardText))
                    }
                }
                lastCopiedDetectedTime = System.currentTimeMillis()
            }
        }

    var lastDetectedImageUrl: String = ""
    var currentHtml = ""

    /**
     * The database handle is fetched once per fragment instance from the application context.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = AppDatabase.getInstance(activity?.applicationContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The binding, and with it the WebView, is kept when the view is recreated, so the loaded
        // page and back history survive; the WebView is released only in onDestroy.
        if (!::binding.isInitialized) {
            binding = FragmentWebBrowserBinding.inflate(layoutInflater)
            return binding.root
        }
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The check prevents an UninitializedPropertyAccessException when the fragment is
            // destroyed before its view was ever created; any other failure while destroying is
            // swallowed.
            if (::binding.isInitialized)
                binding.webViewBrowser.destroy()
        } catch (e: Exception) {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration here and unregistration in onDetach keep the @Subscribe handlers below
        // active for exactly the time the fragment is attached.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sets up the page from the saved settings, builds the shake animation for the download button
     * and attaches the clipboard listener; initViews must run before a view click can call
     * startExtractDownloadOptions.
     */
    @Suppress("deprecation")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).hideActionBar()
        isBrowserPrivateMode = AppSettings.isPrivateMode(false)
        listeningClipboardEnable = true
        initViews()
        initBottomSheet()
        initWebView()

        // Shakes the button sideways through 15, -15, 6 and -6 pixels back to 0 over 400 ms
        // whenever updateExtractDownloadUrlsButtonColor finds something to download.
        shakeAnim = ObjectAnimator.ofFloat(
            binding.imageViewExtractDownloadUrls, "translationX",
            0.0f, 15.0f, -15.0f, 6.0f, -6.0f, 0.0f
        )
        shakeAnim?.duration = 400L
        val clipboard: ClipboardManager =
            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        try {
            // Removing first keeps the listener from being added twice when the kept view is
            // created again; the add is delayed 1000 ms, so copies in the first second after the
            // view appears are not seen.
            clipboard.removePrimaryClipChangedListener(clipboardListener)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        Handler(Looper.getMainLooper()).postDelayed({
            clipboard.addPrimaryClipChangedListener(clipboardListener)
        }, 1000)

        registerForContextMenu(binding.webViewBrowser)
    }

    /**
     * Offers download, share and copy actions for an image that is long-pressed; other hit types,
     * and images whose extra is not a URL, get no entries.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        val result = binding.webViewBrowser.hitTestResult
        Analytics.logEvent("browserCreateContextMenu")

        // IMAGE_TYPE covers a plain image and SRC_IMAGE_ANCHOR_TYPE an image inside a link; in
        // both the hit result's extra holds the image URL.
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // Menu options for an image.
            val linkExtra = result.extra
            if (linkExtra != null && FileNameHelper.isUrl(linkExtra)) {
                menu.setHeaderTitle("Download Image")
                val downloadImage = menu.add(getString(R.string.download))
                downloadImage.setOnMenuItemClickListener {
                    val jsonObj = JSONObject()
                    jsonObj.put("Cookie", currentCookie)
                    // URL throws for an empty or malformed currentUrl, and nothing in this
                    // listener catches that.
                    val url = URL(currentUrl)
                    jsonObj.put("Referer", "${url.protocol}://${url.host}")
                    downloadDatas.items.add(
                        DownloadItem(
                            linkExtra,
                            "Photo - ${FileNameHelper.timestamp()}",
                            MediaKind.IMAGE.mediaType(),
                            MediaStoreHelper.extensionFromUrl(linkExtra),
                            "",
                            0,
                            "",
                            jsonObj,
                            linkExtra
                        )
                    )
                    // Keeps hasItems in step with the list before the sheet reads it; each
                    // listener returns false, which leaves the click open to other handlers.
                    downloadDatas.hasItems = downloadDatas.items.size > 0
                    updateExtractDownloadUrlsButtonColor()
                    extractDownloadUrlsBottomSheet?.showItems(downloadDatas)
                    Analytics.logEvent("browserImageContextMenu")
                    false
                }

                val shareLinkMenuItem = menu.add(getString(R.string.share_link))
                shareLinkMenuItem.setOnMenuItemClickListener { //handle menu item click
                    FileNameHelper.shareLink(requireActivity(), linkExtra, downloadDatas.title)
                    Analytics.logEvent("browserContextMenuClickShare")
                    false
                }

                val copyImageMenuItem = menu.add(getString(R.string.copy_link))
                copyImageMenuItem.setOnMenuItemClickListener { //handle menu item click
                    FileNameHelper.copyLink(requireActivity(), linkExtra)
                    ImageHelper.showToast(
                        getString(R.string.copied), Toast.LENGTH_SHORT, activity?.applicationContext
                    )
                    Analytics.logEvent("browserContextMenuClickCopy")
                    false
                }
            }
        }
    }

    /**
     * Creates the sheet shown by startExtractDownloadOptions, which calls this again if the field
     * is still null.
     */
    fun initBottomSheet() {
        extractDownloadUrlsBottomSheet =
            DownloadUrlsBottomSheet(requireActivity(), this, object : BottomSheetCallback() {
                override fun onDismiss() {
                    if (activity != null && isVisible) {
                    }
                }
            })
    }

    fun initViews() {
        // A bookmark or history screen that returns RESULT_OK with a "url" extra makes the WebView
        // load that URL; any other result is ignored.
        resultLauncherForBookmarkAndHistoryActivity =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val intent: Intent? = result.data
                    val url = intent?.getStringExtra("url")
                    if (url != null) {
                        binding.webViewBrowser.loadUrl(url)
                    }
                }
            }

        // The button works on webItemPageUrl, so after a copied URL it extracts that URL rather
        // than the page on screen.
        binding.imageViewExtractDownloadUrls.setOnClickListener {
            startExtractDownloadOptions(webItemPageUrl)
        }
    }

    /**
     * Configures the WebView, installs the navigation, chrome, download and scroll hooks that feed
     * downloadDatas, then loads the first page.
     */
    @SuppressLint("JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface")
    fun initWebView() {
        binding.webViewBrowser.settings.setLoadsImagesAutomatically(true)
        binding.webViewBrowser.settings.builtInZoomControls = true
        binding.webViewBrowser.settings.displayZoomControls =
            false
        binding.webViewBrowser.settings.javaScriptEnabled = true
        binding.webViewBrowser.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webViewBrowser.settings.domStorageEnabled = true
        binding.webViewBrowser.settings.databaseEnabled = true
        // savePassword is deprecated on the platform, which is why onViewCreated carries the
        // deprecation suppression.
        binding.webViewBrowser.settings.savePassword = true

        changeDesktopMode(AppSettings.isDesktopMode())
        binding.webViewBrowser.settings.useWideViewPort = false

        // Page scripts reach JsBridge as window.Android; the loadUrl calls in this class pass
        // bridgeKey as the first argument.
        binding.webViewBrowser.addJavascriptInterface(
            JsBridge(requireActivity().applicationContext), "Android"
        )

        binding.webViewBrowser.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                return shouldOverrideUrlLoading(view, request.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url.isNullOrEmpty()) return false
                if (url.startsWith("intent://")) {
                    try {
                        val context: Context? = view?.context
                        val intent: Intent? = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        if (intent != null) {
                            // The intent is limited to browsable targets, and clearing the
                            // component and selector makes it resolve by intent matching alone
                            // rather than name a target class.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            val packageManager: PackageManager? = context?.packageManager
                            val info: ResolveInfo? =
                                packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                            if (info != null) {
                                context?.startActivity(intent)
                            } else {
                                // Only an http or https fallback link is loaded; without one, nothing loads.
                                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                                if (URLUtil.isNetworkUrl(fallbackUrl)) view?.loadUrl(fallbackUrl!!)
                            }
                            return true
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // When a page finishes, the page state is updated, the page is asked for its HTML
            // after 100 ms and the scripts run after 500 ms; the delays are given on the main
            // looper.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (url != null) {
                    currentUrl = url
                    webItemPageUrl = currentUrl
                    currentWebSource = FileActionUtils.detectSource(webItemPageUrl)
                    lastExtractedUrl = ""
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            // Sends the whole document back to JsBridge.processHTML, wrapped in
                            // html tags because innerHTML leaves out the root element.
                            binding.webViewBrowser.loadUrl("javascript:window.Android.processHTML('$bridgeKey','<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');")
                        },
                        100
                    )
                }
                // The cookie is read after currentUrl is set, so items found later on this page
                // carry its cookies.
                updateExtractDownloadUrlsButtonColor()
                if (currentUrl != null) {
                    updateCurrentCookie(currentUrl)
                }

                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        activity?.runOnUiThread {
                            jsAddDownloadButtonHtmlToWebView()
                            jsDetectVideoTagOnViewPort()
                        }
                    }, 500
                )


            }

            // WebView calls this off the main thread, so the script run is posted to the main
            // looper; each request schedules its own run 500 ms later.
            override fun shouldInterceptRequest(
                view: WebView?, request: WebResourceRequest?
            ): WebResourceResponse? {
                if (request != null) {
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            activity?.runOnUiThread {
                                jsAddDownloadButtonHtmlToWebView()
                            }
                        }, 500
                    )
                }
                // The default result lets the WebView load the resource normally; this override
                // only watches requests.
                return super.shouldInterceptRequest(view, request)
            }

            // Any resource whose extension maps to the video media type is added once per URL; a
            // page titled "Clip" with two items already stored names the next one "Clip- 3".
            override fun onLoadResource(view: WebView?, url: String?) {
                url ?: return

                try {
                    // The URL is cleaned with resolveUrl before both the extension lookup and the
                    // duplicate check, so two raw URLs that resolve to the same value count as
                    // one.
                    val cleanUrl = FileNameHelper.resolveUrl(url)
                    val ex = MediaStoreHelper.extensionFromUrl(cleanUrl)
                    if (MediaStoreHelper.mediaTypeOf(ex)
                        == MediaKind.VIDEO.mediaType()
                    ) {
                        if (downloadDatas.items.filter { it.url() == cleanUrl }.size <= 0) {
                            downloadDatas.items.add(
                                DownloadItem(
                                    cleanUrl,
                                    "${downloadDatas.title}- ${downloadDatas.items.size + 1}",
                                    MediaKind.VIDEO.mediaType(),
                                    ex,
                                    null,
                                    0,
                                    "",
                                    JSONObject().apply {
                                        put("Cookie", currentCookie)
                                        // Built inside the try, so a malformed currentUrl drops
                                        // this item and is logged rather than stopping the
                                        // callback.
                                        val url = URL(currentUrl)
                                        put("Referer", "${url.protocol}://${url.host}")
                                    },
                                    lastDetectedImageUrl
                                )
                            )
                            updateExtractDownloadUrlsButtonColor()
                        }
                    } else if (MediaStoreHelper.mediaTypeOf(ex) == MediaKind.IMAGE.mediaType()) {
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
            }

            // Runs on every history entry, including in-page URL changes, and starts a fresh item
            // list for the new address.
            override fun doUpdateVisitedHistory(
                view: WebView?, url: String?, isReload: Boolean
            ) {
                url ?: return

                currentUrl = url
                webItemPageUrl = currentUrl
                currentWebSource = FileActionUtils.detectSource(webItemPageUrl)

                lastExtractedUrl = ""
                val previousTitle = downloadDatas.title
                // Reset clears the collected items; the title is saved first and restored when the
                // view has no title yet, so the button label does not go blank.
                downloadDatas.reset()
                downloadDatas.pageUrl = webItemPageUrl
                downloadDatas.title = view?.title ?: previousTitle
                updateExtractDownloadUrlsButtonColor()

                // Private mode leaves the last URL unsaved, so it is not reopened later.
                if (!isBrowserPrivateMode) {
                    AppSettings.setLastUrl(currentUrl)
                }

                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        activity?.runOnUiThread {
                            jsAddDownloadButtonHtmlToWebView()
                            jsDetectVideoTagOnViewPort()
                        }
                    }, 500
                )
                super.doUpdateVisitedHistory(view, url, isReload)
            }
        }

        binding.webViewBrowser.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            // Empty titles are ignored so an earlier title stays in use for item names.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                if (!title.isNullOrEmpty()) {
                    downloadDatas.title = title
                }
            }

            // Confirming and returning true lets the page leave without showing a beforeunload
            // dialog.
            override fun onJsBeforeUnload(
                view: WebView?, url: String?, message: String?, result: JsResult?
            ): Boolean {
                result?.confirm()
                return true
            }
        }

        // Downloads the WebView cannot show become items; files whose MIME type has no known
        // extension are skipped and only counted in analytics.
        binding.webViewBrowser.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            try {
                val ex = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype)
                if (ex.isNullOrEmpty()) {
                    Analytics.logEvent("browserDownloadListenerEmptyFileEx")
                    return@setDownloadListener
                }

                ErrorLogger.log("setDownloadListener >> $url , $ex , $mimetype , $contentLength ,  $contentDisposition")
                Analytics.logEvent("browserDownloadListenerFoundFile")

                // The media type comes from the extension, so a MIME type of video/mp4 yields
                // extension "mp4" and whatever type mediaTypeOf gives for it.
                val mediaType = MediaStoreHelper.mediaTypeOf(ex)
                downloadDatas.items.add(
                    DownloadItem(
                        url,
                        "${downloadDatas.title}- ${downloadDatas.items.size + 1}",
                        mediaType,
                        ex,
                        null,
                        0,
                        "",
                        JSONObject().apply {
                            put("Cookie", currentCookie)
                            put("User-Agent", userAgent)
                            val url = URL(currentUrl)
                            put("Referer", "${url.protocol}://${url.host}")
                        },
                        lastDetectedImageUrl
                    )
                )
                // The sheet is opened with extract false, so it only lists the collected items and
                // no extraction job is started.
                Handler(Looper.getMainLooper()).post {
                    updateExtractDownloadUrlsButtonColor()
                    startExtractDownloadOptions(url, false)
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }

        // Page scripts rerun only after the scroll moves more than 500 px from the last run: from
        // 0, scrolling to 501 runs them and records 501, while 900 does not.
        binding.webViewBrowser.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (abs(lastWebviewHtmlAppendSrollPosition - scrollY) > 500) {
                lastWebviewHtmlAppendSrollPosition = scrollY
                activity?.runOnUiThread {
                    jsAddDownloadButtonHtmlToWebView()
                    jsDetectVideoTagOnViewPort()
                }
            }
        }

        // The TIKTOK site is opened when AdSettings.current() equals its web source; otherwise the
        // search home page loads only if no page was loaded before.
        AppSettings.applyDefaults()
        if (AdSettings.current() in arrayOf(TargetApp.TIKTOK.webSource())) {
            binding.webViewBrowser.loadUrl(TargetApp.TIKTOK.webSource().baseUrl())
        } else if (currentUrl.isEmpty()) {
            // onResume has not run yet for a new view, so this first load uses the
            // searchEngineHomeUrl value already held by the field.
            binding.webViewBrowser.loadUrl(searchEngineHomeUrl)
        }
    }

    /**
     * A null cookie, or an error from CookieManager, leaves currentCookie empty instead of keeping
     * cookies from an earlier site.
     */
    fun updateCurrentCookie(url: String) {
        try {
            currentCookie = CookieManager.getInstance()?.getCookie(url) ?: ""
        } catch (e: Exception) {
            currentCookie = ""
            ErrorLogger.logException(e)
        }
    }

    /**
     * Loads the script in s when it is not empty; s is empty on every path shown here, so nothing
     * is loaded.
     */
    fun jsAddDownloadButtonHtmlToWebView() {
        val url = currentUrl
        if (url.isNullOrEmpty()) return

        val s = ""
        val downloadButtonHtml = getString(R.string.download)
        if (FileActionUtils.detectSource(url) == SourceType.TIKTOK.webSource()) {
            // no script is injected for this source
        }
        if (s.isNotEmpty())
            binding.webViewBrowser.loadUrl(s)
    }

    /**
     * Injects a script that looks at each video element in turn and reports the first one on
     * screen to resetAndAddDownloadOptions; videos outside the viewport are skipped.
     */
    fun jsDetectVideoTagOnViewPort() {
        val url = currentUrl
        if (url.isNullOrEmpty()) return

        FileActionUtils.detectSource(url)
        getString(R.string.download)
        val mediaKind = MediaKind.VIDEO
        // A video counts as on screen when its top is at or above the window bottom and its top
        // plus 20% of its height is at or below zero: a 500 px video with top -90 counts, while
        // top -120 does not.
        val s = "javascript:(function f() {  function isInViewport(el){const rect=el.getBoundingClientRect();const windowHeight=(window.innerHeight||document.documentElement.clientHeight);const windowWidth=(window.innerWidth||document.documentElement.clientWidth);const vertInView=(rect.top<=windowHeight)&&((rect.top+(rect.height*20/100))>=0);const horInView=(rect.left<=windowWidth)&&((rect.left+rect.width)>=0);return(vertInView&&horInView)} var videosElems=document.querySelectorAll(\"video\");var detectedVideoCount=0;for(let i=0;i<videosElems.length;i++){var videoElem=videosElems[i];var videoElemSrcUrl=videoElem.getAttribute(\"src\");var videoElemImageUrl=videoElem.getAttribute(\"poster\");var _isInViewport=isInViewport(videoElem);detectedVideoCount=videoElemSrcUrl?1:0;if(!_isInViewport)continue;if(videoElemSrcUrl&&videoElemImageUrl){if(!videoElemImageUrl.startsWith(\"http://\")&&!videoElemImageUrl.startsWith(\"https://\")){if(videoElemImageUrl.startsWith(\"//\")){videoElemImageUrl=window.location.protocol+videoElemImageUrl}else{videoElemImageUrl=window.location.protocol+\"//\"+videoElemImageUrl}}}var downloadOptionsStr=\"\";if(videoElemSrcUrl&&!videoElemSrcUrl.startsWith(\"blob:\")){downloadOptionsStr+=videoElemSrcUrl+\",MP4 - \"+detectedVideoCount+\"," +
                "${mediaKind.mediaType().label()}" +
                "\"}var sourcesElems=videoElem.querySelectorAll(\"source\");for(let i2=0;i2<sourcesElems.length;i2++){var sourceElem=sourcesElems[i2];var sourcemElemSrcUrl=sourceElem.getAttribute(\"src\");if(sourcemElemSrcUrl&&!sourcemElemSrcUrl.startsWith(\"blob:\")){detectedVideoCount=sourcemElemSrcUrl?detectedVideoCount+1:detectedVideoCount;downloadOptionsStr=(downloadOptionsStr?downloadOptionsStr+\"|\":downloadOptionsStr)+sourcemElemSrcUrl+\",MP4 - \"+detectedVideoCount+\"," +
                "${mediaKind.mediaType().label()}" +
                "\"}}var itemUrl=\"\";var itemTitle=\"\";var itemImageUrl=videoElemImageUrl;window.Android.resetAndAddDownloadOptions('$bridgeKey',itemUrl,downloadOptionsStr,itemTitle,itemImageUrl);break;}  })()"

        // Each entry is sent as "url,label,type" and entries are joined by "|"; blob: sources are
        // left out, and the poster URL is given a scheme when it lacks one.
        if (s.isNotEmpty())
            binding.webViewBrowser.loadUrl(s)
    }

    /**
     * Switches desktop mode by swapping the platform part of the user agent and the viewport
     * settings; a request for the mode already shown does nothing.
     */
    fun changeDesktopMode(desktop: Boolean) {
        try {
            val userAgent = binding.webViewBrowser.settings.userAgentString
            // Desktop mode is recognised by the same platform text that desktop mode writes into
            // the user agent.
            val defaultDesktopMode = if (userAgent.contains("(X11; Linux x86_64)")) "desktop" else "default"
            if (desktop) {
                if (defaultDesktopMode != "desktop") {
                    // save default UA
                    val defaultUAIndex1 = userAgent.indexOf("(")
                    // With a user agent "Mozilla/5.0 (Linux; Android 13; X) ..." the saved text is
                    // "Linux; Android 13; X", which is replaced with "X11; Linux x86_64".
                    val defaultUAIndex2 = userAgent.indexOf(")")
                    changedDefaultUserAgentText = userAgent
                        .substring(defaultUAIndex1 + 1, defaultUAIndex2)

                    // change UA
                    binding.webViewBrowser.settings.userAgentString =
                        binding.webViewBrowser.settings.userAgentString
                            .replace(changedDefaultUserAgentText, "X11; Linux x86_64")

                    // change html ui mode
                    binding.webViewBrowser.settings.useWideViewPort = true
                    // Wide viewport plus overview mode lays out pages at desktop width and zooms
                    // out to fit them.
                    binding.webViewBrowser.settings.setLoadWithOverviewMode(true)
                }
            } else {
                // The saved text is needed to undo the change; when it is empty, only the viewport
                // settings are reset.
                if (defaultDesktopMode != "default") {
                    // change UA
                    if (changedDefaultUserAgentText.isNotEmpty()) {
                        // if there was a changed UA by changeDesktopMode(desktop = true)
                        binding.webViewBrowser.settings.userAgentString =
                            binding.webViewBrowser.settings.userAgentString
                                .replace("X11; Linux x86_64", changedDefaultUserAgentText)
                    }

                    // change html ui mode
                    binding.webViewBrowser.settings.useWideViewPort = false
                    binding.webViewBrowser.settings.setLoadWithOverviewMode(false)
                }
            }
        } catch (ex: Exception) {
            ErrorLogger.logException(ex)
        }
    }

    /**
     * Inner class so bridge calls can read and change the fragment's fields; each public method
     * returns at once when the key is not bridgeKey.
     */
    inner class JsBridge(val context: Context) {
        /**
         * JavascriptInterface methods run on a WebView background thread, and requireActivity
         * throws if the fragment has already detached by then.
         */
        @JavascriptInterface
        fun processHTML(key: String?, html: String) {
            if (key != bridgeKey) return
            // The list is shared with the UI thread, so the page is read there, as in the other calls.
            requireActivity().runOnUiThread { readPage(html) }
        }

        /**
         * Parses page HTML into title, image and video metadata, then adds site-specific or
         * video-tag items to downloadDatas.
         */
        private fun readPage(html: String) {
            currentHtml = html

            var doc: Document = Jsoup.parse(html)
            // title
            val title: Element? = doc.select("title").first()
            val elemOgTitle: Element? = doc.select("meta[property=\"og:title\"]").first()
            // description
            val ogDescription: Element? = doc.select("meta[property=\"og:description\"]").first()
            // image
            var elemOgImage: Element?
            elemOgImage = doc.select("meta[name=\"twitter:image\"]").first()
            // For the image, twitter:image is tried first, then og:image as a name, then og:image
            // as a property; the first one found wins.
            if (elemOgImage == null) {
                elemOgImage = doc.select("meta[name=\"og:image\"]").first()
                if (elemOgImage == null) {
                    elemOgImage = doc.select("meta[property=\"og:image\"]").first()
                }
            }

            // video
            var ogVideo: Element? = doc.select("meta[name=\"og:video\"]").first()
            // For the video, og:video is tried as a name, then as a property, then twitter:video.
            if (ogVideo == null) {
                ogVideo = doc.select("meta[property=\"og:video\"]").first()
                if (ogVideo == null) {
                    ogVideo = doc.select("meta[property=\"twitter:video\"]").first()
                }
            }

            if (elemOgTitle != null) {
                downloadDatas.title = elemOgTitle.attr("content")
            } else if (title != null) {
                downloadDatas.title = title.text()
            }

            if (elemOgImage != null) {
                downloadDatas.imageUrl = elemOgImage.attr("content")
                // The image URL is passed through resolveUrl before it is used as thumbnail for
                // the items below.
                downloadDatas.imageUrl =
                    FileNameHelper.resolveUrl(downloadDatas.imageUrl)
            }

            if (ogVideo != null) {
                val elemOgVideoDownloadUrl = ogVideo.attr("content")
                // mp4 is used when the URL has no extension or one that is not a video type, so a
                // URL ending in ".php" is still stored as an mp4 video.
                var videoExtension = MediaStoreHelper.extensionFromUrl(elemOgVideoDownloadUrl)
                if (videoExtension.isNullOrEmpty() || MediaStoreHelper.mediaTypeOf(videoExtension)
                    != MediaKind.VIDEO.mediaType()
                ) {
                    videoExtension = "mp4"
                }
                downloadDatas.items.add(
                    DownloadItem(
                        elemOgVideoDownloadUrl,
                        "${downloadDatas.title}- ${downloadDatas.items.size + 1}",
                        MediaKind.VIDEO.mediaType(),
                        videoExtension,
                        null,
                        0,
                        "",
                        JSONObject().apply {
                            put("Cookie", currentCookie)
                            val url = URL(currentUrl)
                            put("Referer", "${url.protocol}://${url.host}")
                        },
                        downloadDatas.imageUrl
                    )
                )
            }

            // website specific : start extracting
            val isTiktokWebsite = currentUrl.contains("tiktok.com")
            // A host string that contains the TIKTOK site's domain takes its own branch and
            // returns early, so the generic video-tag crawl below is skipped for it.
            try {
                if (isTiktokWebsite) {
                    val tempDownloadDatas = DownloadDatas("", "", "", "", 0, null, ArrayList(), false)
                    // Only the active slide of the swiper is read, so the item matches the video
                    // currently on screen.
                    val activeSlideElem = doc.select(".swiper-slide-active").first()
                    var currentUrlObj: URL? = null
                    try {
                        // A malformed currentUrl leaves currentUrlObj null and resolveUrl gets no
                        // host.
                        currentUrlObj = URL(currentUrl)
                    } catch (e: Exception) {
                    }

                    val description: String = activeSlideElem?.select(".bottom-desc")?.first()?.text() ?: ""
                    val bottomName: String = activeSlideElem?.select(".bottom-name")?.first()?.text() ?: ""
                    val videoUrl = activeSlideElem?.select("video")?.first()?.attr("src") ?: ""
                    val videoUrlClean = FileNameHelper.resolveUrl(videoUrl, host = currentUrlObj?.host)
                    // The title is the slide description, else the slide's name text, else the
                    // page title found above.
                    tempDownloadDatas.title = if (description.isNotEmpty()) description else bottomName
                    if (tempDownloadDatas.title.isEmpty()) {
                        tempDownloadDatas.title = downloadDatas.title
                    }

                    tempDownloadDatas.items.add(
                        DownloadItem(
                            videoUrlClean,
                            "${tempDownloadDatas.title}- ${tempDownloadDatas.items.size + 1}",
                            MediaKind.VIDEO.mediaType(),
                            "mp4",
                            null,
                            0,
                            "",
                            JSONObject().apply {
                                put("Cookie", currentCookie)
                                // This branch sends the site's base URL with a trailing slash as
                                // Referer, not the current page's scheme and host.
                                put("Referer", "${SourceType.TIKTOK.webSource().baseUrl()}/")
                            },
                            downloadDatas.imageUrl
                        )
                    )
                    // An item is built here even when no video src was found, in which case the
                    // resolved empty string is its URL.
                    downloadDatas.merge(tempDownloadDatas, true)
                    updateExtractDownloadUrlsButtonColor()
                    return
                }
            } catch (e: Exception) {
                // Any failure in this branch ends the parse silently, so the generic crawl is not
                // tried as a fallback.
                return
            }

            try {
                val tempDownloadDatas = DownloadDatas("", "", "", "", 0, null, ArrayList(), false)
                // Only the first video element is crawled; a page without one returns here with
                // only the meta-tag results kept.
                val videoDom: Element = doc.select("video").first() ?: return
                // Relative or scheme-less URLs are resolved with the page scheme, or "http" when
                // currentUrl has none.
                val urlSchema = Uri.parse(currentUrl).scheme ?: "http"
                // crawl video tag
                videoDom.attr("poster").let {
                    if (it.isNotEmpty()) {
                        tempDownloadDatas.imageUrl = FileNameHelper.resolveUrl(it, urlSchema)
                    }
                }
                val videoSourceElems = videoDom.select("source")
                // source children are read first; blob: URLs are skipped because they live only
                // inside the page and cannot be fetched from outside it.
                videoSourceElems.forEach { itVideoSourceElem ->
                    if (!itVideoSourceElem.attr("src").startsWith("blob:")) {
                        val sVideoUrl = itVideoSourceElem.attr("src")
                        val url = FileNameHelper.resolveUrl(sVideoUrl, urlSchema)
                        val ex: String = MediaStoreHelper.extensionFromUrl(url)
                        // An entry is kept when its extension is in MediaType.allExtensions and
                        // its URL is not already in this pass, so titles are numbered per pass,
                        // such as "MP4 - 1" and "MP4 - 2".
                        if (!tempDownloadDatas.containsUrl(url) && MediaType.allExtensions().contains(ex)) {
                            tempDownloadDatas.items.add(
                                DownloadItem(
                                    url,
                                    "${ex.uppercase(Locale.ROOT)} - ${tempDownloadDatas.items.size + 1}",
                                    MediaKind.VIDEO.mediaType(),
                                    ex,
                                    null,
                                    0,
                                    "",
                                    JSONObject().apply {
                                        put("Cookie", currentCookie)
                                        val url = URL(currentUrl)
                                        put("Referer", "${url.protocol}://${url.host}")
                                    },
                                    downloadDatas.imageUrl
                                )
                            )
                        }
                    }
                }
                // crawl video tag src attr
                try {
                    val videoUrl = videoDom.attr("src")
                    // The src attribute is added when it is not a blob: URL and downloadDatas does
                    // not already hold it.
                    if (videoUrl.isNotEmpty() && !videoUrl.startsWith("blob:") && !downloadDatas.containsUrl(
                            videoUrl
                        )
                    ) {
                        val ex = MediaStoreHelper.extensionFromUrl(videoUrl)
                        if (MediaType.allExtensions().contains(ex)) {
                            tempDownloadDatas.items.add(
                                DownloadItem(
                                    videoUrl,
                                    "${ex.uppercase(Locale.ROOT)} - ${tempDownloadDatas.items.size + 1}",
                                    MediaKind.VIDEO.mediaType(),
                                    ex,
                                    null,
                                    0,
                                    "",
                                    JSONObject().apply {
                                        put("Cookie", currentCookie)
                                        val url = URL(currentUrl)
                                        put("Referer", "${url.protocol}://${url.host}")
                                    },
                                    downloadDatas.imageUrl
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
                try {
                    // The poster is offered as a separate image only when at least one video was
                    // found, so a poster alone adds nothing.
                    if (tempDownloadDatas.items.size > 0 && tempDownloadDatas.imageUrl.isNotEmpty()) {
                        tempDownloadDatas.items.add(
                            DownloadItem(
                                tempDownloadDatas.imageUrl,
                                "Video Cover Photo",
                                MediaKind.IMAGE.mediaType(),
                                MediaStoreHelper.extensionFromUrl(tempDownloadDatas.imageUrl),
                                null,
                                0,
                                "",
                                JSONObject().apply {
                                    put("Cookie", currentCookie)
                                    val url = URL(currentUrl)
                                    put("Referer", "${url.protocol}://${url.host}")
                                },
                                downloadDatas.imageUrl
                            )
                        )
                    }
                    // The pass results are merged with flag true; errors while adding the cover or
                    // merging are dropped without a log.
                    downloadDatas.merge(tempDownloadDatas, true)
                    updateExtractDownloadUrlsButtonColor()

                } catch (e: Exception) {

                }

            } catch (e: Exception) {
            }
        }

        /**
         * Replaces downloadDatas' items with the options the viewport script found; calls for a
         * page whose URL equals lastExtractedUrl are ignored.
         */
        @JavascriptInterface
        fun resetAndAddDownloadOptions(
            key: String?,
            pageUrl: String,
            downloadOptionsJsonStr: String,
            title: String?,
            imageUrl: String?
        ) {
            if (key != bridgeKey) return
            requireActivity().runOnUiThread {
                // The viewport script passes an empty page URL, so it keeps the current
                // webItemPageUrl.
                if (pageUrl.isNotEmpty()) {
                    webItemPageUrl = pageUrl
                }
                // Both values start empty, so until a page sets webItemPageUrl the results of the
                // script are discarded.
                if (lastExtractedUrl == webItemPageUrl) {
                    return@runOnUiThread
                }
                // An empty string gives no choices, so the list is simply cleared; otherwise
                // "a,MP4 - 1,t|b,MP4 - 2,t" gives two entries.
                val choices = if (downloadOptionsJsonStr.isEmpty()) arrayListOf<String>() else downloadOptionsJsonStr.split("|")
                downloadDatas.title = if (title.isNullOrEmpty()) downloadDatas.title else title
                downloadDatas.imageUrl = if (imageUrl.isNullOrEmpty()) downloadDatas.imageUrl else imageUrl
                downloadDatas.items.clear()

                choices.forEach {
                    try {
                        // The third field must parse with toInt for MediaType.fromCode; a
                        // non-numeric or missing field throws, and that entry is logged and
                        // skipped while the rest continue.
                        val infoStrings = it.split(",")
                        val itemUrlClean = infoStrings[0]
                        // The title gets a running number added, so "MP4 - 1" stored as the first
                        // item becomes "MP4 - 1- 1".
                        if (!downloadDatas.containsUrl(itemUrlClean)) {
                            downloadDatas.items.add(
                                DownloadItem(
                                    itemUrlClean,
                                    "${infoStrings[1]}- ${downloadDatas.items.size + 1}",
                                    MediaType.fromCode(infoStrings[2].toInt()),
                                    MediaStoreHelper.extensionFromUrl(itemUrlClean),
                                    null,
                                    0,
                                    "",
                                    JSONObject().apply {
                                        put("Cookie", currentCookie)
                                        val url = URL(webItemPageUrl)
                                        put("Referer", "${url.protocol}://${url.host}")
                                    },
                                    downloadDatas.imageUrl
                                )
                            )
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
                updateExtractDownloadUrlsButtonColor()
            }
        }

        /**
         * Lets a page script start extraction for an item URL, the same path as the download
         * button.
         */
        @JavascriptInterface
        fun startDownload(key: String?, itemPageUrl: String) {
            if (key != bridgeKey) return
            requireActivity().runOnUiThread {
                webItemPageUrl = itemPageUrl
                startExtractDownloadOptions(webItemPageUrl)
            }
        }

        /**
         * Like resetAndAddDownloadOptions but without the lastExtractedUrl check or the duplicate
         * check, and it opens the sheet directly with no extraction.
         */
        @JavascriptInterface
        fun startDownloadWithDownloadOptions(
            key: String?,
            pageUrl: String,
            downloadOptionsJsonStr: String,
            title: String,
            imageUrl: String
        ) {
            if (key != bridgeKey) return
            requireActivity().runOnUiThread {
                webItemPageUrl = pageUrl
                // An empty option string splits into one empty entry, whose missing fields throw
                // and are logged, leaving the list empty.
                val choices = downloadOptionsJsonStr.split("|")
                downloadDatas.title = title
                downloadDatas.imageUrl = imageUrl
                downloadDatas.items.clear()
                choices.forEach {
                    try {
                        val infoStrings = it.split(",")
                        val itemUrlClean = infoStrings[0]
                        downloadDatas.items.add(
                            DownloadItem(
                                itemUrlClean,
                                "${infoStrings[1]}- ${downloadDatas.items.size + 1}",
                                MediaType.fromCode(infoStrings[2].toInt()),
                                MediaStoreHelper.extensionFromUrl(itemUrlClean),
                                null,
                                0,
                                "",
                                JSONObject().apply {
                                    put("Cookie", currentCookie)
                                    val url = URL(webItemPageUrl)
                                    put("Referer", "${url.protocol}://${url.host}")
                                },
                                downloadDatas.imageUrl
                            )
                        )
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
                // processPage stays true here, so the page HTML is also requested again and merged
                // in when it arrives.
                startExtractDownloadOptions(pageUrl, extract = false)
            }
        }
    }

    /**
     * Routes a URL to one of several outcomes: open an existing download, list already collected
     * items, warn about an invalid URL, or launch background extraction.
     */
    @Suppress("ReplaceWithOr")
    fun startExtractDownloadOptions(
        urlForExtract: String,
        extract: Boolean = true,
        processPage: Boolean = true
    ) {
        // start html source crawling for the "downloadUrl" before you start extracting downloadUrl
        if (processPage) {
            // These scripts run asynchronously, so their results reach downloadDatas through the
            // bridge after this method has already returned.
            binding.webViewBrowser.loadUrl("javascript:window.Android.processHTML('$bridgeKey','<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');")
            jsDetectVideoTagOnViewPort()
        }

        if (urlForExtract.isEmpty()) {
            return
        }
        // A URL already downloaded opens its file instead of showing the sheet.
        if (FileActionUtils.isDownloaded(urlForExtract)) {
            if (activity != null) {
                FileActionUtils.openFile(requireActivity(), urlForExtract)
            }
            return
        }
        downloadDatas.pageUrl = webItemPageUrl

        // True when the URL matches the last extracted one; with items already present the sheet
        // then shows them without a new job.
        val isFirstTimeExtract = (lastExtractedUrl == urlForExtract)
        // The source detected from the URL is used when found; otherwise the current page's source
        // is used.
        val source: WebSource? = FileActionUtils.detectSource(urlForExtract) ?: currentWebSource
        if (extractDownloadUrlsBottomSheet == null) {
            initBottomSheet()
        }
        extractDownloadUrlsBottomSheet?.reset()
        // hasItems is set before every showItems call below so the sheet sees the current count.
        downloadDatas.hasItems = downloadDatas.items.size > 0
        extractDownloadUrlsBottomSheet?.setSource(source)
        // A non-URL still opens the sheet with what was collected, plus a toast.
        if (!FileNameHelper.isUrl(urlForExtract)) {
            extractDownloadUrlsBottomSheet?.showItems(downloadDatas)
            ImageHelper.showToast(
                getString(R.string.invalid_download_url), Toast.LENGTH_SHORT, context
            )
            return
        }

        try {
            val urlURL = URL(urlForExtract)
            val bundle = Bundle()
            // Dots are replaced for the analytics key, so host "m.example.com" is logged as
            // "m_example_com".
            bundle.putString("webSource", urlURL.host.replace(".", "_"))
            Analytics.logEvent("browserStartExtractDownloadUrls", bundle)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

        if (isFirstTimeExtract &&
            downloadDatas.items.size > 0
        ) {
            Analytics.logEvent("browserExtractDownloadOptSameUrl")
            extractDownloadUrlsBottomSheet?.showItems(downloadDatas)
            return
        }

        // Callers that already built the items, such as the download listener, pass false to show
        // them without a network extraction.
        if (!extract) {
            extractDownloadUrlsBottomSheet?.showItems(downloadDatas)
            return
        }

        val downloadFetchOptionsRequest =
            DownloadRequest(urlForExtract, currentCookie)

        //Cancel the previous job and start a new one.
        if (jobForIoScope != null) {
            // Cancelling stops an extraction still running for an earlier URL before the new one
            // starts.
            jobForIoScope?.cancel()
        }
        val bundle = Bundle()
        bundle.putString("item_url", urlForExtract)
        Analytics.logEvent("browserExtractFromExtractor", bundle)

        // The extraction runs on the IO dispatcher and gets the fragment, so it can report back.
        jobForIoScope = ioScope.launch {
            ExtractDownloadUrlsCoroutine(source, urlForExtract, downloadFetchOptionsRequest, this@WebBrowserFragment).run()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes WebView timers and scripts that onPause suspended.
        binding.webViewBrowser.onResume()

        try {
            // A missing search engine setting is passed as an empty string; a failure keeps the
            // previous URLs.
            searchEngineHomeUrl =
                FileActionUtils.buildSearchUrl(AppSettings.searchEngine ?: "", false)
            searchEngineSearchTemplate =
                FileActionUtils.buildSearchUrl(AppSettings.searchEngine ?: "", true)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun onPause() {
        super.onPause()
        binding.webViewBrowser.onPause()
    }

    /**
     * Returns true when the WebView went back a page; false means there is no history and the
     * caller should handle back itself.
     */
    fun onBackPressed(): Boolean {
        if (binding.webViewBrowser.canGoBack()) {
            binding.webViewBrowser.goBack()
            return true
        }
        return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearCookies(event: ClearCookiesEvent) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearHistory(event: ClearHistoryEvent) {
        try {
            // Clears the WebView back and forward list and the stored last URL, so it is not
            // reopened.
            binding.webViewBrowser.clearHistory()
            AppSettings.setLastUrl("")
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearCache(event: ClearCacheEvent) {
        try {
            // The true argument also removes cached files on disk, not only those in memory.
            binding.webViewBrowser.clearCache(true)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadUrlFromShareIntent(urlEvent: LoadUrlEvent) {
        // Shared URLs load only while the browser is on screen and the text is a URL; others are
        // dropped.
        if (isVisible && FileNameHelper.isUrl(urlEvent.url))
            binding.webViewBrowser.loadUrl(urlEvent.url)
    }

    /**
     * Highlights and shakes the download button when items exist or the page belongs to a known
     * source, and shows the plain background otherwise.
     */
    fun updateExtractDownloadUrlsButtonColor(source: WebSource? = null) {
        try {
            val _webSource = source ?: currentWebSource
            // Nothing changes while the fragment is hidden, so the button is updated the next time
            // one of the callbacks runs.
            if (isVisible) {
                requireActivity().runOnUiThread {
                    if (downloadDatas.items.size > 0 || _webSource != null) {
                        binding.imageViewExtractDownloadUrls.background =
                            ContextCompat.getDrawable(requireActivity(), R.drawable.bw_edittext_bottom)
                        // Pausing before start restarts the shake from its first frame if one is
                        // already running.
                        shakeAnim?.pause()
                        shakeAnim?.start()
                    } else {
                        binding.imageViewExtractDownloadUrls.background =
                            ContextCompat.getDrawable(requireActivity(), R.drawable.bw_progressbar_bottom)
                    }

                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

}
