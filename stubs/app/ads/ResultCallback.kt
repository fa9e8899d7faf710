// Stand-in for the in-house ad manager library (not served here): the callback of an ad's show.
package app.ads

open class ResultCallback {
    open fun onAdShown(adNetwork: AdNetwork?) {}
    open fun onAdDismissed(adNetwork: AdNetwork?) {}
    open fun onAdFailed(message: String?, code: Int?, adNetwork: AdNetwork?) {}
}
