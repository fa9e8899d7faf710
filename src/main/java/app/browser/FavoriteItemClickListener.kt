/*
 * Handles taps on home-page favorites, each given as a JSON object with at least short_name and
 * url. Every tap logs an event named by the short name. A url equal to "__app_ad__" marks an app
 * promotion entry, whose package_name is launched if installed or otherwise opened in the store.
 * Any other url is loaded in the fragment's web view and the home view is hidden.
 */
package app.browser

import android.os.Bundle
import app.adapter.FavoritesAdapter
import com.facebook.appevents.AppEventsCommon
import com.facebook.internal.AppUtils
import org.json.JSONObject

class FavoriteItemClickListener(private val browserFragment: WebBrowserFragment) : FavoritesAdapter.OnItemClickListener {
    override fun onItemClick(item: JSONObject) {
        // Spaces are removed for the analytics value, e.g. "You Tube" is logged as "YouTube"; a
        // missing key makes getString throw JSONException.
        val shortName = item.getString("short_name").replace(" ", "")

        // Track the event
        val bundle = Bundle()
        bundle.putString("website", shortName)
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBrowserHomeFavorite", bundle)

        if (item.getString("url") == "__app_ad__") {
            // Track the event
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBrowserHomeFavoriteAppAd", null)

            // App ad
            val packageName: String = item.getString("package_name")
            // An installed package is launched directly; only a missing one sends the user to its
            // store page.
            if (!AppUtils.isAppInstalled(browserFragment.requireActivity().applicationContext, packageName)) {
                AppUtils.openAppInStore(browserFragment.requireActivity(), packageName)
            } else {
                AppUtils.launchApp(browserFragment.requireActivity().applicationContext, packageName)
            }
        } else {
            // Open URL
            browserFragment.binding.footerView.loadUrl(item.getString("url"))
            browserFragment.setHomeVisible(false)
        }
    }
}
