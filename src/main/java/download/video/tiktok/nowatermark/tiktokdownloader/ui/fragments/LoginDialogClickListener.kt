package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.content.DialogInterface
import android.content.Intent

import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.login_webviews.LoginTwitterActivity

import p8.SourceType
import p8.WebSource

import x8.Analytics

/**
 * Handles both buttons of the login dialog. A button other than positive only logs the cancel.
 */
class LoginDialogClickListener(
    private val fragment: DownloadFragment,
    private val itemWebSource: WebSource?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            fragment.resultLauncherForLogin?.let {
                // Only Twitter has a login screen here; positive does nothing for other sources. A
                // RESULT_OK from this launcher retries extraction.
                if (itemWebSource == SourceType.TWITTER.webSource()) {
                    it.launch(
                        Intent(fragment.activity as MainActivity, LoginTwitterActivity::class.java)
                    )
                    Analytics.logEvent("clickOkOpenTwitterLoginWebView")
                }
            }
        } else {
            Analytics.logEvent("clickCancelOpenLoginWebView")
        }
    }
}
