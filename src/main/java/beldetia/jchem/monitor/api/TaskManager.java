package beldetia.jchem.monitor.api;

import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Collection;
import java.util.Map;

/**
 * Central registry that runs MonitoredCallable tasks and tracks their progress and pollable
 * monitors.
 */
public interface TaskManager {

    Collection<BackgroundTask<?, ? extends UpdatingProgress>> getTasks();

    <V, P extends UpdatingProgress> BackgroundTask<V, P> getTaskById(String taskId);

    <I, O, P extends UpdatingProgress> BackgroundTask<O, P> submit(MonitoredCallable<I, O, P> coreAlgorithm, I input,
                                                                   TaskProgress<? extends P> taskProgress);

    <I, O, P extends UpdatingProgress> BackgroundTask<O, P> submit(MonitoredCallable<I, O, P> coreAlgorithm, I input,
                                                                   TaskProgress<? extends P> taskProgress, boolean forceSameThread);

    <I, O, P extends UpdatingProgress> BackgroundTask<O, P> submit(MonitoredCallable<I, O, P> coreAlgorithm, I input,
                                                                   TaskProgress<? extends P> taskProgress, String monitorId);

    <I, O, P extends UpdatingProgress> BackgroundTask<O, P> submit(MonitoredCallable<I, O, P> coreAlgorithm, I input,
                                                                   TaskProgress<? extends P> taskProgress, String monitorId, boolean forceSameThread);

    <P extends UpdatingProgress> void registerProgressListenerForTask(String taskId, ProgressListener<P> progressListener);

    <P extends UpdatingProgress> void registerProgressListenerForMonitor(String monitorId, ProgressListener<P> progressListener);

    <P extends UpdatingProgress> PollableTaskMonitor<P> createPollableMonitor();

    <P extends UpdatingProgress> PollableTaskMonitor<P> createPollableMonitorForTask(String taskId);

    <P extends UpdatingProgress> PollableTaskMonitor<P> getPollableMonitorById(String monitorId);

    Map<String, ? extends PollableTaskMonitor<? extends UpdatingProgress>> listPollableMonitors();

    ListeningExecutorService getExecutor1();

    ListeningExecutorService getExecutor2();

    ListeningExecutorService getExecutor3();

    /**
     * Use this factory method to create progress objects for submitting to MonitoredCallable calls!
     *
     * @return a new progress object, that is ready to use
     */
    <P extends UpdatingProgress> TaskProgress<P> createNewProgress(Class<P> taskProgressDataClass)
            throws InstantiationException, IllegalAccessException;

    /**
     * Use this factory method to create or reset progress objects for submitting to MonitoredCallable calls!
     *
     * @param oldProgressId The original progress object id
     * @return a new or reset progress object, that is ready to use
     */
    <P extends UpdatingProgress> TaskProgress<P> createOrResetProgress(Class<P> taskProgressDataClass,
                                                                       String oldProgressId)
            throws InstantiationException, IllegalAccessException;

}
