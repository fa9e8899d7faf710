package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.widget.Toast
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.database.FileEntity
import download.video.tiktok.nowatermark.tiktokdownloader.models.DownloadStatus
import download.video.tiktok.nowatermark.tiktokdownloader.models.SourceType
import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings
import download.video.tiktok.nowatermark.tiktokdownloader.utils.Analytics
import download.video.tiktok.nowatermark.tiktokdownloader.utils.BadgeManager
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ErrorLogger
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileActionUtils
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ImageHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Re-runs a download for an existing item: clears the old file and progress, removes the item from
 * this list, then retries or reports a duplicate.
 */
internal class DownloadAgainCoroutine(
    private val fileEntity: FileEntity,
    private val fragment: DownloadedItemsFragment,
) {
    suspend fun run() {
        // Cookie lookup failures are only logged, so the retry still proceeds without the header.
        try {
            when (FileActionUtils.resolveSource(fileEntity.sourceType)) {
                SourceType.INSTAGRAM.getValue() -> {
                    val cookie: String? = FileActionUtils.getCookie()
                    if (!cookie.isNullOrEmpty()) {
                        fileEntity.setHeader("Cookie", cookie)
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        // This result picks the branch below: true retries at once, false checks for an existing
        // failed entry by URL.
        val showWarningDialog: Boolean =
            BadgeManager.prepareDownload(
                fragment.activity?.applicationContext,
                fileEntity,
                true,
            )
        val statusCallback: DownloadStatusCallback = DownloadStatusCallback()
        // Deletion and list removal happen before the retry decision, so they occur on every
        // branch, including the duplicate one.
        FileActionUtils.deleteFromStorage(fragment.requireActivity(), fileEntity)

        //clear file entity info
        fileEntity.setStatus(DownloadStatus.WAITING.getValue())
        // With these resets the retry starts from zero progress and zero downloaded bytes.
        fileEntity.setTotalBytes(-1L)
        fileEntity.setProgress(0)
        fileEntity.setDownloadedBytes(0L)
        withContext(Dispatchers.Main) {
            fragment.items.remove(fileEntity)
            fragment.setEmptyMessageVisible()
            fragment.downloadedItemsItemAdapter?.setNativeAdItems(fragment.items, fragment.firstNativeAdIndex)
            fragment.downloadedItemsItemAdapter?.notifyDataSetChanged()
        }

        // files of kind 1 are reset to kind 0 and pointed back at the download folder
        if (fileEntity.getFileKind() == 1) {
            fileEntity.setFileKind(0)
            fileEntity.setFilePath(
                AdSettings.getDownloadDirectory(
                    fragment.activity?.applicationContext,
                    fileEntity.getFolder(),
                ) +
                    File.separator +
                    fileEntity.getFileName(),
            )
        }
        if (showWarningDialog) {
            Analytics.logEvent("downloadStart")
            Analytics.logEvent("downloadAgainStart")
            BadgeManager.retryDownload(fragment.requireActivity().applicationContext, fileEntity, statusCallback)
        } else {
            // With no tracked entry, or one not in FAILED status, nothing is retried.
            val fileEntityInList: FileEntity? =
                BadgeManager.findByUrl(fileEntity.getUrl())
            if (fileEntityInList != null && fileEntityInList.status == DownloadStatus.FAILED.getValue()) {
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
                    // The toast is skipped when the fragment is not visible.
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
