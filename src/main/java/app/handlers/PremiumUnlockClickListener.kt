package app.handlers

import ab.AppConfig
import android.content.DialogInterface
import bb.PremiumManager
import kotlin.jvm.internal.Ref

class PremiumUnlockClickListener(private val flagRef: Ref.BooleanRef) : DialogInterface.OnClickListener {

    /**
     * Activates premium only when flagRef is set and PremiumManager reports premium; no UI changes
     * here.
     */
    override fun onClick(di: DialogInterface?, i: Int) {
        if (!flagRef.element) return
        val premiumManager = PremiumManager
        if (!premiumManager.isPremium()) return
        AppConfig.onPremiumActivated()
    }
}
