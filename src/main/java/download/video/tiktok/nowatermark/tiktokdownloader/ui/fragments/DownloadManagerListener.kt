package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import m8.FileEntity
import o8.DownloadCallback
import p8.DownloadStatus
import p8.DownloadStatusEvent
import p8.DownloadProgressEvent
import p8.DownloadStartEvent
import org.greenrobot.eventbus.EventBus

/**
 * Turns download callbacks into EventBus events. The fragment's subscribers receive them on the
 * main thread, whatever thread the callback ran on.
 */
class DownloadManagerListener : DownloadCallback() {
    override fun onProgress(fileEntity: FileEntity, progress: Int) {
        EventBus.getDefault().post(DownloadProgressEvent(fileEntity, fileEntity.progress()))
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
