package app.data

import app.download.DownloadStatus
import app.download.MediaStoreInfo
import app.data.DownloadEntity

/**
 * The download callbacks. DownloadHelper reports to its handler (DownloadStatusHandler) through
 * the first four members; the handler tells the screen through onStart, onProgress and
 * onStatusChanged. Every member does nothing unless overridden.
 */
interface DownloadListener2 {
    fun onDownloadStatusChanged(fileEntity: DownloadEntity, status: DownloadStatus) {}

    fun updateDownloadedBytes(entity: DownloadEntity, downloadedBytes: Long) {}

    fun updateProgress(entity: DownloadEntity, progress: Int) {}

    fun updateMediaId(entity: DownloadEntity, info: MediaStoreInfo) {}

    fun onStart(fileEntity: DownloadEntity) {}

    fun onProgress(fileEntity: DownloadEntity) {}

    fun onStatusChanged(fileEntity: DownloadEntity, status: DownloadStatus) {}
}
