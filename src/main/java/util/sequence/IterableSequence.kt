package util.sequence

/**
 * An [Iterable] view over the underlying [sequence].
 */
class IterableSequence(private val sequence: Sequence<Any?>) : Iterable<Any?> {
    /**
     * Each call asks the sequence for a new iterator, so iterating twice runs the sequence twice.
     */
    override fun iterator(): Iterator<Any?> {
        return sequence.iterator()
    }
}
