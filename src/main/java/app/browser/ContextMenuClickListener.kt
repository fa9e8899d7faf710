/*
 * Handles the items of a WebView context menu for one URL, with one listener per item and kind
 * choosing the action. Kind 0 adds the URL as an image download option to the fragment's
 * downloadResult, with cookie and referer headers, then shows that result. Kind 1 shares the URL,
 * and any other kind copies it to the clipboard. Each branch logs an analytics event, and all of
 * them return false.
 */
package app.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.MenuItem
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.facebook.appevents.AppEventsCommon as j_2
import com.facebook.internal.AppUtils
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.download.DownloadOption
import app.download.MediaCategory
import org.json.JSONObject
import java.net.URL
import java.util.UUID

/**
 * url may be null; the download branch substitutes an empty string, while the share and copy
 * branches pass it on unchanged.
 */
class ContextMenuClickListener(
    val browser: WebBrowserFragment,
    val url: String?,
    val kind: Int
) : MenuItem.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (kind) {
            0 -> {
                browser.apply {
                    // A random UUID gives each image a distinct title: "Photo - " followed by the
                    // 36-character id.
                    val uniqueId = UUID.randomUUID().toString()
                    val title = "Photo - $uniqueId"
                    val ext = MediaCategory.IMAGE
                    val fileType = ext.fileType
                    var extension = ""
                    // The extension is guessed from the URL text; with no URL, or if the lookup
                    // throws, it stays empty.
                    try {
                        url?.let {
                            extension = MimeTypeMap.getFileExtensionFromUrl(it)
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    val headers = JSONObject()
                    headers.put("Cookie", cookieHeader)
                    val parsedUrl = URL(currentUrl)
                    val referer = "${parsedUrl.protocol}://${parsedUrl.host}"
                    headers.put("Referer", referer)
                    // Appends rather than replacing, so earlier options stay, and the success flag
                    // that follows is always true because the list is now non-empty.
                    downloadResult.downloadOptions.add(
                        DownloadOption(
                            url ?: "",
                            title,
                            fileType,
                            extension,
                            "",
                            0,
                            "",
                            headers,
                            url ?: ""
                        )
                    )
                    downloadResult.isSuccess = downloadResult.downloadOptions.size > 0
                    notifyPlatformDetected(null)
                    // extractor is nullable; when it is null the option is stored but nothing is
                    // shown.
                    extractor?.showInfo(downloadResult)
                }
                j_2.b.firebaseAnalytics.logEvent("browserImageContextMenu", null)
            }

            1 -> {
                browser.apply {
                    // Passes the URL and the current downloadResult title to AppUtils.shareText.
                    AppUtils.shareText(
                        requireActivity(),
                        url,
                        downloadResult.title
                    )
                }
                j_2.b.firebaseAnalytics.logEvent("browserContextMenuClickShare", null)
            }

            else -> {
                browser.apply {
                    val clipboard =
                        requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clip label is fixed and only the URL is copied; a short toast then
                    // confirms the copy.
                    val clip = ClipData.newPlainText("simpletext", url)
                    clipboard.setPrimaryClip(clip)
                    val copied = getString(R.string.copied)
                    Toast.makeText(activity?.applicationContext, copied, Toast.LENGTH_SHORT).show()
                }
                j_2.b.firebaseAnalytics.logEvent("browserContextMenuClickCopy", null)
            }
        }
        // Returning false leaves the click unconsumed, so the menu's default handling for the item
        // still runs.
        return false
    }
}
