/*
 * Reacts to the delete confirmation dialog. On the positive button it deletes the stored file,
 * then the database row, then removes the entry from the fragment's list and refreshes the
 * adapter. The work runs in the fragment's scope, and list and view changes are switched to the
 * main dispatcher.
 */
package app.downloads.fragment

import android.content.DialogInterface
import android.widget.Toast
import app.data.DownloadEntity
import app.download.utils.DownloadUtils
import com.facebook.appevents.AppEventsCommon
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.ErrorLogger

/**
 * Handles confirmation to delete a downloaded file from the list.
 */
class DeleteConfirmListener(
    private val fragment: DownloadedItemsFragment,
    private val fileEntity: DownloadEntity
) : DialogInterface.OnClickListener {

    /**
     * An ad is shown for every button press, including non-positive ones, before the pressed
     * button is checked.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        AppConfig.adInstance?.show(fragment.requireActivity())
        if (which == DialogInterface.BUTTON_POSITIVE) {
            fragment.scope.launch {
                with(fragment) {
                    try {
                        // The database row and list entry are removed only when the file deletion
                        // reports true, so a failed deletion leaves the item in the list.
                        val isDeleted = DownloadUtils.deleteFile(requireActivity(), fileEntity)
                        if (isDeleted) {
                            fileDao.delete(fileEntity)
                            withContext(Dispatchers.Main) {
                                items.remove(fileEntity)
                                updateEmptyView()
                                // Native ads are re-inserted after the removal because item
                                // positions shift; a full data-set refresh follows so the adapter
                                // redraws every row.
                                adapter?.insertNativeAds(items, sortOrder)
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("deleteFileFail", null)
                        }

                        // Logged after either branch, so a failed deletion records both the
                        // failure event and this one.
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("deleteFile", null)
                    } catch (e: Exception) {
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("deleteFileException", null)
                        ErrorLogger.instance.d(e)
                        // The toast must be built on the main dispatcher, since the exception may
                        // surface on whatever thread the scope was using.
                        withContext(Dispatchers.Main)
                        {
                            Toast.makeText(
                                activity?.applicationContext,
                                getString(R.string.unknown_error),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }
}
