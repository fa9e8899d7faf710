/*
 * Carries a DownloadEntity together with an Int progress value as one event. Equality and hash
 * depend on both, so two reports for the same entity at different progress are distinct.
 */
package app.download

import app.data.DownloadEntity

class EventDownloadProgress(val fileEntity: DownloadEntity, val progress: Int) {
    override fun toString(): String {
        return "EventDownloadProgress(fileEntity=${fileEntity}, progress=$progress)"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is EventDownloadProgress) return false

        if (fileEntity != o.fileEntity) return false
        if (progress != o.progress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fileEntity.hashCode()
        result = 31 * result + progress
        return result
    }
}
