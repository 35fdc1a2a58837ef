/*
 * Adds to Guava's ListeningExecutorService an overload of each submit and execute method that
 * takes an integer priority with the task.
 */
package beldetia.jchem.monitor.util.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.Callable;

public interface PriorityExecutorService extends ListeningExecutorService {

	<T> ListenableFuture<T> submit(Callable<T> task, int priority);

	ListenableFuture<?> submit(Runnable task, int priority);

	<T> ListenableFuture<T> submit(Runnable task, T result, int priority);

	void execute(Runnable command, int priority);
}
