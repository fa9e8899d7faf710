// Stand-in for the in-house ad manager library (not served here). It never shows an ad: every
// show reports failure to its callback, so the app's own fallbacks run.
package app.ads

import android.app.Activity
import android.view.ViewGroup

class AdInstance {
    @JvmOverloads
    fun show(activity: Activity, callback: ResultCallback? = null) {
        callback?.onAdFailed("no ad", -1, null)
    }

    /** Loads nothing: no ad network is reached. */
    @JvmOverloads
    fun loadAd(activity: Activity, callback: ResultCallback? = null) {
        callback?.onAdFailed("no ad", -1, null)
    }

    /** A banner or MREC into the container: nothing is added, the container stays as it is. */
    fun showAdIn(activity: Activity, container: ViewGroup) {}

    /** The loaded ad of a network: none. */
    fun getResult(network: AdNetwork): Any? = null

    /** The loaded ad of a network (the other spelling): none. */
    fun getAdResult(network: AdNetwork): Any? = getResult(network)

    /** The static-call forms some callers use (the last number is ignored). */
    companion object {
        @JvmStatic
        fun show(ad: AdInstance, activity: Activity, callback: ResultCallback?, @Suppress("UNUSED_PARAMETER") mask: Int) = ad.show(activity, callback)

        @JvmStatic
        fun loadAd(ad: AdInstance, activity: Activity, callback: ResultCallback?, @Suppress("UNUSED_PARAMETER") mask: Int) = ad.loadAd(activity, callback)

        @JvmStatic
        fun showAdIn(ad: AdInstance, activity: Activity, container: ViewGroup) = ad.showAdIn(activity, container)
    }
}
