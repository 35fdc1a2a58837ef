/*
 * Defines one task's progress record: its state and lifecycle steps (start, finish, cancel, fail),
 * the task and monitor it is bound to, error info, timestamps and typed progress data. It also
 * holds an updater hook to notify about changes.
 */
package beldetia.jchem.monitor.api;

import beldetia.jchem.ws2common.dto.MonitorInfo;

import com.beldetia.connect.common.dto.ErrorInfo;

import java.util.Date;
import java.util.concurrent.ExecutionException;

/**
 * Represents progress of a particular task.
 */
public interface TaskProgress<P extends UpdatingProgress> {

    MonitorInfo.ProgressState getProgressState();

    void setProgressState(MonitorInfo.ProgressState progressState);

    void assignToTask(String taskId);

    boolean isAssignedToTask(String taskId);

    boolean isCancelled();

    void start();

    /**
     * Declares the same checked exceptions as BackgroundTask.get.
     */
    void finish(BackgroundTask<?, ?> joinWith) throws InterruptedException, ExecutionException;

    void cancel();

    void fail(Throwable error);

    ErrorInfo getError();

    P getData();

    void setData(P progressData);

    void setProgressUpdater(UpdatingProgress.ProgressUpdater progressUpdater);

    void assignMonitorId(String monitorId);

    Date startedAt();

    Date finishedAt();

}
