package app.ads;

/**
 * Callback that receives a single value.
 */
public interface Callback<T> {
    /**
     * Receives the delivered value; nothing is returned to the caller.
     */
    void accept(T result);
}
