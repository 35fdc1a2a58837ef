/*
 * Runs tasks on a fixed thread pool whose work queue orders waiting tasks by an integer priority.
 * Each priority overload stores its priority in a thread-local and calls the plain method, which
 * passes through the Guava listening decorator to the overridden methods of the inner
 * ThreadPoolExecutor. Those methods read the priority, wrap the task in a comparable
 * PriorityCallable or PriorityRunnable, and clear the thread-local. Plain calls get priority 0.
 */
package beldetia.jchem.monitor.util.concurrent;

import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.ForwardingListeningExecutorService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor with support for task priorities, similarly to setPriority of Thread.
 */
public class PriorityTaskExecutor extends ForwardingListeningExecutorService implements PriorityExecutorService {
	private static final Logger log = LoggerFactory.getLogger(PriorityTaskExecutor.class);

    private ListeningExecutorService delegate;

    /**
     * Uses ten threads and the JDK default thread factory.
     */
    public PriorityTaskExecutor() {
        this(10, Executors.defaultThreadFactory());
    }

    public PriorityTaskExecutor(int poolSize) {
        this(poolSize, Executors.defaultThreadFactory());
    }

    /**
     * Core and maximum size are both poolSize and the priority queue is unbounded, so the pool
     * never grows past poolSize. A task submitted while fewer threads exist starts at once; later
     * ones wait in the queue, where priority decides which runs next.
     */
    private static ThreadPoolExecutor createNewExecutor(int poolSize, ThreadFactory threadFactory) {
		final PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<>();
		//noinspection NullableProblems
		return new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS,
				queue, threadFactory) {

			@Override
			public <T> Future<T> submit(Callable<T> task) {
				log.debug("queue length: {}", queue.size());
				// The priority set by an outer priority overload on this thread, or 0 from the
				// thread-local's initial value for a plain call.
				Integer priority = PRIORITY.get();
				try {
					return super.submit(new PriorityCallable<>(task, priority));
				} finally {
					// Cleared here too, so a later plain submission from this thread falls back to
					// 0 instead of reusing this priority.
					PRIORITY.remove();
				}
			}

			@Override
			public Future<?> submit(Runnable task) {
				log.debug("queue length: {}", queue.size());
				Integer priority = PRIORITY.get();
				try {
					return super.submit(new PriorityRunnable(task, priority));
				} finally {
					PRIORITY.remove();
				}
			}

			@Override
			public <T> Future<T> submit(Runnable task, T result) {
				log.debug("queue length: {}", queue.size());
				Integer priority = PRIORITY.get();
				try {
					return super.submit(new PriorityRunnable(task, priority), result);
				} finally {
					PRIORITY.remove();
				}
			}

			@Override
			public void execute(Runnable command) {
				log.debug("queue length: {}", queue.size());
				Integer priority = PRIORITY.get();
				try {
					super.execute(new PriorityRunnable(command, priority));
				} finally {
					PRIORITY.remove();
				}
			}
		};
	}

	public PriorityTaskExecutor(int poolSize, ThreadFactory threadFactory) {
        this(createNewExecutor(poolSize, threadFactory));
    }

    private PriorityTaskExecutor(ExecutorService delegate) {
        this(MoreExecutors.listeningDecorator(delegate));
    }

    private PriorityTaskExecutor(ListeningExecutorService delegate) {
        this.delegate = delegate;
    }

	/**
	 * Wraps Guava's same-thread executor directly, bypassing the priority-aware pool, so tasks run
	 * on the calling thread and priorities have no effect.
	 */
	public static PriorityExecutorService sameThread() {
		return new PriorityTaskExecutor(MoreExecutors.sameThreadExecutor());
	}


	private static abstract class PriorityTask implements Comparable<PriorityTask> {
		private int priority;

		public PriorityTask(int priority) {
			this.priority = priority;
		}

		@Override
		public int compareTo(PriorityTask that) {
			// The arguments are reversed so a higher number sorts first: for priorities 5 and 1,
			// compare(1, 5) is negative, so the 5 task is smaller and the queue hands it out
			// first.
			return Ordering.natural().compare(that.priority, priority);
		}
	}

	private static class PriorityCallable<T> extends PriorityTask implements Callable<T>  {
		private Callable<T> delegate;

		public PriorityCallable(Callable<T> delegate, int priority) {
			super(priority);
			this.delegate = delegate;
		}

		@Override
		public T call() throws Exception {
			return delegate.call();
		}
	}

	private static class PriorityRunnable extends PriorityTask implements Runnable {
		private Runnable delegate;

		public PriorityRunnable(Runnable delegate, int priority) {
			super(priority);
			this.delegate = delegate;
		}

		@Override
		public void run() {
			delegate.run();
		}
	}

	private final static ThreadLocal<Integer> PRIORITY = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};


	@Override
    protected ListeningExecutorService delegate() {
        return delegate;
    }

	@Override
	public <T> ListenableFuture<T> submit(Callable<T> task, int priority) {
		try {
			// Set before delegating because the inner executor reads it on this same thread during
			// the call.
			PRIORITY.set(priority);
			return super.submit(task);
		} finally {
			// The finally block clears the value even if submission throws.
			PRIORITY.remove();
		}
	}

	@Override
	public ListenableFuture<?> submit(Runnable task, int priority) {
		try {
			PRIORITY.set(priority);
			return super.submit(task);
		} finally {
			PRIORITY.remove();
		}
	}

	@Override
	public <T> ListenableFuture<T> submit(Runnable task, T result, int priority) {
		try {
			PRIORITY.set(priority);
			return super.submit(task, result);
		} finally {
			PRIORITY.remove();
		}
	}

	@Override
	public void execute(Runnable command, int priority) {
		try {
			PRIORITY.set(priority);
			super.execute(command);
		} finally {
			PRIORITY.remove();
		}
	}
}
