/*
 * Forwards every TaskProgress call unchanged to one inner TaskProgress, including checked
 * exceptions from finish and the toString text. Subclasses such as ProgressUpdatingTaskProgress
 * override single methods and call super to reach the wrapped object.
 */
package beldetia.jchem.monitor.api;

import beldetia.jchem.ws2common.dto.MonitorInfo;

import com.beldetia.connect.common.dto.ErrorInfo;

import java.util.Date;
import java.util.concurrent.ExecutionException;

/**
 * A wrapping TaskProgress implementation, which delegates all calls to an inner delegate.
 */
public class DelegatingTaskProgress<P extends UpdatingProgress> implements TaskProgress<P> {

    /**
     * Not checked for null, so a null delegate only fails on the first forwarded call.
     */
    private final TaskProgress<P> delegate;

    public DelegatingTaskProgress(TaskProgress<P> delegate) {
        this.delegate = delegate;
    }

    @Override
    public MonitorInfo.ProgressState getProgressState() {
        return delegate.getProgressState();
    }

    @Override
    public void setProgressState(MonitorInfo.ProgressState progressState) {
        delegate.setProgressState(progressState);
    }

    @Override
    public void assignToTask(String taskId) {
        delegate.assignToTask(taskId);
    }

    @Override
    public boolean isAssignedToTask(String taskId) {
        return delegate.isAssignedToTask(taskId);
    }

    @Override
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public void start() {
        delegate.start();
    }

    /**
     * InterruptedException and ExecutionException from the delegate pass through as they are,
     * without wrapping.
     */
    @Override
    public void finish(BackgroundTask<?, ?> joinWith) throws InterruptedException, ExecutionException {
        delegate.finish(joinWith);
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public void fail(Throwable error) {
        delegate.fail(error);
    }

    @Override
    public ErrorInfo getError() {
        return delegate.getError();
    }

    @Override
    public P getData() {
        return delegate.getData();
    }

    @Override
    public void setData(P data) {
        delegate.setData(data);
    }

    /**
     * ProgressUpdatingTaskProgress overrides this method, setProgressState and setData, and
     * reaches the inner object through these forwarders.
     */
    @Override
    public void setProgressUpdater(UpdatingProgress.ProgressUpdater updater) {
        delegate.setProgressUpdater(updater);
    }

    @Override
    public void assignMonitorId(String monitorId) {
        delegate.assignMonitorId(monitorId);
    }

    @Override
    public Date startedAt() {
        return delegate.startedAt();
    }

    @Override
    public Date finishedAt() {
        return delegate.finishedAt();
    }

    /**
     * A wrapped progress prints exactly like the object it wraps.
     */
    @Override
    public String toString() {
        return delegate.toString();
    }

}
