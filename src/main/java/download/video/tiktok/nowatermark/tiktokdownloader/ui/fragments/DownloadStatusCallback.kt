/*
 * Turns downloader callbacks into events on the default EventBus. Status changes, progress and
 * failures each become their own event type carrying the entity, so any subscriber can update
 * without holding a reference to the download.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import download.video.tiktok.nowatermark.tiktokdownloader.database.FileEntity
import download.video.tiktok.nowatermark.tiktokdownloader.models.DownloadFailedEvent
import download.video.tiktok.nowatermark.tiktokdownloader.models.DownloadProgressEvent
import download.video.tiktok.nowatermark.tiktokdownloader.models.DownloadStatus
import download.video.tiktok.nowatermark.tiktokdownloader.models.DownloadStatusEvent
import download.video.tiktok.nowatermark.tiktokdownloader.utils.BaseDownloadCallback
import org.greenrobot.eventbus.EventBus

internal class DownloadStatusCallback : BaseDownloadCallback() {
    override fun onStatusChanged(
        fileEntity: FileEntity,
        downloadStatusEnum: DownloadStatus,
    ) {
        EventBus.getDefault().post(DownloadStatusEvent(fileEntity, downloadStatusEnum))
    }

    override fun onProgressChanged(
        fileEntity: FileEntity,
        progress: Int,
    ) {
        // The progress argument is not used; the event carries the value returned by the entity's
        // own getProgress.
        EventBus.getDefault().post(DownloadProgressEvent(fileEntity, fileEntity.getProgress()))
    }

    override fun onFailed(fileEntity: FileEntity) {
        EventBus.getDefault().post(DownloadFailedEvent(fileEntity))
    }
}
