package app.adapter

import app.data.DownloadEntity

/** The download queue list of the other generation: the actions its rows offer. */
class DownloadAdapter {
    interface DownloadActionListener {
        fun onItemClick(fileEntity: DownloadEntity)
        fun onCopyText(fileEntity: DownloadEntity)
        fun onOpenInTwitter(fileEntity: DownloadEntity)
        fun onDownloadAgain(fileEntity: DownloadEntity)
        fun onCopyLink(fileEntity: DownloadEntity)
        fun onPause(fileEntity: DownloadEntity)
        fun onResume(fileEntity: DownloadEntity)
        fun onCancel(fileEntity: DownloadEntity)
    }
}
