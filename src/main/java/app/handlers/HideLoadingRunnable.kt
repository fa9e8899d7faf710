package app.handlers

import android.view.View
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import app.download.PremiumPurchasedEvent

/**
 * Posted to the UI thread; hides the loading overlay, then posts a PremiumPurchasedEvent.
 */
class HideLoadingRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        activity.binding.loadingLayout.visibility = View.GONE
        pe.c_2.b().f(PremiumPurchasedEvent())
    }
}
