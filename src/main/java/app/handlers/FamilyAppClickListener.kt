package app.handlers

import android.os.Bundle
import com.facebook.internal.f
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.FamilyAppsActivity
import app.adapter.FamilyAppsAdapter
import org.json.JSONObject

class FamilyAppClickListener(private val activity: FamilyAppsActivity) : FamilyAppsAdapter.OnFamilyAppClickListener {

    /**
     * Logs the click with the item's short name as "app_name", then acts on its package name.
     */
    override fun onFamilyAppClick(item: JSONObject) {
        val bundle = Bundle()
        // JSONObject.getString throws when a key is missing, so every item must carry "short_name"
        // and "package_name".
        bundle.putString("app_name", item.getString("short_name".replace(" ", "")))
        com.facebook.appevents.j_2.b.firebaseAnalytics.logEvent("clickFamilyAppInFamily", bundle)
        val appUtils = f.O
        // Opens the app when it is installed, otherwise its store page
        if (!appUtils.h(activity.applicationContext, item.getString("package_name"))) {
            appUtils.m(activity, item.getString("package_name"))
        } else {
            appUtils.l(activity.applicationContext, item.getString("package_name"))
        }
    }
}
