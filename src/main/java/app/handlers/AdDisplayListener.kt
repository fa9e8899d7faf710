/*
 * Reacts to ad results: logs an analytics event when an ad is shown, closes a dialog when the ad
 * is dismissed, and on failure queues MainActivityTask(activity, 4) on the UI thread.
 */
package app.handlers

import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import kotlin.jvm.internal.Ref
import app.ads.AdNetwork
import app.ads.ResultCallback
import com.facebook.appevents.AppEventsCommon

class AdDisplayListener(
        private val dialogRef: Ref.ObjectRef<androidx.appcompat.app.AlertDialog>,
        private val activity: MainActivity
) : ResultCallback() {

    override fun onAdShown(adNetwork: AdNetwork?) {
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("adDisplayedFromNavigation", null)
    }

    override fun onAdDismissed(adNetwork: AdNetwork?) {
        // The dialog is read from the holder only at this point, so it must be assigned before the
        // ad closes.
        dialogRef.element.dismiss()
    }

    override fun onAdFailed(message: String?, errorCode: Int?, adNetwork: AdNetwork?) {
        activity.runOnUiThread(MainActivityTask(activity, 4))
    }
}
