package app.browser

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.utils.DownloadUtils
import app.download.utils.MediaUtils
import com.facebook.internal.CommonUtils
import app.logging.ErrorLogger
import app.prefs.AppPreferences

import java.io.ByteArrayInputStream
import java.net.URL

import org.json.JSONObject

class BrowserNavigationClient(private val browser: WebBrowserFragment) : WebViewClient() {

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // Update URL properties
        url ?: return
        // Every navigation, including in-page history changes, points currentUrl and
        // pendingVideoUrl at the new URL and detects the source platform again from it.
        browser.currentUrl = url
        browser.pendingVideoUrl = url
        browser.fallbackPlatform = DownloadUtils.detectSourceType(url)
        browser.searchText = ""
        // reset() must run before pageUrl and title are assigned, or it would wipe them. When the
        // view has no title, the previous title, read before reset(), is kept.
        val previousTitle = browser.downloadResult.title
        browser.downloadResult.reset()
        browser.downloadResult.pageUrl = browser.pendingVideoUrl
        browser.downloadResult.title = view?.title ?: previousTitle
        // runOnUiThread runs clearResources at once when already on the UI thread, and otherwise
        // queues it there.
        browser.requireActivity().runOnUiThread(browser::clearResources)
        browser.notifyPlatformDetected(null)
        // Save the URL to shared preferences
        if (!browser.privateMode) {
            // Outside private mode the URL is kept under browser_last_visited_url, and apply()
            // writes it asynchronously.
            val urlToSave = browser.currentUrl
            val sharedPreferences = AppPreferences.prefs
            val editor = sharedPreferences.edit()
            editor.putString("browser_last_visited_url", urlToSave)
            editor.apply()
        }
        // clearOldOptions runs 500 ms later on the main thread, after the reset above.
        Handler(Looper.getMainLooper()).postDelayed(browser::clearOldOptions, 500)
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        try {
            url?.let {
                // On pages detected as Facebook, no resource URLs are collected.
                if (arrayOf(SiteId.FACEBOOK.siteInfo).contains(browser.fallbackPlatform)) return
                val cleanedUrl = CommonUtils.cleanupUrl(it)
                // The media type comes from the cleaned URL's extension alone; the response
                // content is not inspected.
                val fileExtension = MediaUtils.getFileExtension(cleanedUrl)
                val fileType = MediaUtils.getMediaTypeForExtension(fileExtension)
                if (fileType == MediaCategory.VIDEO.fileType) {
                    // A URL already present as an option, or one the fragment treats as an ad, is
                    // skipped, so repeated loads of the same stream add only one option.
                    val isFound = browser.downloadResult.downloadOptions.count { it.downloadUrl == cleanedUrl } > 0
                    val isAdUrl = browser.isAdUrl(Uri.parse(cleanedUrl))
                    if (!isFound && !isAdUrl) {
                        // The label numbers options by position: title Clip with two options
                        // already present gives "Clip- 3". If currentUrl cannot be parsed, the
                        // exception reaches the catch below and no option is added.
                        browser.downloadResult.downloadOptions.add(
                            DownloadOption(
                                downloadUrl = cleanedUrl,
                                label = browser.downloadResult.title + "- " + (browser.downloadResult.downloadOptions.size + 1),
                                fileType = MediaCategory.VIDEO.fileType,
                                fileExt = fileExtension,
                                fileSizeStr = "",
                                requestHeaders = JSONObject().apply {
                                    put("Cookie", browser.cookieHeader)
                                    val urlObject = URL(browser.currentUrl)
                                    put("Referer", "${urlObject.protocol}://${urlObject.host}")
                                },
                                imageUrl = browser.lastPageTitle
                            )
                        )
                        browser.notifyPlatformDetected(null)
                    }
                } else if (MediaUtils.getMediaTypeForExtension(MediaUtils.getFileExtension(cleanedUrl)) == MediaCategory.IMAGE.fileType) {
                }
            }
        } catch (ex: Exception) {
            ErrorLogger.logger.d(ex)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        url?.let {
            browser.currentUrl = it
            browser.pendingVideoUrl = it
            browser.fallbackPlatform = DownloadUtils.detectSourceType(it)
            browser.searchText = ""
            // onPageContentLoaded runs 100 ms later on the main thread, and only when the finished
            // URL is non-null.
            Handler(Looper.getMainLooper()).postDelayed(browser::onPageContentLoaded, 100)
        }
        // The divider's enabled state and alpha follow footerView.canGoBack(). The overlay follows
        // canGoForward() and is also hidden when that is false. Disabled controls are drawn at
        // half opacity.
        browser.binding.toolbar.divider.isEnabled = browser.binding.footerView.canGoBack()
        browser.binding.toolbar.divider.alpha = if (browser.binding.toolbar.divider.isEnabled) 1.0f else 0.5f
        browser.binding.toolbar.overlay.visibility =
            if (browser.binding.footerView.canGoForward()) View.VISIBLE else View.GONE
        browser.binding.toolbar.overlay.isEnabled = browser.binding.footerView.canGoForward()
        browser.binding.toolbar.overlay.alpha = if (browser.binding.toolbar.overlay.isEnabled) 1.0f else 0.5f
        browser.notifyPlatformDetected(null)
        browser.currentUrl?.let {
            try {
                // The cookie string captured here is what onLoadResource sends as the Cookie
                // header. A null result or a failure leaves it empty.
                browser.cookieHeader = CookieManager.getInstance()?.getCookie(it).orEmpty()
            } catch (ex: Exception) {
                ErrorLogger.logger.d(ex)
                browser.cookieHeader = ""
            }
        }
        Handler(Looper.getMainLooper()).postDelayed(browser::updateDownloadIcon, 500)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        request?.let {
            // An ad request is answered with an empty text/plain body, so the WebView never
            // fetches the real resource.
            if (browser.isAdUrl(it.url)) {
                val emptyResponse = ByteArrayInputStream("".toByteArray())
                return WebResourceResponse("text/plain", "UTF-8", emptyResponse)
            }
            // WebView calls this off the main thread, so the icon update is posted to the main
            // looper. Every non-ad request schedules one, 500 ms later.
            Handler(Looper.getMainLooper()).postDelayed(browser::updateDownloadIcon, 500)
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        if (url.startsWith("intent://")) {
            try {
                val context = view?.context
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                if (intent != null) {
                    // Adding BROWSABLE and clearing component and selector means the intent can
                    // only resolve to activities that accept browsable links, not to a component
                    // the page names.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    val packageManager = context?.packageManager
                    val info = packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    if (info != null) {
                        context?.startActivity(intent)
                    } else {
                        // With no matching app, the page's browser_fallback_url is loaded instead,
                        // but only when it is an http or https link. Without one, nothing loads.
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        if (URLUtil.isNetworkUrl(fallbackUrl)) view?.loadUrl(fallbackUrl!!)
                    }
                    return true
                }
            } catch (ex: Exception) {
                ErrorLogger.logger.d(ex)
            }
        }
        return false
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest
    ): Boolean {
        // The request overload forwards the URL string, so both callback forms share the same
        // handling.
        return shouldOverrideUrlLoading(view, request.url.toString())
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    companion object {
        const val NO_FLAGS: Int = 0x0000_0000
    }
}
