/*
 * Event value holding one Int flag, isPrivate, which defaults to 0. Equality compares only that
 * flag.
 */
package app.download

class EventRefreshDownloadedList(val isPrivate: Int = 0) {

    override fun toString(): String {
        return "EventRefreshDownloadedList(isPrivate=$isPrivate)"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is EventRefreshDownloadedList) return false


       if (isPrivate != o.isPrivate) return false

        return true
    }

    override fun hashCode(): Int {
        // Starting from 0 makes the hash equal isPrivate itself, e.g. 31 * 0 + 1 = 1.
        var result = 0
        result = 31 * result + isPrivate
        return result
    }
}
