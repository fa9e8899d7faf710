// Stand-in for the in-house ad manager library (not served here): the listener of an ad shown in
// a container (MREC). The stand-in only ever reports failure.
package app.ads

open class AdShowListener {
    open fun onAdShowFailed(network: AdNetwork?, message: String?, error: AdError?) {}
}
