/*
 * Uses the same gate as PremiumCheckClickListener, a true flag and PremiumManager reporting
 * premium, then calls AppConfig.onPremiumActivated with no UI work.
 */
package app.handlers

import app.config.AppConfig
import android.content.DialogInterface
import app.premium.PremiumManager
import kotlin.jvm.internal.Ref

class PremiumUnlockClickListener(private val flagRef: Ref.BooleanRef) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        if (!flagRef.element) return
        val premiumManager = PremiumManager
        if (!premiumManager.isPremium()) return
        AppConfig.onPremiumActivated()
    }
}
