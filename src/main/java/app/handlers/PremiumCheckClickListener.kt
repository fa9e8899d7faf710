/*
 * Dialog button handler that acts only when the passed flag is true and PremiumManager reports
 * premium. It then activates premium in AppConfig and, via HideLoadingRunnable on the UI thread,
 * hides MainActivity's loading overlay and posts PremiumBoughtEvent.
 */
package app.handlers

import app.config.AppConfig
import android.content.DialogInterface
import app.premium.PremiumManager
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import kotlin.jvm.internal.Ref

class PremiumCheckClickListener(private val flagRef: Ref.BooleanRef, private val activity: MainActivity) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        if (!flagRef.element) return
        val premiumManager = PremiumManager
        if (!premiumManager.isPremium()) return

        AppConfig.onPremiumActivated()
        activity.runOnUiThread(HideLoadingRunnable(activity))
    }
}
