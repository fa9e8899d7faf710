package app.rx.disposable;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ReferenceDisposable<T> extends AtomicReference<T> implements Disposable {

    private static final long serialVersionUID = 6537757548749041217L;

    public ReferenceDisposable(T value) {
        super(value);
    }

    // The held value is always a Runnable; it runs once on the first dispose.
    @Override
    public final void dispose() {
        // The cheap read skips the swap once disposed. getAndSet lets only one racing caller run
        // the value.
        if (get() != null) {
            T value = getAndSet(null);
            if (value != null) {
                ((Runnable) value).run();
            }
        }
    }

    /**
     * True once the value is cleared, or from the start if built with null.
     */
    public final boolean isDisposed() {
        return get() == null;
    }
}
