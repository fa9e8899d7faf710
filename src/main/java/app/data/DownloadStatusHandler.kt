/*
 * Applies download-progress and status callbacks to the matching entity in
 * DownloadManager.downloadQueue, saves the changes to the database and passes them on to the
 * screen listener. Each method locks the shared queue and looks up the queued entity with the same
 * id; the incoming entity only carries new values, and only the queued entity is changed. Entities
 * leave the queue only on a status change: downloaded ones move to the downloaded list, and
 * cancelled ones lose their database row and media file. Before Android Q, every status change
 * also starts a media scan that later fills in media details.
 */
package app.data

import android.content.ContentUris
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import app.config.AppConfig
import app.download.DownloadStatus
import app.download.MediaCategory
import app.download.MediaStoreInfo
import app.download.utils.MediaUtils
import app.data.DownloadEntity
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.data.DownloadDao
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import java.io.File
import app.logging.ErrorLogger

/**
 * Byte counts and media ids are saved through AppDatabase.getInstance, but status changes go
 * through fileDao. A null listener only means the screen is not told anything. Methods that use
 * context!! need a non-null context.
 */
class DownloadStatusHandler(
    private val context: Context?,
    private val listener: DownloadListener2?,
    private val fileDao: DownloadDao
) : DownloadListener2 {

    /**
     * Writes to the database only when the count differs from the stored one, so a repeated report
     * costs no write. It needs a non-null context and does not notify the listener.
     */
    override fun updateDownloadedBytes(
        fileEntityFromDownloadHelper: DownloadEntity,
        downloadedBytes: Long
    ) {
        // All four methods lock this same queue object, so their find-then-modify steps never
        // interleave with one another.
        synchronized(DownloadManager.downloadQueue) {
            // first throws NoSuchElementException when no queued entity has this id, for example
            // after a DOWNLOADED or CANCELLED status has removed it.
            val fileEntityInQueue = DownloadManager.downloadQueue.first {
                it.id == fileEntityFromDownloadHelper.id
            }
            if (fileEntityInQueue.downloadedBytes != downloadedBytes) {
                fileEntityInQueue.downloadedBytes = downloadedBytes
                AppDatabase.getInstance(context!!).downloadDao().update(fileEntityInQueue)
            }
        }
    }

    /**
     * Обновляет прогресс загрузки
     */
    override fun updateProgress(
        fileEntityFromDownloadHelper: DownloadEntity,
        progress: Int
    ) {
        synchronized(DownloadManager.downloadQueue) {
            val fileEntityInQueue = DownloadManager.downloadQueue.first {
                it.id == fileEntityFromDownloadHelper.id
            }
            // Progress is held only in memory here. It reaches the database when a later status
            // change calls fileDao.update.
            fileEntityInQueue.progress = progress
            listener?.onProgress(fileEntityInQueue)
        }
    }

    /**
     * Обновляет Id медиафайла
     */
    override fun updateMediaId(
        fileEntityFromDownloadHelper: DownloadEntity,
        info: MediaStoreInfo
    ) {
        synchronized(DownloadManager.downloadQueue) {
            val fileEntityInQueue = DownloadManager.downloadQueue.first {
                it.id == fileEntityFromDownloadHelper.id
            }
            // The id is saved only when context is non-null; otherwise it stays in memory. On Q
            // and later, onDownloadStatusChanged depends on this id to find the media entry.
            fileEntityInQueue.mediaId = info.id
            context?.let {
                AppDatabase.getInstance(it).downloadDao().update(fileEntityInQueue)
            }
        }
    }

    /**
     * Обрабатывает изменение статуса загрузки
     */
    override fun onDownloadStatusChanged(
        fileEntityFromDownloadHelper: DownloadEntity,
        downloadStatusEnum: DownloadStatus
    ) {
        synchronized(DownloadManager.downloadQueue) {
            val fileEntityInQueue = DownloadManager.downloadQueue.first {
                it.id == fileEntityFromDownloadHelper.id
            }
            // Statuses are compared by their status code, not by enum identity.
            fileEntityInQueue.status = downloadStatusEnum.status

            // Only the CANCELLED branch sets this flag, which switches the tail of the method from
            // saving to deleting.
            var deleteRequest = false
            when {
                // The totals come from the helper's entity, so downloaded equals total. For
                // example, a total of 5000000 gives downloaded 5000000 and progress 100.
                downloadStatusEnum.status == DownloadStatus.DOWNLOADED.status -> {
                    fileEntityInQueue.progress = 100
                    fileEntityInQueue.totalBytes = fileEntityFromDownloadHelper.totalBytes
                    fileEntityInQueue.downloadedBytes = fileEntityFromDownloadHelper.totalBytes

                    // Before Q, the media entry is found by file path and its id is copied. From Q
                    // on, the lookup uses the mediaId stored earlier through updateMediaId.
                    val info = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        MediaUtils.queryMediaFileInfoByPath(context!!, fileEntityInQueue.filePath, fileEntityFromDownloadHelper.fileTypeId)
                            ?.also { fileEntityInQueue.mediaId = it.id }
                    } else {
                        MediaUtils.getMediaUriWithId(fileEntityInQueue.fileTypeId, fileEntityInQueue.mediaId)
                            ?.let { MediaUtils.queryMediaInfo(context!!, it) }
                    }

                    // Duration is kept when the query reports 0 or less, and resolution is kept
                    // when the query returns an empty string. Video and audio get both values,
                    // images only resolution, and other types nothing.
                    info?.let {
                        when {
                            listOf(MediaCategory.VIDEO.fileType.typeId, MediaCategory.AUDIO.fileType.typeId)
                                .contains(fileEntityInQueue.fileTypeId)
                            -> {
                                fileEntityInQueue.duration = if (it.duration > 0) it.duration else fileEntityInQueue.duration
                                fileEntityInQueue.resolution =
                                    if (it.resolution.isNotEmpty()) it.resolution
                                    else fileEntityInQueue.resolution
                            }

                            listOf(MediaCategory.IMAGE.fileType.typeId).contains(fileEntityInQueue.fileTypeId) -> {
                                fileEntityInQueue.resolution =
                                    if (it.resolution.isNotEmpty()) it.resolution
                                    else fileEntityInQueue.resolution
                            }
                        }

                    }
                    // The entity moves to the downloaded list and leaves the queue, so any later
                    // callback for this id throws at first.
                    DownloadManager.addDownloadedItem(fileEntityInQueue)
                    DownloadManager.counter++
                    DownloadManager.downloadQueue.remove(fileEntityInQueue)
                    AppConfig.downloadSuccessCount++
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadFinishSuccess", null)
                }

                // A cancelled entity leaves the queue at once. Its database row and file are
                // removed after the when.
                downloadStatusEnum.status == DownloadStatus.CANCELLED.status -> {
                    DownloadManager.downloadQueue.remove(fileEntityInQueue)
                    deleteRequest = true
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadFinishCancel", null)
                }

                // A failed entity stays in the queue with its status set, and the URL goes along
                // with the event.
                downloadStatusEnum.status == DownloadStatus.FAILED.status -> {
                    val bundle = Bundle()
                    bundle.putString("downloadUrl", fileEntityInQueue.url)
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadFinishFail", bundle)
                }

                else -> {
                    // The event name comes from the enum name: a constant named PAUSED would log
                    // "downloadFinish_paused".
                    fileEntityInQueue.totalBytes = fileEntityFromDownloadHelper.totalBytes
                    val event = "downloadFinish_${downloadStatusEnum.name.lowercase()}"
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(event, null)
                }
            }

            // The row is deleted first. Before Q the file is then removed by path; from Q on, the
            // media entry is removed through the content resolver by collection URI and mediaId.
            if (deleteRequest) {
                fileDao.delete(fileEntityInQueue)
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        fileEntityInQueue.filePath.let {
                            try {
                                File(it).delete()
                            } catch (e: Exception) {
                                ErrorLogger.log(e)
                            }
                        }
                    } else {

                        // When the type has no collection URI, or context is null, no media entry
                        // is deleted.
                        val collection = MediaUtils.getMediaStoreUri(fileEntityInQueue.fileTypeId)
                        val uri = collection?.let { ContentUris.withAppendedId(it, fileEntityInQueue.mediaId) }

                        uri?.let {
                            context?.getContentResolver()?.delete(
                                it,
                                MediaStore.Images.Media._ID + " = ?",
                                arrayOf(fileEntityInQueue.mediaId.toString())
                            )
                        }
                    }
                } catch (e: Exception) {
                }
            } else {
                // This save also stores the in-memory progress set by updateProgress.
                fileDao.update(fileEntityInQueue)
            }

            // Только для API < 29 (Q)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // The scan runs for every status, cancelled ones included. Its callback runs
                // later, after this method has returned and released the queue lock.
                fileEntityInQueue.filePath.let {
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(it),
                        null,
                        MediaUtils.ScanCompletedListener { uri ->
                            try {
                                // The scanned URI gives the media id and applies the same duration
                                // and resolution rules as the DOWNLOADED branch, and fileDao then
                                // saves the result.
                                val info = MediaUtils.queryMediaInfo(context!!, uri)
                                if (info != null) {
                                    fileEntityInQueue.mediaId = info.id
                                }
                                info?.let {
                                    when {
                                        listOf(
                                            MediaCategory.VIDEO.fileType.typeId,
                                            MediaCategory.AUDIO.fileType.typeId
                                        ).contains(fileEntityInQueue.fileTypeId)
                                        -> {
                                            fileEntityInQueue.duration =
                                                if (it.duration > 0) it.duration else fileEntityInQueue.duration
                                            fileEntityInQueue.resolution =
                                                if (it.resolution.isNotEmpty()) it.resolution else fileEntityInQueue.resolution
                                        }

                                        listOf(MediaCategory.IMAGE.fileType.typeId)
                                            .contains(fileEntityInQueue.fileTypeId)
                                        -> {
                                            fileEntityInQueue.resolution =
                                                if (it.resolution.isNotEmpty()) it.resolution else fileEntityInQueue.resolution
                                        }
                                    }
                                }
                                fileDao.update(fileEntityInQueue)
                            } catch (e: Exception) {
                                ErrorLogger.log(e)
                            }
                        }
                    )
                }
            }

            // The listener is told only after the database write, and gets the queued entity even
            // when it has just left the queue.
            listener?.onStatusChanged(fileEntityInQueue, downloadStatusEnum)
        }
    }
}
