/*
 * Runs its delegate with the captured request context bound and calls after() in a finally block;
 * the delegate's result or exception passes through unchanged.
 */
package beldetia.jchem.monitor.util.concurrent;

import java.util.concurrent.Callable;

class RequestContextAwareCallable<V> extends RequestContextAware implements Callable<V> {

    private final Callable<V> delegate;

    RequestContextAwareCallable(Thread thread, Callable<V> delegate) {
        super(thread);
        this.delegate = delegate;
    }

    @Override
    public V call() throws Exception {
        try {
            before();
            return delegate.call();
        } finally {
            after();
        }
    }
}
