/*
 * Carries out the actions picked on a history row: open, delete, copy or share its URL. Each
 * action uses the owning fragment for its activity, coroutine scope, DAO, history list and
 * adapter. Only delete is asynchronous: the DAO call runs in the fragment's scope, then the list
 * and adapter are rebuilt on the main thread.
 */
package app.browser

import app.adapter.HistoryAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.facebook.appevents.AppEventsCommon as j_2
import com.facebook.internal.AppUtils
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.webbrowser.WebBrowserBookmarkAndHistoryActivity
import download.video.tiktok.nowatermark.tiktokdownloader.data.HistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.ErrorLogger

/** Click delegate for history rows / menu actions. */
internal class HistoryItemActions(
    private val fragment: WebBrowserHistoryFragment,
) : HistoryAdapter.HistoryActionListener {

    /**
     * requireActivity throws if the fragment is detached, and the cast fails unless the host is
     * WebBrowserBookmarkAndHistoryActivity.
     */
    override fun openInBrowser(item: HistoryItem) {
        (fragment.requireActivity() as WebBrowserBookmarkAndHistoryActivity).openUrl(item.url)
        // Shown after the URL is handed off, and skipped when adInstance is null.
        AppConfig.adInstance?.show(fragment.requireActivity())
    }

    override fun delete(item: HistoryItem) {
        // Logged before the delete starts, so it counts even if the delete fails.
        j_2.b.firebaseAnalytics.logEvent("clickWebHistoryItemMenuDelete", null)
        fragment.scope.launch {
            try {
                fragment.browserHistoryDao.delete(item)
            } catch (e: Exception) {
                // The exception is swallowed here, so the list update below still runs.
                ErrorLogger.log(e)
                j_2.b.firebaseAnalytics
                    .logEvent("deleteWebHistoryException", null)
            }
            // UI updates run on the main thread.
            withContext(Dispatchers.Main) {
                // Removes by equals; if the item is not in the list, nothing changes, but the
                // adapter is still refreshed.
                fragment.historyItems.remove(item)
                // The adapter receives the shortened list along with FIRST_NATIVE_AD_INDEX, before
                // the full redraw on the next line.
                fragment.historyAdapter?.updateItems(fragment.historyItems, AppConfig.FIRST_NATIVE_AD_INDEX)
                fragment.historyAdapter?.notifyDataSetChanged()
                AppConfig.adInstance?.show(fragment.requireActivity())
            }
        }
    }

    override fun copyLink(item: HistoryItem) {
        val clipboard = fragment.requireActivity()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the URL goes to the clipboard, as plain text.
        val clip = ClipData.newPlainText("simpletext", item.url)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(
            fragment.activity?.applicationContext,
            fragment.getString(R.string.copied),
            Toast.LENGTH_SHORT,
        ).show()
        j_2.b.firebaseAnalytics
            .logEvent("clickWebHistoryItemMenuCopy", null)
    }

    /**
     * Shares the URL through the share helper, using the share string as its title.
     */
    override fun share(item: HistoryItem) {
        val activity = fragment.requireActivity()
        AppUtils.shareText(activity, item.url, fragment.getString(R.string.share))
        j_2.b.firebaseAnalytics
            .logEvent("clickWebHistoryItemMenuShare", null)
    }
}
