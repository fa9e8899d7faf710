/*
 * Value object for one media entry: a Long id, size in a Long, a display name, an Int duration and
 * a resolution string. equals compares all five fields in turn, and hashCode combines the same
 * five with the 31 multiplier, so equal objects share a hash.
 */
package app.download

class MediaStoreInfo(
    val id: Long,
    val size: Long,
    val displayName: String,
    val duration: Int,
    val resolution: String
) {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is MediaStoreInfo) return false

        if (id != o.id) return false
        if (size != o.size) return false
        if (displayName != o.displayName) return false
        if (duration != o.duration) return false
        if (resolution != o.resolution) return false

        return true
    }

    override fun hashCode(): Int {
        // Long.hashCode folds the high and low 32 bits together, and the same applies to size
        // below.
        var result = id.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + duration
        result = 31 * result + resolution.hashCode()
        return result
    }

    override fun toString(): String {
        return "MediaStoreInfo(id=$id, size=$size, displayName=$displayName, duration=$duration, resolution=$resolution)"
    }
}
