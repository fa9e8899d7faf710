/*
 * Handles the clear-cookies confirmation. On the positive button it wipes all WebView cookies,
 * writes the change to storage, posts a CookiesClearedEvent and shows a short toast; any other
 * button only logs an analytics event.
 */
package app.handlers

import android.webkit.CookieManager
import android.content.DialogInterface
import android.widget.Toast
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PreferencesActivity
import app.download.CookiesClearedEvent
import com.facebook.appevents.AppEventsCommon
import org.greenrobot.eventbus.EventBus

class ClearCookiesClickListener(private val fragment: PreferencesActivity.SettingsFragment) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        // Negative, neutral or any other non-positive value is treated as a refusal.
        if (i != DialogInterface.BUTTON_POSITIVE) {
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPrefBrowserClearCookiesNO", null)
            return
        }

        fragment.requireActivity().applicationContext
        // The callback is null, so the result of the removal is not observed.
        CookieManager.getInstance().removeAllCookies(null)
        // flush writes the emptied cookie store to persistent storage.
        CookieManager.getInstance().flush()
        EventBus.getDefault().post(CookiesClearedEvent())

        val toastMessage = fragment.getString(R.string.cookies_cleared)
        val applicationContext = fragment.activity?.applicationContext
        Toast.makeText(applicationContext, toastMessage, Toast.LENGTH_SHORT).show()
    }
}
