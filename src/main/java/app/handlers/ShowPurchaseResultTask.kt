package app.handlers

import androidx.appcompat.app.AlertDialog
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Run on the UI thread by PurchaseResultHandler: shows the purchase result dialog on the main
 * screen. Its OK button activates premium when the purchase succeeded (flagRef) and the store
 * reports it (PremiumCheckClickListener).
 */
class ShowPurchaseResultTask(
    private val activity: MainActivity,
    private val titleRef: Ref.ObjectRef<String>,
    private val messageRef: Ref.ObjectRef<String>,
    private val flagRef: Ref.BooleanRef
) : Runnable {

    override fun run() {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(titleRef.element)
            .setMessage(messageRef.element)
            .setPositiveButton(activity.getString(R.string.ok), PremiumCheckClickListener(flagRef, activity))
            .show()
    }
}
