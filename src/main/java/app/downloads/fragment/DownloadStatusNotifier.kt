/*
 * Converts the DownloadListener2 callbacks that DownloadManager.resume receives into posts on the
 * default EventBus, so any subscriber to the three event types can follow a download's start,
 * status and progress.
 */
package app.downloads.fragment

import app.download.DownloadStatus
import app.download.EventDownloadProgress
import app.download.EventDownloadStart
import app.download.EventDownloadStatusChanged
import app.data.DownloadEntity
import app.data.DownloadListener2
import org.greenrobot.eventbus.EventBus

/**
 * Sends every download callback on as an event object through EventBus. It keeps no state of its
 * own.
 */
class DownloadStatusNotifier : DownloadListener2 {

    override fun onStatusChanged(
        fileEntity: DownloadEntity,
        downloadStatusEnum: DownloadStatus,
    ) {
        // Subscribers' thread modes decide where these events are handled.
        EventBus.getDefault().post(
            EventDownloadStatusChanged(fileEntity, downloadStatusEnum)
        )
    }

    override fun onProgress(fileEntity: DownloadEntity) {
        // The progress value is read from the entity at callback time and sent with it.
        EventBus.getDefault().post(
            EventDownloadProgress(
                fileEntity, fileEntity.progress
            )
        )
    }

    override fun onStart(fileEntity: DownloadEntity) {
        EventBus.getDefault().post(EventDownloadStart(fileEntity))
    }
}
