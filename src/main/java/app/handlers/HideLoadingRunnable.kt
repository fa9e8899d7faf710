package app.handlers

import android.view.View
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import app.download.PremiumBoughtEvent
import org.greenrobot.eventbus.EventBus

/**
 * Posted to the UI thread; hides the loading overlay, then posts a PremiumBoughtEvent.
 */
class HideLoadingRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        activity.binding.loadingLayout.visibility = View.GONE
        EventBus.getDefault().post(PremiumBoughtEvent())
    }
}
