/*
 * Turns the bound service's binder into a service interface by calling the stub's asInterface
 * method through BillingReflector, then stores the result in InAppBillingHolder. If CrashGuard has
 * disabled BillingReflector or the call throws, null is stored instead.
 */
package app.billing

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import crash.CrashGuard
import sdk.FacebookSdk

class BillingServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        val context = FacebookSdk.getApplicationContext()
        var billingService: Any? = null
        if (!CrashGuard.isDisabled(BillingReflector::class.java)) {
            try {
                billingService = BillingReflector.invokeStaticMethod(
                    context,
                    "com.android.vending.billing.IInAppBillingService\$Stub",
                    "asInterface",
                    null,
                    service
                )
            } catch (e: Throwable) {
                CrashGuard.handleThrowable(e, BillingReflector::class.java)
            }
        }
        InAppBillingHolder.inAppBillingService = billingService
    }

    /**
     * A disconnect leaves the stored service unchanged.
     */
    override fun onServiceDisconnected(name: ComponentName) {}
}
