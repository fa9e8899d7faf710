// Stand-in for the in-house ad manager library (not served here). It never shows an ad: every
// show reports failure to its callback, so the app's own fallbacks run.
package app.ads

import android.app.Activity

class AdInstance {
    @JvmOverloads
    fun show(activity: Activity, callback: ResultCallback? = null) {
        callback?.onAdFailed("no ad", -1, null)
    }
}
