/*
 * Keeps a set of Disposable objects that can be released together. c adds one, b removes one
 * without disposing it, a removes and then disposes it, and dispose releases everything once. Each
 * method reads the volatile disposed flag first and checks it again inside synchronized (this), so
 * after dispose nothing is kept: c disposes its argument at once instead.
 */
package app.rx.disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.billing.AppEventsUtils;

import wc.e_2;
import wc.g_2;

public final class CompositeDisposable implements Disposable, jc.a_2 {

    /**
     * Null until the first c call adds an element; dispose sets it back to null.
     */
    public g_2<Disposable> resources;

    public volatile boolean disposed;

    @Override
    public final boolean a(Disposable disposable) {
        if (b(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    @Override
    public final boolean b(Disposable disposable) {
        Objects.requireNonNull(disposable, "Disposable item is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            g_2<Disposable> set = resources;
            if (set != null) {
                Object[] keys = set.d;
                int mask = set.a;
                // Probing starts at the masked hash and steps by one; pos + 1 & mask parses as
                // (pos + 1) & mask, so with a mask of 15 index 15 wraps to 0.
                int pos = g_2.b(disposable.hashCode()) & mask;
                Object current = keys[pos];
                if (current != null) {
                    if (current.equals(disposable)) {
                        set.c(pos, keys, mask);
                        return true;
                    }
                    // Linear probing until an empty slot ends the chain.
                    while (true) {
                        pos = pos + 1 & mask;
                        current = keys[pos];
                        if (current == null) {
                            break;
                        }
                        if (current.equals(disposable)) {
                            set.c(pos, keys, mask);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    public final boolean c(Disposable disposable) {
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    g_2<Disposable> set = resources;
                    if (set == null) {
                        set = new g_2<>();
                        resources = set;
                    }
                    set.a(disposable);
                    return true;
                }
            }
        }
        // Reached when the composite is already disposed; the argument is disposed at once, and
        // false tells the caller it was not kept.
        disposable.dispose();
        return false;
    }


    @Override
    public final void dispose() {
        if (disposed) {
            return;
        }
        g_2<Disposable> set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = resources;
            resources = null;
        }

        // Elements are disposed after the lock is released, and every one is tried before any
        // error is thrown.
        if (set != null) {
            List<Throwable> errors = null;
            // Slots of set.d that hold no Disposable, including null ones, are skipped.
            for (Object o : set.d) {
                if (o instanceof Disposable) {
                    try {
                        ((Disposable) o).dispose();
                    } catch (Throwable ex) {
                        AppEventsUtils.rethrowIfFatal(ex);
                        if (errors == null) {
                            errors = new ArrayList<>();
                        }
                        errors.add(ex);
                    }
                }
            }
            if (errors != null) {
                // A single error is passed to e_2.d and thrown; two or more go as one list to
                // gc.a_2.
                if (errors.size() == 1) {
                    throw e_2.d(errors.get(0));
                }
                throw new gc.a_2(errors);
            }
        }
    }
}
