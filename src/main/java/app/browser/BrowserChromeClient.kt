/*
 * Drives the browser fragment's toolbar and history from WebView chrome events. Progress updates
 * show or hide the toolbar progress bar and switch the download icon state. A received title is
 * stored in the fragment's downloadResult and, outside private mode, written as a history row from
 * a coroutine. Before-unload prompts are confirmed without a dialog.
 */
package app.browser

import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

import kotlinx.coroutines.launch
import app.logging.ErrorLogger
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.data.HistoryItem
import java.util.Date

import java.net.URL

class BrowserChromeClient(private val browser: WebBrowserFragment) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Any value under 100 keeps the bar visible at that value. Reaching 100 resets it to 0 and
        // hides it, so the next load starts from an empty bar.
        if (newProgress < 100) {
            // Loading is in progress
            // Update progress view
            browser.binding.toolbar.progressView.visibility = View.VISIBLE
            browser.binding.toolbar.progressView.progress = newProgress
            browser.updateDownloadIcon("loading")
        } else {
            // Loading is finished
            browser.binding.toolbar.progressView.progress = 0
            browser.binding.toolbar.progressView.visibility = View.GONE
            browser.updateDownloadIcon("finished")
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null or empty title leaves the earlier title in place, and that earlier title is the
        // one the history row gets.
        if (!title.isNullOrEmpty()) {
            browser.downloadResult.title = title
        }
        val url = browser.currentUrl
        if (!browser.privateMode && url != null) {
            try {
                val urlObj = URL(url)
                browser.coroutineScope.launch {
                    val presentRecord = AppDatabase.getInstance(browser.requireContext()).browserHistoryDao().getHistoryByUrl(url)
                    // A stored row with the same title means nothing changes. A row with another
                    // title is deleted and re-inserted, so the URL is stored once, with a fresh
                    // date.
                    if (presentRecord != null && presentRecord.title == browser.downloadResult.title) return@launch
                    if (presentRecord != null) AppDatabase.getInstance(browser.requireContext()).browserHistoryDao().delete(presentRecord)
                    AppDatabase.getInstance(browser.requireContext()).browserHistoryDao().insert(
                        HistoryItem(0L, browser.downloadResult.title, url,
                            "${urlObj.protocol}://${urlObj.host}/favicon.ico", 0, Date()
                        )
                    )
                }
            } catch (ex: Exception) {
                ErrorLogger.logger.d(ex)
            }
        }
    }

    override fun onJsBeforeUnload(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Confirming the result and returning true lets the page unload with no prompt shown.
        result?.confirm()
        return true
    }
}
