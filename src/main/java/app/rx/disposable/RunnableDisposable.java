/*
 * Wraps a Runnable in ReferenceDisposable so dispose runs it at most once; toString adds whether
 * it is disposed and the Runnable still held, null after dispose.
 */
package app.rx.disposable;

public final class RunnableDisposable extends ReferenceDisposable<Runnable> {

    private static final long serialVersionUID = -8219729196779211169L;

    public RunnableDisposable(Runnable value) {
        super(value);
    }

    @Override
    public final String toString() {
        return android.support.v4.media.a_2.s("RunnableDisposable(disposed=").append(isDisposed()).append(", ")
                .append(get()).append(")").toString();
    }
}
