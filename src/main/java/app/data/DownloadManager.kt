package app.data

import android.content.Context
import app.download.DownloadStatus
import download.video.tiktok.nowatermark.tiktokdownloader.data.DownloadDao
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import app.data.DownloadEntity
import app.data.DownloadListener2
import java.util.Collections

object DownloadManager {


    /**
     * Each single call on these lists is synchronized; a check followed by an add, as in enqueue,
     * holds the list's lock around both.
     */
    @JvmStatic
    val downloadQueue = Collections.synchronizedList(mutableListOf<DownloadEntity>())
    val downloadedItems = Collections.synchronizedList(mutableListOf<DownloadEntity>())


    /**
     * Returns false and leaves the queue unchanged when an entry with the same id is queued. With
     * index true the entry goes to the head, otherwise to the tail.
     */
    fun enqueue(fileEntity: DownloadEntity, index: Boolean): Boolean {
        synchronized(downloadQueue) {

            val exists = downloadQueue.any { it.id == fileEntity.id }

            if (exists) {
                return false
            }

            if (index) {
                downloadQueue.add(0, fileEntity)
            } else {
                downloadQueue.add(fileEntity)
            }


            return true
        }
    }

    /**
     * Duplicates by id are dropped without any signal.
     */
    fun addDownloadedItem(item: DownloadEntity) {

        val exists = downloadedItems.any { it.id == item.id }
        if (!exists) {
            downloadedItems += item
        }
    }

    /**
     * Paused items count as active along with downloading ones.
     */
    fun countActive(): Int {
        return synchronized(downloadQueue) { downloadQueue.count { it.status == DownloadStatus.DOWNLOADING.status || it.status == DownloadStatus.PAUSED.status } }
    }

    /** The downloads not finished or cancelled yet (the download tab's list), as a copy. */
    fun downloadingItems(): List<DownloadEntity> = synchronized(downloadQueue) { downloadQueue.toList() }

    /**
     * A running transfer stops at its next block and reports CANCELLED to its listener: false.
     * Any other download is cancelled here at once (queue entry, row and file dropped): true.
     */
    fun cancelDownload(context: Context, fileEntity: DownloadEntity): Boolean {
        if (fileEntity.status == DownloadStatus.DOWNLOADING.status) {
            DownloadHelper.cancelledIds.add(fileEntity.id)
            return false
        }
        DownloadStatusHandler(context, null, AppDatabase.getInstance(context).downloadDao())
            .onDownloadStatusChanged(fileEntity, DownloadStatus.CANCELLED)
        return true
    }

    /** A running transfer stops at its next block and reports PAUSED to its listener. */
    fun pauseDownload(@Suppress("UNUSED_PARAMETER") context: Context, fileEntity: DownloadEntity) {
        if (fileEntity.status == DownloadStatus.DOWNLOADING.status) {
            DownloadHelper.pausedIds.add(fileEntity.id)
        }
    }

    fun findByFilePath(filePath: String): DownloadEntity? {
        return downloadQueue.find { it.filePath == filePath }
    }


    var counter = 0

    /**
     * Throws if the id is not queued. If the queued copy is already downloading, returns before
     * notifying the listener.
     */
    suspend fun resume(context: Context, fileEntity: DownloadEntity, listener: DownloadListener2?) {

        val getDownloadItem = downloadQueue.find {
            it.id == fileEntity.id
        }
            ?: throw Exception("resume >> fileEntity could not found")



        if (getDownloadItem.status == DownloadStatus.DOWNLOADING.status)
            return

        listener?.onStart(fileEntity)


        // 1) Durum kontrolü
        val isResume =
            fileEntity.downloadedBytes > 0 ||
                fileEntity.status in arrayOf(
                    DownloadStatus.PAUSED.status,
                    DownloadStatus.FAILED.status
                )


        // 2) State → DOWNLOADING, on the queued copy too, so that the check above holds for it
        fileEntity.status = DownloadStatus.DOWNLOADING.status
        getDownloadItem.status = fileEntity.status


        // 3) DB
        val downloadDao = AppDatabase.getInstance(context).downloadDao()

        // isResume was read before the status became DOWNLOADING, so PAUSED and FAILED still
        // count. The new status is saved before the download starts.
        downloadDao.update(fileEntity)

        //  Download
        DownloadHelper
            .download(
                context,
                fileEntity,
                isResume,
                DownloadStatusHandler(
                    context,
                    listener,
                    downloadDao
                ),
            )
    }
}
