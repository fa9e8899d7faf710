/*
 * Handles a tap on a family-app list item: it logs the tap to analytics with the app's short name,
 * then launches that app by its package name.
 */
package app.handlers

import android.os.Bundle
import app.download.utils.ViewUtils
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.FamilyAppsActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters.FamilyAppsListItemAdapter
import org.json.JSONObject

class FamilyAppClickListener(private val activity: FamilyAppsActivity) : FamilyAppsListItemAdapter.OnItemClickListener {

    override fun onItemClick(item: JSONObject, position: Int) {
        val bundle = Bundle()
        // Spaces are stripped for the event parameter, e.g. "My App" becomes "MyApp"; getString
        // throws JSONException if the key is missing.
        bundle.putString("app_name", item.getString("short_name").replace(" ", ""))
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickFamilyAppInFamily", bundle)
        // This is null when the package is not installed or has no launcher activity.
        val launchIntent = activity.packageManager.getLaunchIntentForPackage(item.getString("package_name"))
        // Opens the app when it is installed, otherwise its store page
        if (launchIntent == null) {
            ViewUtils.openAppInStore(activity, item.getString("package_name"))
        } else {
            activity.startActivity(launchIntent)
        }
    }
}
