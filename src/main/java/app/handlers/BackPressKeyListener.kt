/*
 * Dialog key listener that finishes MainActivity on a Back press when the activity's
 * exitOnBackPress flag is true, first dismissing its exit bottom sheet.
 */
package app.handlers

import android.content.DialogInterface
import android.view.KeyEvent
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity

class BackPressKeyListener(private val activity: MainActivity) : DialogInterface.OnKeyListener {

    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-down event counts, so the key-up of the same press does nothing.
        val actionDown = event?.action == KeyEvent.ACTION_DOWN
        if (actionDown && keyCode == KeyEvent.KEYCODE_BACK) {
            // Written as true == so a null flag counts as false.
            if (true == activity.exitOnBackPress) {
                activity.backpressExitBottomSheetDialog.dismiss()
                activity.finish()
            }
        }
        // Returning false leaves the event unconsumed, so the dialog's default Back handling still
        // runs.
        return false
    }
}
