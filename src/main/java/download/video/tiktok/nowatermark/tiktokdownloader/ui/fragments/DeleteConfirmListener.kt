/*
 * Deletes one downloaded item after the user confirms in a dialog, working on the fragment's IO
 * coroutine scope. The stored file is removed first. Only when that succeeds are the database row
 * and the in-memory list entry removed, and the empty message and the adapter with its native ad
 * slots refreshed on the main thread. A failed deletion is logged to analytics, and an exception
 * is also logged and shown as a short toast.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.content.DialogInterface
import android.widget.Toast
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.data.DownloadEntity as FileEntity
import download.video.tiktok.nowatermark.tiktokdownloader.utils.Analytics
import app.logging.ErrorLogger
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileActionUtils
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ImageHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteConfirmListener(
    private val fragment: DownloadedItemsFragment,
    private val fileEntity: FileEntity,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any other button, such as negative or neutral, just closes the dialog and deletes
        // nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.ioScope.launch {
                try {
                    val deletedOk: Boolean =
                        FileActionUtils.deleteFromStorage(
                            fragment.requireActivity(),
                            fileEntity,
                        )
                    // When storage deletion reports false, the row and the list entry stay, so the
                    // item remains listed while its file may still be on disk.
                    if (deletedOk) {
                        fragment.fileDao.delete(fileEntity)
                        // The DAO call stays on the IO coroutine, while the list and adapter
                        // changes switch to Main because they touch UI state.
                        withContext(Dispatchers.Main) {
                            fragment.items.remove(fileEntity)
                            fragment.setEmptyMessageVisible()
                            // Ad positions are rebuilt from the shortened list before the full
                            // redraw, so the refresh places ads against the new item positions.
                            fragment.downloadedItemsItemAdapter?.setNativeAdItems(
                                fragment.items,
                                fragment.firstNativeAdIndex,
                            )
                            fragment.downloadedItemsItemAdapter?.notifyDataSetChanged()
                        }
                    } else {
                        Analytics.logEvent("deleteFileFail")
                    }
                    // This runs after either branch, so it counts every attempt that did not
                    // throw, whether the file was removed or not.
                    Analytics.logEvent("deleteFile")
                } catch (e: Exception) {
                    Analytics.logEvent("deleteFileException")
                    ErrorLogger.logError(e)
                    // Toasts must be shown on the main thread; the context argument is null if the
                    // fragment has already lost its activity.
                    withContext(Dispatchers.Main) {
                        ImageHelper.showToast(
                            fragment.getString(R.string.error_while_deleting_one_file),
                            Toast.LENGTH_SHORT,
                            fragment.activity?.applicationContext,
                        )
                    }
                }
            }
        }
    }
}
