package mivelia.util;

import java.util.concurrent.Callable;

/**
 * A callback taking one argument of type A and giving back an R.  Subclasses write
 * {@link #thunk(Object)}; callers bind the argument with {@link #passTo(Object)} and run it with
 * {@code call()}, which passes on whatever the thunk throws.
 */
public abstract class Thunk<A,R> {

    protected abstract R thunk(A arg) throws Exception;

    /**
     * Binds the argument without running anything; each call of the returned Callable runs the
     * thunk once on it.
     */
    public Callable<R> passTo(final A arg) {
        // The argument is captured at binding. Nothing runs until call(), and each call runs the
        // thunk again.
        return () -> thunk(arg);
    }
}
