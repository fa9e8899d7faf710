/*
 * Dialog button handler for the PIN screen. It ignores which button was pressed, and the outcome
 * depends on the activity's mode.
 */
package app.handlers

import android.content.DialogInterface
import android.content.Intent
import android.widget.Toast
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PrivateFolderDownloadedFilesActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PrivateFolderLoginActivity

class PinChangeClickListener(private val activity: PrivateFolderLoginActivity) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        // In "change_pin" mode it confirms the new PIN; in any other mode it opens the private
        // files. Both paths finish the login activity, so Back cannot return to it.
        if (activity.mode == "change_pin") {
            val string = activity.getString(R.string.change_pin_success_message)
            Toast.makeText(activity, string, Toast.LENGTH_LONG).show()
            activity.finish()
        } else {
            activity.startActivity(Intent(activity, PrivateFolderDownloadedFilesActivity::class.java))
            activity.finish()
        }
    }
}
