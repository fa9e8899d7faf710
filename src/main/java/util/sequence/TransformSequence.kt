package util.sequence

/**
 * A lazy map: transform runs once per next(), only as items are pulled, and hasNext never calls
 * it.
 */
internal class TransformSequence<T, R>(
    /**
     * The source sequence this mapping sequence is based upon.
     */
    private val source: Sequence<T>,
    private val transform: (T) -> R,
) : Sequence<R> {

    /**
     * Every iterator gets its own delegate, so separate iterations do not share position.
     */
    override fun iterator(): Iterator<R> = TransformIterator()

    /**
     * An iterator which provides the mapped values.
     */
    private inner class TransformIterator : Iterator<R> {

        /**
         * The underlying iterator on the source sequence providing the values.
         */
        private val delegate: Iterator<T> = source.iterator()

        /**
         * Retrieves and transforms the next item from the underlying sequence.
         */
        override fun next(): R = transform(delegate.next())

        /**
         * Returns true if the underlying sequence contains more items.
         */
        override fun hasNext(): Boolean = delegate.hasNext()
    }
}
