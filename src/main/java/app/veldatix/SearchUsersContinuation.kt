/*
 * Runs a user search through instaRepository and replaces storyItems with the returned users, or
 * shows the login dialog if the response asks for it. On the main thread it then inserts
 * placeholder JSON objects marked for_native_ad at the positions chosen for native ads. The
 * finally block hides the progress view whether the search succeeds or fails. All list and view
 * changes go through Dispatchers.Main.
 */
package app.veldatix

import android.view.View
import app.adapter.InstaUserAdapter
import app.adapter.NativeAdInfo
import app.config.AppConfig
import app.download.UrlItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.ads.AdNetwork
import app.logging.ErrorLogger
import androidx.recyclerview.widget.RecyclerView

suspend fun VeldaTixFragment.searchInstaUsers(q: String) {
    try {
        // A null repository yields null data, which skips straight to the ad pass over the current
        // storyItems.
        val data = instaRepository?.searchUsers(
            UrlItem("", getInstaCookie() ?: "", 4),
            q
        )
        if (data != null) {
            if (data.needLogin)
                withContext(Dispatchers.Main) { showLoginDialog() }
            else {
                val result = data.extraDataJsonObj.getJSONObject("result")
                val users = result.optJSONArray("users")
                // When the result has no users array, storyItems keeps its previous contents.
                if (users != null) withContext(Dispatchers.Main) {
                    storyItems.clear()
                    for (i in 0 until users.length()) {
                        storyItems.add(users.getJSONObject(i))
                    }
                    (binding.overlay as RecyclerView).adapter?.notifyDataSetChanged()
                }
            }
        }

        // Runs after a login prompt or an empty result too, recomputing ads over whatever
        // storyItems holds.
        withContext(Dispatchers.Main) {
            // The fragment may have been hidden while the search was suspended, so views are
            // touched only when visible.
            if (isVisible) {
                val adapter = (binding.overlay as RecyclerView).adapter as InstaUserAdapter

                var nativeAdPosition = AppConfig.FIRST_NATIVE_AD_INDEX
                val SHOW_ADS = AppConfig.adsEnabled && AppConfig.nativeAdsEnabled

                if (SHOW_ADS) {
                    // First, remove any existing fake entries with "for_native_ad" (reverse order)
                    val indicesToRemove = mutableListOf<Int>()
                    // Placeholders left by a previous run are removed first, so ads are not
                    // inserted twice.
                    for ((id, item) in storyItems.withIndex()) {
                        if (item.optString("for_native_ad", "") == "__nativead__") {
                            indicesToRemove.add(id)
                        }
                    }
                    // Removes from the highest index down so the earlier indices stay valid; for
                    // example, placeholders at 3 and 7 are removed 7 first, then 3.
                    for (i in indicesToRemove.indices.reversed()) {
                        storyItems.removeAt(indicesToRemove[i])
                    }

                    // Clear and recalculate native ad positions
                    adapter.nativeAds.clear()
                    if (AppConfig.adsEnabled && AppConfig.canShowNativeAd(adapter.activity)) {
                        if (AppConfig.adInstance?.getResult(AdNetwork.ADMOB) != null) {
                            // Each position is shifted by the ads already added, because every
                            // placeholder pushes later rows down. With interval 5, first index 2
                            // and 12 users, the positions are 2, 5+1=6 and 10+2=12.
                            for (pos in 0 until storyItems.size) {
                                if (pos > 0 && pos % AppConfig.nativeAdInterval == 0) {
                                    adapter.nativeAds.add(NativeAdInfo(pos + adapter.nativeAds.size))
                                } else if (nativeAdPosition == pos) {
                                    adapter.nativeAds.add(NativeAdInfo(pos + adapter.nativeAds.size))
                                }
                            }
                        }

                        // Insert fake native ad entries into data
                        for (nativeAdInfo in adapter.nativeAds) {
                            // add(index) accepts index equal to size as an append, but a larger
                            // index would throw, so such positions are skipped.
                            if (storyItems.size >= nativeAdInfo.position) {
                                val fakeAd = JSONObject()
                                fakeAd.put("for_native_ad", "__nativead__")
                                storyItems.add(nativeAdInfo.position, fakeAd)
                            }
                        }
                    }
                }
                (binding.overlay as RecyclerView).adapter?.notifyDataSetChanged()
            }
        }
    } catch (e: Exception) {
        ErrorLogger.log(e)
    } finally {
        // Runs on success and on caught exceptions alike, so the spinner is cleared either way
        // while the fragment is visible.
        withContext(Dispatchers.Main) {
            if (isVisible) {
                binding.progressView.visibility = View.GONE
            }
        }
    }
}
