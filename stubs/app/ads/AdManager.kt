// Stand-in for the in-house ad manager library (not served here): the members the splash calls.
// It shows no ad; AppConfig.adManager stays null unless a build sets one.
package app.ads

import android.app.Activity

interface AdManager {
    fun attach(activity: Activity)
    fun preload(activity: Activity)
}
