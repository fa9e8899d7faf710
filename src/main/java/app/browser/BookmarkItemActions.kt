/*
 * Carries out the actions picked on a bookmark row: open, delete, share or copy its URL. Each
 * action works through the owning fragment, which supplies the activity, the coroutine scope, the
 * DAO, the bookmark list and the adapter. Only delete is asynchronous: the DAO call runs in the
 * fragment's scope, then the list and adapter change on the main thread.
 */
package app.browser

import app.adapter.BookmarkAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.facebook.appevents.AppEventsCommon as j_2
import com.facebook.internal.AppUtils
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.webbrowser.WebBrowserBookmarkAndHistoryActivity
import download.video.tiktok.nowatermark.tiktokdownloader.data.BookmarkItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.ErrorLogger

/** Click delegate for bookmark rows / menu actions. */
internal class BookmarkItemActions(
    private val fragment: WebBrowserBookmarkFragment,
) : BookmarkAdapter.BookmarkClickListener {

    /**
     * requireActivity throws if the fragment is detached, and the cast fails unless the host is
     * WebBrowserBookmarkAndHistoryActivity.
     */
    override fun onOpenInBrowser(item: BookmarkItem) {
        (fragment.requireActivity() as WebBrowserBookmarkAndHistoryActivity).openUrl(item.url)
        // The ?. skips the ad when adInstance is null.
        AppConfig.adInstance?.show(fragment.requireActivity())
    }

    override fun onEdit(item: BookmarkItem) {
        // Nothing to do for this menu entry.
    }

    override fun onDelete(item: BookmarkItem) {
        // Logged before the delete starts, so it is recorded even when the delete fails.
        j_2.b.firebaseAnalytics.logEvent("clickWebBookmarkItemMenuDelete", null)
        fragment.scope.launch {
            try {
                fragment.browserBookmarkDao.delete(item)
            } catch (e: Exception) {
                // The exception is logged and not rethrown, so the UI block below still runs.
                ErrorLogger.log(e)
                j_2.b.firebaseAnalytics
                    .logEvent("deleteWebBookmarkException", null)
            }
            // Runs whether or not the DAO delete succeeded, so the row leaves the screen either
            // way.
            withContext(Dispatchers.Main) {
                fragment.bookmarkItems.remove(item)
                // Redraws every row; no updateItems call is made here, unlike the history delete.
                fragment.bookmarkAdapter?.notifyDataSetChanged()
                AppConfig.adInstance?.show(fragment.requireActivity())
            }
        }
    }

    override fun onShare(item: BookmarkItem) {
        val activity = fragment.requireActivity()
        AppUtils.shareText(activity, item.url, fragment.getString(R.string.share))
        j_2.b.firebaseAnalytics
            .logEvent("clickWebBookmarkItemMenuShare", null)
    }

    override fun onCopyLink(item: BookmarkItem) {
        val clipboard = fragment.requireActivity()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies only the URL, as plain text under the label "simpletext".
        val clip = ClipData.newPlainText("simpletext", item.url)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(
            fragment.activity?.applicationContext,
            fragment.getString(R.string.copied),
            Toast.LENGTH_SHORT,
        ).show()
        j_2.b.firebaseAnalytics
            .logEvent("clickWebBookmarkItemMenuCopy", null)
    }
}
