package app.util.collections;

/**
 * Holds up to ten int values by key, with bit masks tracking which keys have been set.
 */
public final class SparseValues {
    /**
     * Each bit n of the masks stands for key n; put sets the key's bit in presentBits and clears
     * it in clearedBits and changedBits.
     */
    public int presentBits;
    public int clearedBits;
    public int changedBits;
    public final Object values = new int[10];

    /**
     * Stores a value for the key and marks the key as present; keys outside the table are ignored.
     */
    public final SparseValues put(int key, int value) {
        int[] values = (int[]) this.values;
        // Only keys 0 to 9 fit the table; larger keys return with masks and values unchanged.
        if (key >= values.length) {
            return this;
        }
        final int bit = 1 << key;
        presentBits |= bit;
        clearedBits &= ~bit;
        changedBits &= ~bit;
        values[key] = value;
        return this;
    }

    public final int get(int i) {
        return ((int[]) values)[i];
    }

    public final boolean contains(int i) {
        final int bit = 1 << i;
        return (presentBits & bit) != 0;
    }
}
