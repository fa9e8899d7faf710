/*
 * Compares elements as JSONObjects by their long "bitrate" field; any element that is not a
 * JSONObject makes the cast throw.
 */
package app.downloader

import org.json.JSONObject
import java.util.Comparator

// orders by bitrate, highest first
class BitrateComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return (second as JSONObject).getLong("bitrate").compareTo((first as JSONObject).getLong("bitrate"))
    }
}
