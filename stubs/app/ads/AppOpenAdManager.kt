// Stand-in for the in-house ad manager library (not served here): the app-open ad, never shown.
package app.ads

class AppOpenAdManager {
    var enabled = false
        private set

    fun setEnable(enable: Boolean) {
        enabled = enable
    }

    fun onStart() {}
}
