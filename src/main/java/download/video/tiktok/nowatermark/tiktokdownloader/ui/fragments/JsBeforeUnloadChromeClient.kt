/*
 * Accepts every JavaScript beforeunload prompt by itself, so a page that asks to confirm leaving
 * never blocks navigation or shows a dialog.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

class JsBeforeUnloadChromeClient : WebChromeClient() {
    override fun onJsBeforeUnload(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {

        // Confirming answers the prompt as if the user had agreed to leave, and returning true
        // tells WebView that no dialog of its own should be shown.
        result?.confirm()
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }
}
