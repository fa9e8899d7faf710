/*
 * Handles both buttons of the login prompt that DownloadFragment shows when extraction needs
 * login. The positive button launches a login screen through the fragment's
 * resultLauncherForLogin, whose RESULT_OK result retries extraction; any other button only logs.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.content.DialogInterface
import android.content.Intent

import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.login_webviews.LoginTwitterActivity

import app.download.SiteId
import app.download.SiteInfo

import com.facebook.appevents.AppEventsCommon

class LoginDialogClickListener(
    private val fragment: DownloadFragment,
    private val itemWebSource: SiteInfo?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            fragment.resultLauncherForLogin?.let {
                // Only a SiteId.TWITTER source opens a login screen; for any other source the
                // positive button does nothing.
                if (itemWebSource == SiteId.TWITTER.siteInfo) {
                    it.launch(
                        Intent(fragment.activity as MainActivity, LoginTwitterActivity::class.java)
                    )
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickOkOpenTwitterLoginWebView", null)
                }
            }
        } else {
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickCancelOpenLoginWebView", null)
        }
    }
}
