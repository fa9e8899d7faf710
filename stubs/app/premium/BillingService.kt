// Stand-in for the Google Play Billing service (the billing library is served, the Play Store is
// not here). It never sells: a purchase attempt answers BILLING_UNAVAILABLE with no purchases and
// a query finds none. Only a test may make it paid, through setPaidForTest.
package app.premium

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

object BillingService {
    private var paidForTest = false

    /** TEST ONLY: lets a test stand for a user who bought premium. The app never calls it. */
    @JvmStatic
    fun setPaidForTest(paid: Boolean) {
        paidForTest = paid
    }

    /** The purchases the store reports for this user: none unless a test set them. */
    fun hasActivePurchase(): Boolean = paidForTest

    /** A purchase flow: the store is unavailable, so it answers at once with no purchases. */
    fun launchBillingFlow(activity: Activity, productId: String, listener: (BillingResult, List<Purchase>?) -> Unit) {
        val result = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
            .setDebugMessage("no billing service")
            .build()
        activity.runOnUiThread { listener(result, null) }
    }
}
