/*
 * Serialises access to a wrapped TaskProgress with one ReentrantReadWriteLock. Getters run under
 * the shared read lock, so many readers can proceed at once. Mutators such as setProgressState,
 * setData, start, cancel, fail, assignToTask and assignMonitorId run under the exclusive write
 * lock. finish, setProgressUpdater and toString call the delegate with no lock. Checked exceptions
 * from locked mutators surface unchecked.
 */
package beldetia.jchem.monitor.api;

import beldetia.jchem.ws2common.dto.MonitorInfo;

import com.beldetia.connect.common.dto.ErrorInfo;
import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Supplier;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A wrapping TaskProgress implementation, which uses a ReadWriteLock to synchronize its calls.
 */
public final class SynchronizedTaskProgress<P extends UpdatingProgress> implements TaskProgress<P>{

    /**
     * Unlike Guava's Supplier used for reads, this lets a write action throw checked exceptions,
     * which execute then converts.
     */
    private interface Task {
        void execute() throws Exception;
    }

    /**
     * Reentrant, so a thread holding the write lock may take it or the read lock again. A thread
     * holding only the read lock cannot acquire the write lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final TaskProgress<P> delegate;

    public static <P extends UpdatingProgress> TaskProgress<P> wrap(TaskProgress<P> delegate) {
        return new SynchronizedTaskProgress<>(delegate);
    }

    private SynchronizedTaskProgress(TaskProgress<P> delegate) {
        this.delegate = delegate;
    }

    /**
     * Unlocks in finally, so the read lock is released even when the delegate throws.
     */
    private <T> T readLock(Supplier<T> valueSupplier) {
        lock.readLock().lock();
        try {
            return valueSupplier.get();
        } finally {
            lock.readLock().unlock();
        }
    }

    private void writeLock(Task task) {
        lock.writeLock().lock();
        try {
            execute(task);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Wraps any Exception through ExceptionHandler.asIllegalState and throws the result. This
     * keeps the public setters free of throws clauses.
     */
    private static void execute(Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public MonitorInfo.ProgressState getProgressState() {
        return readLock(delegate::getProgressState);
    }

    @Override
    public void setProgressState(MonitorInfo.ProgressState progressState) {
        writeLock(() -> delegate.setProgressState(progressState));
    }

    @Override
    public void assignToTask(String taskId) {
        writeLock(() -> delegate.assignToTask(taskId));
    }

    @Override
    public boolean isAssignedToTask(String taskId) {
        return readLock(() -> delegate.isAssignedToTask(taskId));
    }

    @Override
    public boolean isCancelled() {
        return readLock(delegate::isCancelled);
    }

    @Override
    public void start() {
        writeLock(delegate::start);
    }

    /**
     * Runs without any lock and rethrows the delegate's InterruptedException and
     * ExecutionException unchanged.
     */
    @Override
    public void finish(BackgroundTask<?, ?> joinWith) throws InterruptedException, ExecutionException {
        delegate.finish(joinWith);
    }

    @Override
    public void cancel() {
        writeLock(delegate::cancel);
    }

    @Override
    public void fail(Throwable error) {
        writeLock(() -> delegate.fail(error));
    }

    @Override
    public ErrorInfo getError() {
        return readLock(delegate::getError);
    }

    @Override
    public P getData() {
        return readLock(delegate::getData);
    }

    @Override
    public void setData(P data) {
        writeLock(() -> delegate.setData(data));
    }

    /**
     * Goes straight to the delegate, without the write lock.
     */
    @Override
    public void setProgressUpdater(UpdatingProgress.ProgressUpdater updater) {
        delegate.setProgressUpdater(updater);
    }

    @Override
    public void assignMonitorId(String monitorId) {
        writeLock(() -> delegate.assignMonitorId(monitorId));
    }

    @Override
    public Date startedAt() {
        return readLock(delegate::startedAt);
    }

    @Override
    public Date finishedAt() {
        return readLock(delegate::finishedAt);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

}
