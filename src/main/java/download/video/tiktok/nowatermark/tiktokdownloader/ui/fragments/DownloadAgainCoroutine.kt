/*
 * Downloads a listed item again. For Instagram links, run first puts a stored cookie into the
 * entity's JSON headers. BadgeManager.prepareDownload then decides the path. When it returns true,
 * or BadgeManager's entry for the same url has a failed status, the old file is deleted and the
 * progress fields reset. The item is then dropped from the fragment's list on the main thread, a
 * private item is pointed at the public download folder, and retryDownload starts with a status
 * callback. Otherwise analytics record an already-exists case and a toast appears.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.widget.Toast
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.data.DownloadEntity as FileEntity
import app.download.DownloadStatus
import app.download.SiteId as SourceType
import org.json.JSONObject
import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings
import download.video.tiktok.nowatermark.tiktokdownloader.utils.Analytics
import download.video.tiktok.nowatermark.tiktokdownloader.utils.BadgeManager
import app.logging.ErrorLogger
import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.DownloadManagerListener as DownloadStatusCallback
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileActionUtils
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ImageHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal class DownloadAgainCoroutine(
    private val fileEntity: FileEntity,
    private val fragment: DownloadedItemsFragment,
) {
    suspend fun run() {
        try {
            // Only the Instagram source is handled, so headers for any other source stay as they
            // are.
            when (FileActionUtils.resolveSource(fileEntity.url)) {
                SourceType.INSTAGRAM.siteInfo.name -> {
                    val cookie: String? = FileActionUtils.getCookie()
                    if (!cookie.isNullOrEmpty()) {
                        // The headers string is parsed as a JSON object and its Cookie key is set
                        // or replaced; if it does not parse, the exception below skips the cookie.
                        fileEntity.headers = JSONObject(fileEntity.headers).put("Cookie", cookie).toString()
                    }
                }
            }
        } catch (e: Exception) {
            // A cookie or header failure is only logged, and the download still goes ahead without
            // the cookie.
            ErrorLogger.logError(e)
        }
        // A true result always leads to the retry branch below; nothing in this method shows a
        // dialog from it.
        val showWarningDialog: Boolean =
            BadgeManager.prepareDownload(
                fragment.activity?.applicationContext,
                fileEntity,
                true,
            )
        val statusCallback: DownloadStatusCallback = DownloadStatusCallback()
        // Deletion, resets and list removal happen only when one of the branches below downloads
        // again; the duplicate branch keeps the file and the item.
        if (showWarningDialog || BadgeManager.findByUrl(fileEntity.url)?.status == DownloadStatus.FAILED.status) {
            FileActionUtils.deleteFromStorage(fragment.requireActivity(), fileEntity)

            //clear file entity info
            fileEntity.status = DownloadStatus.WAITING.status
            // Minus one total bytes and zeroed counters make the entity look like a fresh waiting
            // download, so stale progress does not carry over.
            fileEntity.totalBytes = -1L
            fileEntity.progress = 0
            fileEntity.downloadedBytes = 0L
            // The old MediaStore row was deleted with the file, so the download makes a new one.
            fileEntity.mediaId = -1L
            // List and adapter are UI state, so they change on Main; the item is expected to come
            // back through the download events.
            withContext(Dispatchers.Main) {
                fragment.items.remove(fileEntity)
                fragment.setEmptyMessageVisible()
                fragment.downloadedItemsItemAdapter?.setNativeAdItems(fragment.items, fragment.firstNativeAdIndex)
                fragment.downloadedItemsItemAdapter?.notifyDataSetChanged()
            }

            // files of the private folder are downloaded again into the download folder
            if (fileEntity.privateFlag == 1) {
                // With privateFlag 1, the new path joins download directory, separator and name;
                // for example directory "/d" and file "a.mp4" give "/d/a.mp4".
                fileEntity.privateFlag = 0
                fileEntity.storageType = 0
                fileEntity.filePath = (
                    AdSettings.getDownloadDirectory(
                        fragment.activity?.applicationContext,
                        fileEntity.fileTypeId,
                    ) +
                        File.separator +
                        fileEntity.fileName
                )
            }
        }
        if (showWarningDialog) {
            Analytics.logEvent("downloadStart")
            Analytics.logEvent("downloadAgainStart")
            BadgeManager.retryDownload(fragment.requireActivity().applicationContext, fileEntity, statusCallback)
        } else {
            // When prepareDownload said no, a failed entry for the same url still retries, which
            // matches the cleanup condition above.
            val fileEntityInList: FileEntity? =
                BadgeManager.findByUrl(fileEntity.url)
            if (fileEntityInList != null && fileEntityInList.status == DownloadStatus.FAILED.status) {
                Analytics.logEvent("downloadStart")
                Analytics.logEvent("downloadAgainStart")
                BadgeManager.retryDownload(
                    fragment.requireActivity().applicationContext,
                    fileEntity,
                    statusCallback,
                )
            } else {
                Analytics.logEvent("downloadStartAlreadyError")
                Analytics.logEvent("downloadAgainStartAlreadyError")
                withContext(Dispatchers.Main) {
                    // The visibility check avoids toasting for a hidden fragment; a visible
                    // fragment is attached, so requireActivity does not throw here.
                    if (fragment.isVisible()) {
                        ImageHelper.showToast(
                            fragment.requireActivity().getString(R.string.download_already_exists),
                            Toast.LENGTH_SHORT,
                            fragment.activity?.applicationContext,
                        )
                    }
                }
            }
        }
    }
}
