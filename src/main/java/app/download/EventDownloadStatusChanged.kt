/*
 * Pairs a DownloadEntity with a DownloadStatus as one event value. Equality needs both the entity
 * and the status to match. The hash mixes the entity's hash with the enum constant's hash, which
 * is identity-based and may differ between runs.
 */
package app.download

import app.data.DownloadEntity

class EventDownloadStatusChanged(
    val fileEntity: DownloadEntity,
    val downloadStatusEnum: DownloadStatus
) {
    override fun toString(): String {
        return "EventDownloadStatusChanged(fileEntity=${fileEntity}, downloadStatusEnum=$downloadStatusEnum)"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is EventDownloadStatusChanged) return false

        if (fileEntity != o.fileEntity) return false
        if (downloadStatusEnum != o.downloadStatusEnum) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fileEntity.hashCode()
        result = 31 * result + downloadStatusEnum.hashCode()
        return result
    }
}
