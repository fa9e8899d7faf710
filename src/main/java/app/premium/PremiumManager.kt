package app.premium

import android.app.Activity
import android.content.Intent
import app.logging.ErrorLogger
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.BuyPremiumActivity

/**
 * The premium state and its purchase. The store is reached through BillingService; the screen that
 * shows the result registers onPurchaseResult (the settings, the main screen, the browser menu).
 */
object PremiumManager {
    /** The latest screen's handler of a purchase answer (response code, purchases or null). */
    @JvmStatic
    var onPurchaseResult: ((BillingResult, List<Purchase>?) -> Unit)? = null

    /** True only while the store reports a purchase of premium. */
    @JvmStatic
    fun isPremium(): Boolean = BillingService.hasActivePurchase()

    /** Opens the buy-premium screen, where the user picks a plan. */
    @JvmStatic
    fun buy(activity: Activity) {
        activity.startActivity(Intent(activity, BuyPremiumActivity::class.java))
    }

    /** Starts the store's purchase of a plan; its answer goes to onPurchaseResult. */
    @JvmStatic
    @JvmOverloads
    fun launchPurchase(activity: Activity, productId: String = BuyPremiumActivity.PLAN_LIFETIME) {
        BillingService.launchBillingFlow(activity, productId) { result, purchases ->
            onPurchaseResult?.invoke(result, purchases)
        }
    }

    /** Restore: asks the store for the user's purchases; premium follows what it reports. */
    suspend fun verifyLatestPurchase() {
        try {
            if (!BillingService.hasActivePurchase()) ErrorLogger.log("no purchase to restore")
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }
}
