/*
 * Handles the buttons of a feedback dialog. The positive button builds an email from the typed
 * text followed by device details, opens a mail app addressed to the support email if one exists,
 * and logs a send event. Any other button only logs a cancel event. In both cases the keyboard is
 * then hidden from the input view.
 */
package app.download.utils

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.appcompat.widget.AppCompatEditText
import app.config.AppConfig
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import java.util.Locale
import app.logging.ErrorLogger

class FeedbackClickListener(private val inputView: AppCompatEditText, private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The three blank lines keep the user's message apart from the device details appended
            // after it.
            var msg = inputView.text.toString()
            msg += "\n\n\n"
            var debugText = ""
            // If gathering details throws, the error is logged and whatever was appended so far is
            // still sent.
            try {
                debugText += "===============================\n"
                try {
                    debugText += Build.MODEL
                } catch (ignored: Exception) {
                }
                debugText += "/" + Locale.getDefault().language + " / " + Locale.getDefault().displayLanguage
                debugText += "/" + Build.VERSION.SDK_INT + " / " + Build.VERSION.RELEASE
                debugText += "/1.103 / 13"
                debugText += "/" + activity.packageName
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }

            msg += debugText
            val subject = "FEEDBACK - ${activity.getString(R.string.app_name)}"
            val aEmailList = arrayOf(AppConfig.supportEmail)
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            emailIntent.putExtra(Intent.EXTRA_TEXT, msg)

            // With no mail app installed nothing opens and no message is shown, but the send event
            // below is still logged.
            if (emailIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(emailIntent)
            }

            // firebaseAnalytics is lateinit, so this throws if the wrapper was never given an
            // instance.
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickSendFeedbackForm", null)

        } else {
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickCancelFeedbackForm", null)
        }
        ViewUtils.hideKeyboard(activity, inputView)
    }
}
