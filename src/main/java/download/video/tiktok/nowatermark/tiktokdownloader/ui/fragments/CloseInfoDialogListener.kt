/*
 * On a button click, fetches the info dialog from AdSettings and, when one is returned, shows it
 * on the fragment's activity under a fixed tag.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.content.DialogInterface
import i8.AdSettings

class CloseInfoDialogListener(private val fragment: DownloadedItemsFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val infoDialog = AdSettings.getInfoDialog()

        infoDialog?.let {
            it.show(fragment.requireActivity(), "downloadedItemCloseInfoDialog")
        }
    }
}
