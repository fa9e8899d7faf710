/*
 * Runs a four-second countdown on the watch-ad dialog's button. Every second it shows the
 * remaining whole seconds beside the "get it now" text. At the end it restores the plain label and
 * clicks the button itself.
 */
package app.handlers

import android.os.CountDownTimer
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.DialogViewDownloadQuotaWatchAdBinding

class WatchAdCountDownTimer(
    private val buttonHolder: DialogViewDownloadQuotaWatchAdBinding,
    private val activity: MainActivity
) : CountDownTimer(4000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so for example 2999 ms shows "(2)".
        buttonHolder.buttonWatchAd.text = activity.getString(R.string.watch_ad_get_it_now) +
            " (${millisUntilFinished / 1000})"
    }

    override fun onFinish() {
        buttonHolder.buttonWatchAd.text = activity.getString(R.string.watch_ad)
        buttonHolder.buttonWatchAd.performClick()
    }
}
