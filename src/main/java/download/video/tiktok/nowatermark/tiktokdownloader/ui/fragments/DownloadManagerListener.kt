/*
 * Bridges DownloadManager callbacks to EventBus: each callback posts exactly one event carrying
 * the entity, and DownloadFragment's main-thread subscribers use it to update the in-progress
 * list. It holds no state, so one instance can serve every download.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import app.data.DownloadEntity as FileEntity
import app.data.DownloadListener2
import app.download.DownloadStatus
import app.download.EventDownloadStatusChanged as DownloadStatusEvent
import app.download.EventDownloadProgress as DownloadProgressEvent
import app.download.EventDownloadStart as DownloadStartEvent
import org.greenrobot.eventbus.EventBus

class DownloadManagerListener : DownloadListener2 {
    override fun onProgress(fileEntity: FileEntity) {
        EventBus.getDefault().post(DownloadProgressEvent(fileEntity, fileEntity.progress))
    }

    override fun onStatusChanged(
        fileEntity: FileEntity, downloadStatusEnum: DownloadStatus
    ) {
        EventBus.getDefault().post(DownloadStatusEvent(fileEntity, downloadStatusEnum))
    }

    override fun onStart(fileEntity: FileEntity) {
        EventBus.getDefault().post(DownloadStartEvent(fileEntity))
    }
}
