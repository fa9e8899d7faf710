/*
 * Event value carrying one URL string. Equality and hash come from that string alone, so two
 * events with the same text are equal.
 */
package app.download

class EventSetUrlAndExtract(val url: String) {
    override fun toString(): String {
        return "EventSetUrlAndExtract(url=$url)"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is EventSetUrlAndExtract) return false

        if (url != o.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        return result
    }
}
