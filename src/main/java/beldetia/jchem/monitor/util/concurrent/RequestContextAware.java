/*
 * Captures the Spring request attributes of the thread that builds a wrapper and rebinds them
 * around the wrapped task on whichever thread runs it. Subclasses call before() and then after()
 * around the task.
 */
package beldetia.jchem.monitor.util.concurrent;

import java.util.concurrent.Callable;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class RequestContextAware {

    private final RequestAttributes requestAttributes;
    private Thread thread;

    public static <V> Callable<V> wrap(Thread thread, Callable<V> callable) {
        return new RequestContextAwareCallable<V>(thread, callable);
    }

    public static <V> Callable<V> wrap(Callable<V> callable) {
        return new RequestContextAwareCallable<V>(Thread.currentThread(), callable);
    }

    public static Runnable wrap(Thread thread, Runnable runnable) {
        return new RequestContextAwareRunnable(thread, runnable);
    }

    public static Runnable wrap(Runnable runnable) {
        return new RequestContextAwareRunnable(Thread.currentThread(), runnable);
    }

    RequestContextAware(Thread thread) {
        // Read on the thread that builds the wrapper; it is null when no request is bound, and
        // before() then resets the running thread's context.
        this.requestAttributes = RequestContextHolder.getRequestAttributes();
        this.thread = thread;
    }

    protected void before() {
        RequestContextHolder.setRequestAttributes(requestAttributes);
    }

    /**
     * Skipping the reset on the originating thread keeps the submitter's own request bound when a
     * task runs in place.
     */
    protected void after() {
        // Only clear the context when running on a thread other than the originating one
        if (Thread.currentThread() != thread) {
            RequestContextHolder.resetRequestAttributes();
        }
        thread = null;
    }
}
