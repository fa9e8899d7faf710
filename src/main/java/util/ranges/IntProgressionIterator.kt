package util.ranges

import collections.IntValueIterator
import java.util.NoSuchElementException

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
class IntProgressionIterator(first: Int, last: Int, val step: Int) : IntValueIterator() {
    val finalElement = last
    /**
     * Empty when step points away from last, e.g. first 5, last 1, step 1.
     */
    var hasRemaining = if (step > 0) first <= last else first >= last
    var next = if (hasRemaining) first else finalElement

    override fun hasNext(): Boolean = hasRemaining

    override fun nextInt(): Int {
        val value = next
        // Iteration ends on equality with last, e.g. 1, 7, step 2 yields 1, 3, 5, 7.
        if (value == finalElement) {
            // A call after the last value, or on an empty progression, throws here.
            if (!hasRemaining) throw NoSuchElementException()
            hasRemaining = false
        }
        else {
            next += step
        }
        return value
    }
}
