package beldetia.jchem.monitor.api;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Represents a "background task" that does its work in a non-blocking way.<br>
 * <br>Background tasks have an id, a taskName (which presumably explains the operation it does) and some result,
 * which can be obtained either by <i>block-waiting</i> or by polling on the status of the background operation.
 */
public class BackgroundTask<V, P extends UpdatingProgress> {

    private final FutureTask<TaskResult<V, P>> delegate;
    private final String taskId;
    private String taskName;

    private final boolean sameThread;

    public BackgroundTask(String taskId, FutureTask<TaskResult<V, P>> delegate, boolean sameThread) {
        this.taskId = taskId;
        this.delegate = delegate;
        this.sameThread = sameThread;
    }

    /**
     * Returns null when the delegate completed with a null TaskResult; otherwise unwraps only the
     * return value and drops the final progress.
     */
    public V waitForResult() throws InterruptedException, ExecutionException {
        TaskResult<V, P> result = get();
        if (result == null) {
            return null;
        }
        return result.getReturnValue();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    /**
     * Blocks until the delegate completes; cancellation surfaces as CancellationException and a
     * thrown task failure as ExecutionException.
     */
    public TaskResult<V, P> get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isDone() {
        return delegate.isDone();
    }

    public boolean isSameThread() {
        return sameThread;
    }
}
