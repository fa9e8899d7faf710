/*
 * Any button of the dialog, whichever it is, calls the login activity's showExitDialog.
 */
package app.handlers

import android.content.DialogInterface
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PrivateFolderLoginActivity

class LoginExitClickListener(private val activity: PrivateFolderLoginActivity) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        activity.showExitDialog()
    }
}
