package app.downloads.fragment

import app.download.DownloadStatus
import app.download.EventDownloadProgress
import app.download.EventDownloadStart
import app.download.EventDownloadStatusChanged
import app.data.DownloadEntity
import listener.DownloadListener2
import pe.c_2

/**
 * Sends every download callback on as an event object through c_2.b().f. It keeps no state of its
 * own.
 */
class DownloadStatusNotifier : DownloadListener2() {

    override fun onStatusChanged(
        fileEntity: DownloadEntity,
        downloadStatusEnum: DownloadStatus,
    ) {
        c_2.b().f(
            EventDownloadStatusChanged(fileEntity, downloadStatusEnum)
        )
    }

    /**
     * Progress is read from the entity at callback time.
     */
    override fun onProgress(fileEntity: DownloadEntity) {
        c_2.b().f(
            EventDownloadProgress(
                fileEntity, fileEntity.progress
            )
        )
    }

    override fun onStart(fileEntity: DownloadEntity) {
        c_2.b().f(EventDownloadStart(fileEntity))
    }
}
