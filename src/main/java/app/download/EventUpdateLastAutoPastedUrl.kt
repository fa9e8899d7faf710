/*
 * Event value carrying one URL string. Equality and hash use only that text, so repeated events
 * with the same URL compare equal.
 */
package app.download

class EventUpdateLastAutoPastedUrl(val url: String) {
    override fun toString(): String {
        return "EventUpdateLastAutoPastedUrl(url=$url)"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is EventUpdateLastAutoPastedUrl) return false

        if (url != o.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        return result
    }

}
