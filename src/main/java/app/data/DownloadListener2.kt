package app.data

import app.download.DownloadStatus
import app.data.DownloadEntity

/**
 * Receives each status change together with the download entity it concerns.
 */
interface DownloadListener2 {
    fun onDownloadStatusChanged(fileEntity: DownloadEntity, status: DownloadStatus)
}
