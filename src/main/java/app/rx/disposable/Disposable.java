/*
 * Declares the one method by which CompositeDisposable releases each element.
 */
package app.rx.disposable;

public interface Disposable {
    void dispose();
}
