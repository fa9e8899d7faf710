/*
 * Handles the clear-history confirmation. The positive button posts HistoryClearedEvent and shows
 * a short toast; any other button only logs an analytics event.
 */
package app.handlers

import android.content.DialogInterface
import android.widget.Toast
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PreferencesActivity
import app.download.HistoryClearedEvent
import com.facebook.appevents.AppEventsCommon
import org.greenrobot.eventbus.EventBus

class ClearHistoryClickListener(private val fragment: PreferencesActivity.SettingsFragment) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        // Every button other than BUTTON_POSITIVE, including negative and neutral, counts as a
        // refusal.
        if (i != DialogInterface.BUTTON_POSITIVE) {
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPrefBrowserClearHistoryNO", null)
            return
        }

        // The actual clearing is left to handlers of HistoryClearedEvent; here it is only posted,
        // then toasted.
        EventBus.getDefault().post(HistoryClearedEvent())

        val toastMessage = fragment.getString(R.string.history_cleared)
        // activity is null once the fragment is detached, so this context can be null.
        val applicationContext = fragment.activity?.applicationContext
        Toast.makeText(applicationContext, toastMessage, Toast.LENGTH_SHORT).show()
    }
}
