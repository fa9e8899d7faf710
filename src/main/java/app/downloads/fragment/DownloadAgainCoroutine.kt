/*
 * Re-downloads an item already in the fragment's list. For Instagram URLs it first puts the stored
 * cookie into the entity's JSON headers, then tries to enqueue the entity with DownloadManager. If
 * enqueueing succeeds, or the manager's record for the same file path is FAILED, the old file is
 * deleted and the entity reset. The item is then dropped from the list on the main thread, and the
 * download resumes with a DownloadStatusNotifier so progress goes out as EventBus events.
 * Otherwise only analytics events and a toast are produced.
 */
package app.downloads.fragment

import android.widget.Toast
import com.facebook.appevents.AppEventsCommon
import app.config.AppConfig
import app.data.DownloadManager
import app.download.DownloadStatus
import app.download.SiteId
import app.download.utils.DownloadUtils
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.data.DownloadEntity
import app.logging.ErrorLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

internal suspend fun DownloadedItemsFragment.downloadAgain(fileEntity: DownloadEntity) {
    try {
        val urlPath: String = fileEntity.url
        // The detected type's name is compared with the Instagram site id; a null detection result
        // becomes an empty string instead of throwing.
        val sourceType: String = DownloadUtils.detectSourceType(urlPath)?.name ?: ""
        if (sourceType == SiteId.INSTAGRAM.value) {
            val instagramCookie: String = DownloadUtils.getInstagramCookie()
            // With no stored cookie the headers are left as they are.
            if (instagramCookie.isNotEmpty()) {
                try {
                    // Headers that are not valid JSON throw here; the error is logged and the
                    // download still goes ahead with the old headers. put replaces any existing
                    // Cookie key.
                    val fileHeaders = JSONObject(fileEntity.headers)
                    fileHeaders.put("Cookie", instagramCookie)
                    fileEntity.headers = fileHeaders.toString()
                } catch (ig: Exception) {
                    ErrorLogger.logException(ig)
                }
            }
        }
    } catch (fg: Exception) {
        ErrorLogger.logException(fg)
    }

    getActivity()?.getApplicationContext()

    // The result picks the branch below, and the entity is reset only after this call.
    val isEnqueue: Boolean =
        DownloadManager.enqueue(
            fileEntity,
            true
        )
    val listener: DownloadStatusNotifier =
        DownloadStatusNotifier()

    // The file is deleted and the entity reset only when one of the branches below downloads
    // again; the "already downloading" branch keeps the file and the item.
    if (isEnqueue || DownloadManager.findByFilePath(fileEntity.filePath)?.status == DownloadStatus.FAILED.status) {
        // The old file is removed before the fields are reset, so it is located through the
        // entity's current path.
        DownloadUtils.deleteFile(
            requireActivity(), fileEntity
        )

        fileEntity.status =
            DownloadStatus.WAITING.status
        // -1L drops the link to the old media row, the same value moveToPrivateFolder sets after a
        // move.
        fileEntity.mediaId = -1L

        // Both counters return to zero so the new run reports progress from the start.
        fileEntity.retryCount = 0
        fileEntity.downloadedBytes = 0

        // run on UI thread
        withContext(Dispatchers.Main) {
            // This runs on the main thread because it changes the adapter's data; ads are
            // re-inserted into the shorter list before the full refresh.
            items.remove(fileEntity)
            updateEmptyView()
            adapter?.insertNativeAds(items, sortOrder)
            adapter?.notifyDataSetChanged()
        }

        // a file from the private folder is downloaded again into the regular folder
        if (fileEntity.pendingMove == 1) {
            fileEntity.pendingMove = 0
            // The new path is the regular folder for the entity's folder type plus its file name,
            // e.g. folder "/x/Video" and "a.mp4" give "/x/Video/a.mp4".
            fileEntity.updateFilePath(
                AppConfig.getFolderPath(
                    getActivity()?.getApplicationContext(), fileEntity.folderType
                ) + File.separator + fileEntity.fileName()
            )
        }
    }

    if (isEnqueue) {
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadStart", null)
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadAgainStart", null)
        DownloadManager.resume(
            requireActivity().getApplicationContext(),
            fileEntity,
            listener
        )
    } else {
        // Enqueueing was refused, so the manager's existing record for this path decides whether
        // to retry.
        val testEntity: DownloadEntity? = DownloadManager.findByFilePath(
            fileEntity.filePath
        )
        // A FAILED record is resumed just like a fresh enqueue.
        if (testEntity != null && testEntity.status == DownloadStatus.FAILED.status) {
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadStart", null)
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadAgainStart", null)
            DownloadManager.resume(
                requireActivity().getApplicationContext(),
                fileEntity,
                listener
            )
        } else {
            // Any other state counts as already downloading.
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadStartAlreadyError", null)
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadAgainStartAlreadyError", null)
            // run on UI thread
            withContext(Dispatchers.Main) {
                // The toast is skipped when the fragment is no longer visible.
                if (isVisible) {
                    val text: String =
                        requireActivity().getString(
                            R.string.already_downloading_error
                        )
                    val duration: Int = Toast.LENGTH_SHORT
                    Toast.makeText(
                        getActivity()?.getApplicationContext(), text, duration
                    )
                        .show()
                }
            }
        }
    }
}
