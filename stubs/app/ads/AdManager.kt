// Stand-in for the in-house ad manager library (not served here): the members the app calls.
// It shows no ad; AppConfig.adManager stays null unless a build sets one.
package app.ads

import android.app.Activity
import android.view.ViewGroup

interface AdManager {
    fun attach(activity: Activity)
    fun preload(activity: Activity)
    fun showInterstitialAd(activity: Activity, placement: String)
    fun showMrecAd(activity: Activity, container: ViewGroup, listener: AdShowListener)
}
