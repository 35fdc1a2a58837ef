/*
 * Base for decorators of a PriorityExecutorService: a subclass supplies delegate2, and both the
 * inherited plain executor methods and the priority overloads forward to that one executor.
 */
package beldetia.jchem.monitor.util.concurrent;

import com.google.common.util.concurrent.ForwardingListeningExecutorService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.Callable;

public abstract class ForwardingPriorityExecutorService
		extends ForwardingListeningExecutorService implements PriorityExecutorService {
    /**
     * Final so a subclass cannot send plain submissions to a different executor than the one the
     * priority overloads use.
     */
    @Override
    final protected ListeningExecutorService delegate() {
        return delegate2();
    }
    protected abstract PriorityExecutorService delegate2();

	@Override
	public <T> ListenableFuture<T> submit(Callable<T> task, int priority) {
		return delegate2().submit(task, priority);
	}

	@Override
	public ListenableFuture<?> submit(Runnable task, int priority) {
		return delegate2().submit(task, priority);
	}

	@Override
	public <T> ListenableFuture<T> submit(Runnable task, T result, int priority) {
		return delegate2().submit(task, result, priority);
	}

	@Override
	public void execute(Runnable command, int priority) {
		delegate2().execute(command, priority);
	}
}
