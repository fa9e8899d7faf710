/*
 * Logs the analytics event "showedInterstitialOnStart" each time an ad reports it was shown; other
 * callbacks keep ResultCallback's behavior.
 */
package app.handlers

import app.ads.AdNetwork
import app.ads.ResultCallback
import com.facebook.appevents.AppEventsCommon

class AnalyticsInterstitialListener : ResultCallback() {

    override fun onAdShown(adNetwork: AdNetwork?) {
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("showedInterstitialOnStart", null)
    }
}
