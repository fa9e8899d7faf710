/*
 * Lazily skips a fixed number of leading values from another sequence. Each iterator does its own
 * skipping on its first hasNext or next call.
 */
package util.sequence

/**
 * A sequence that skips the first [count] values of the underlying [sequence].
 */
class TakeSequence<T>(
    private val sequence: Sequence<T>,
    private val count: Int,
) : Sequence<T>, SkippableSequence<T> {

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun suspendableDrop(count: Int): Sequence<T> {
        val newCount = this.count + count
        // Repeated drops merge into one count: 3 then 4 gives a single wrapper that skips 7. If
        // the sum overflows to a negative Int, this sequence is wrapped instead.
        return if (newCount < 0) TakeSequence(this, count) else TakeSequence(sequence, newCount)
    }

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        var left = count
        val iterator = sequence.iterator()

        private fun skipRemaining() {
            // left reaches zero, so later calls skip nothing. A source shorter than count simply
            // yields no values.
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left--
            }
        }

        override fun next(): T {
            skipRemaining()
            return iterator.next()
        }

        override operator fun hasNext(): Boolean {
            skipRemaining()
            return iterator.hasNext()
        }
    }
}
