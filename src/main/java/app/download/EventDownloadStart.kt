/*
 * Wraps a single DownloadEntity as an event. equals and hashCode delegate entirely to that entity,
 * so two events are equal exactly when their entities are.
 */
package app.download

import app.data.DownloadEntity

class EventDownloadStart(val fileEntity: DownloadEntity) {
    override fun toString(): String {
        return "EventDownloadStart(fileEntity=${fileEntity})"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is EventDownloadStart) return false

        if (fileEntity != o.fileEntity) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fileEntity.hashCode()
        return result
    }
}
