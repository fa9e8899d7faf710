package app.handlers

import u9.AdNetwork
import u9.ResultCallback

class AnalyticsInterstitialListener : ResultCallback() {

    /**
     * Logs "showedInterstitialOnStart" with no parameters whenever the ad is shown.
     */
    override fun onAdShown(adNetwork: AdNetwork?) {
        val firebaseAnalytics = com.facebook.appevents.j_2.b
        val firebaseAnalyticsInstance = firebaseAnalytics.firebaseAnalytics
        firebaseAnalyticsInstance.logEvent("showedInterstitialOnStart", null)
    }
}
