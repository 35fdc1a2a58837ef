/*
 * Presents an executor as a Guava listening executor by forwarding every call to one delegate
 * fixed at construction. Constructors given a pool size build a fixed-size thread pool that wraps
 * each task with RequestContextAware, so the task sees the Spring request attributes of the thread
 * that handed it in. An ExecutorService passed in directly is kept, or decorated into a listening
 * one, but its tasks are not wrapped.
 */
package beldetia.jchem.monitor.util.concurrent;

import com.google.common.util.concurrent.ForwardingListeningExecutorService;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentTaskExecutor extends ForwardingListeningExecutorService {

    private static final Logger LOG = LoggerFactory.getLogger(ConcurrentTaskExecutor.class);
    /**
     * A task run through submit keeps its exception in the returned Future, so this handler sees
     * failures of tasks given to execute.
     */
    private static final Thread.UncaughtExceptionHandler UNCAUGHT_EX_HANDLER = (t, e) -> LOG.error(e.getMessage(), e);

    private final ListeningExecutorService delegate;

    public ConcurrentTaskExecutor() {
        // Defaults to a pool of 10 threads.
        this(10);
    }

    public ConcurrentTaskExecutor(int poolSize) {
        this(poolSize, new ThreadFactoryBuilder()
            .setUncaughtExceptionHandler(UNCAUGHT_EX_HANDLER)
            .build());
    }

    public ConcurrentTaskExecutor(String threadNameFormat) {
        this(10, threadNameFormat);
    }

    public ConcurrentTaskExecutor(int poolSize, String threadNameFormat) {
        // Guava fills the format with a running thread count, so "worker-%d" names the threads
        // worker-0, worker-1 and so on.
        this(poolSize, new ThreadFactoryBuilder()
            .setUncaughtExceptionHandler(UNCAUGHT_EX_HANDLER)
            .setNameFormat(threadNameFormat).build());
    }

    private static ThreadPoolExecutor createNewExecutor(int poolSize, ThreadFactory threadFactory) {
        // Core and maximum size are both poolSize and the queue is unbounded, so the pool never
        // grows past poolSize; extra tasks wait in the queue instead of being rejected.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // Every submitted task is wrapped so it runs with the submitter's request context
        return new ThreadPoolExecutor(
            poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, queue, threadFactory) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
            }

            @Override
            public <T> Future<T> submit(Callable<T> task) {
                return super.submit(RequestContextAware.wrap(task));
            }

            @Override
            public Future<?> submit(Runnable task) {
                return super.submit(RequestContextAware.wrap(task));
            }

            @Override
            public <T> Future<T> submit(Runnable task, T result) {
                return super.submit(RequestContextAware.wrap(task), result);
            }

            @Override
            public void execute(Runnable command) {
                super.execute(RequestContextAware.wrap(command));
            }
        };
    }

    public ConcurrentTaskExecutor(int poolSize, ThreadFactory threadFactory) {
        this(createNewExecutor(poolSize, threadFactory));
    }

    public ConcurrentTaskExecutor(ExecutorService delegate) {
        // A delegate that already listens is kept; any other is wrapped by Guava's listening
        // decorator so delegate() can return a ListeningExecutorService.
        this((delegate instanceof ListeningExecutorService) ?
            (ListeningExecutorService) delegate : MoreExecutors.listeningDecorator(delegate));
    }

    private ConcurrentTaskExecutor(ListeningExecutorService delegate) {
        this.delegate = delegate;
    }

    public static ListeningExecutorService sameThread() {
        // Each task runs on the calling thread; this executor already listens, so it is used
        // directly and its tasks get no request-context wrapping.
        return new ConcurrentTaskExecutor(MoreExecutors.sameThreadExecutor());
    }

    @Override
    protected ListeningExecutorService delegate() {
        return delegate;
    }
}
