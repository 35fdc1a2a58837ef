/*
 * Runs its delegate with the captured request context bound and calls after() in a finally block,
 * so the reset also happens on failure.
 */
package beldetia.jchem.monitor.util.concurrent;

class RequestContextAwareRunnable extends RequestContextAware implements Runnable {

    private final Runnable delegate;

    RequestContextAwareRunnable(Thread thread, Runnable delegate) {
        super(thread);
        this.delegate = delegate;
    }

    @Override
    public void run() {
        try {
            before();
            delegate.run();
        } finally {
            after();
        }
    }
}
