package app.browser

import app.config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reloads the history items from the database, then refreshes the adapter on the main thread. */
suspend fun WebBrowserHistoryFragment.loadHistoryFromDb(notifyAdapter: Boolean) {
    // Cleared first, so a null result from getAll leaves the list empty, not stale.
    historyItems.clear()
    val list = browserHistoryDao.getAll()
    if (list != null) historyItems.addAll(list)
    withContext(Dispatchers.Main) {
        historyAdapter?.updateItems(historyItems, AppConfig.FIRST_NATIVE_AD_INDEX)
        if (notifyAdapter) historyAdapter?.notifyDataSetChanged()
    }
}
