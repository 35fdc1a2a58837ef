/*
 * Runs submitted MonitoredCallable work on an executor or on the caller's thread, and posts each
 * task's progress object to an EventBus. Two Guava caches share the state: tasks, keyed by a
 * random UUID, and pollable monitors, keyed by their own UUID. A monitor follows a task through
 * the listener that assignTask returns, which is registered on the bus so it receives the posted
 * progress. When a monitor leaves its cache and orphan cancelling is on, a one-shot timer may
 * cancel the task it watched. Progress objects are either created new or reset and reused from an
 * existing monitor.
 */
package beldetia.jchem.monitor.taskmanager;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.PollableTaskMonitor;
import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.ws2common.dto.MonitorInfo;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Acts as the MonitorAssigner passed to DefaultTaskProgressFactory.create, so progress objects
 * made here can call assign(taskId, monitorId) back on this manager.
 */
public class TaskManagerImpl implements TaskManager, DefaultTaskProgress.MonitorAssigner {

    private static final Logger LOG = LoggerFactory.getLogger(TaskManagerImpl.class);

    private EventBus eventBus;

    private ListeningExecutorService executor1;

    private ListeningExecutorService executor2;

    private ListeningExecutorService executor3;

    /**
     * Defaults to false, so monitor eviction never cancels a task unless this is turned on.
     */
    private boolean canCancelOrphanTasks = false;

    /**
     * Returns false as soon as any cached monitor other than currentMonitorId watches taskId;
     * otherwise true. A null taskId always gives true, and a null currentMonitorId lets every
     * monitor count, so a monitor can be left out when it checks on its own task.
     */
    private boolean isOrphan(String currentMonitorId, String taskId) {
        boolean isOrphan = true;

        for (PollableTaskMonitorImpl<? extends UpdatingProgress> monitor:monitorCache.asMap().values()){

            if(
                    ((currentMonitorId == null) ||
                            !currentMonitorId.equals(monitor.getMonitorId()))
                            &&(
                            (taskId!=null && monitor!=null && taskId.equals(monitor.getTaskId()))
                    )) {
                isOrphan = false;
                break;
            }
        }
        return isOrphan;
    }

    /**
     * A task stays listed from submit until it ends or is cancelled, whether or not its caller
     * keeps the BackgroundTask.
     */
    private Cache<String, BackgroundTask<?, ? extends UpdatingProgress>> tasks =
            CacheBuilder.newBuilder()
                    .build();

    /**
     * A monitor that nobody reads or writes for five minutes is evicted, and the listener below
     * runs for every removal, whatever its cause.
     */
    private Cache<String,  PollableTaskMonitorImpl<? extends UpdatingProgress>> monitorCache =
            CacheBuilder.newBuilder()
                    .expireAfterAccess(5, TimeUnit.MINUTES)
                    .removalListener(new RemovalListener<String, PollableTaskMonitor<?>>() {
                        @Override
                        public void onRemoval(final RemovalNotification<String, PollableTaskMonitor<?>> notification) {
                            // The if covers only the try block; unregistering from the bus at the
                            // end runs for every removed monitor, whether or not orphan cancelling
                            // is on.
                            if (isCanCancelOrphanTasks())
                                try {
                            // The removed monitor's own id is passed so that it does not count as
                            // a watcher of its own task.
                            boolean isOrphan = isOrphan(notification.getValue().getMonitorId(),
                                    notification.getValue().getTaskId());

                            LOG.info("task {} is orphan? {}",notification.getValue().getTaskId(),isOrphan);

                            if (isOrphan) {
                                // The task is held only weakly, so the pending timer does not keep
                                // a finished, unlisted task from being collected.
                                final WeakReference<BackgroundTask<Object, UpdatingProgress>> taskReference= new WeakReference<>(getTaskById(notification.getValue().getTaskId()));
                                // getTaskById returns null once the task has finished, because
                                // finished tasks are dropped from the tasks cache.
                                BackgroundTask<Object, UpdatingProgress> task = taskReference.get();

                                if (task!=null) {

                                    LOG.info("task {} isDone? {}",task.getTaskId(),task.isDone());

                                    if (!task.isDone()) {
                                        LOG.warn("possible orphan task cancel timer started for: {}", task.getTaskId());
                                        // Each suspected orphan gets its own daemon Timer thread,
                                        // ended once its one run starts. The timer cancels the task
                                        // only if it is still running and still unwatched after the
                                        // delay.
                                        final Timer timer = new Timer(true);
                                        // The delay is ten minutes, which convert turns into
                                        // 600000 milliseconds.
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Cancelling the timer first means its thread ends
                                                // after this single run.
                                                timer.cancel();
                                                BackgroundTask<Object, UpdatingProgress> task = taskReference.get();
                                                if (task != null && !task.isDone()) {
                                                    // This check passes null, so any monitor at all now
                                                    // watching the task, including one created after the
                                                    // eviction, keeps the task alive.
                                                    boolean isStillOrphan = isOrphan(null, task.getTaskId());
                                                    if (isStillOrphan) {
                                                        LOG.warn("cancelling possible orphan task: {}", task.getTaskId());
                                                        // Passing true interrupts the running thread; the
                                                        // task's call then marks its progress cancelled.
                                                        task.cancel(true);
                                                    } else {
                                                        LOG.info("task has not been cancelled, is not orphan anymore: {}", task.getTaskId());
                                                    }
                                                }
                                            }
                                        }, TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES));

                                    }
                                }
                            }
                        }catch (Exception e){
                                LOG.error(e.getMessage(),e);
                            }

                            eventBus.unregister(notification.getValue());
                        }
                    })
                    .build();

    /**
     * Each of the four dependencies must be non-null, or checkArgument throws
     * IllegalArgumentException. Only executor1 runs submitted tasks here; the other two are only
     * handed out by their getters.
     */
    @Autowired(required = false)
    public TaskManagerImpl(
            EventBus eventBus,
            @Qualifier("backgroundTaskExecutor") ListeningExecutorService executor1,
            @Qualifier("backgroundTaskExecutor2") ListeningExecutorService executor2,
            @Qualifier("backgroundTaskExecutor3") ListeningExecutorService executor3) {
        Preconditions.checkArgument(eventBus != null, "EventBus needed for this TaskManager implementation!");
        Preconditions.checkArgument(executor1 != null, "ListeningExecutorService needed for this TaskManager implementation, called backgroundTaskExecutor!");
        Preconditions.checkArgument(executor2 != null, "ListeningExecutorService needed for this TaskManager implementation, called backgroundTaskExecutor2!");
        Preconditions.checkArgument(executor3 != null, "ListeningExecutorService needed for this TaskManager implementation, called backgroundTaskExecutor3!");
        this.eventBus = eventBus;
        this.executor1 = executor1;
        this.executor2 = executor2;
        this.executor3 = executor3;
    }

    private String generateNewTaskId() {
        return UUID.randomUUID().toString();
    }

    private String generateNewMonitorId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public Collection<BackgroundTask<?, ? extends UpdatingProgress>> getTasks() {
        // This is a live view of the task cache, so entries can vanish while it is being
        // iterated.
        return tasks.asMap().values();
    }

    @Override
    public <V, P extends UpdatingProgress> BackgroundTask<V, P> getTaskById(String taskId) {
        // The cast is unchecked, so type arguments that don't match the stored task only fail
        // later, where its values are used. Unknown ids and finished tasks both give null.
        return (BackgroundTask<V, P>) tasks.asMap().get(taskId);
    }

    @Override
    public <I, O, P extends UpdatingProgress> BackgroundTask<O, P> submit(
            MonitoredCallable<I, O, P> callable, I input, TaskProgress<? extends P> startingProgress) {
        // No monitor, and the task runs on executor1.
        return submit(callable, input, startingProgress, null);
    }

    @Override
    public <I, O, P extends UpdatingProgress> BackgroundTask<O, P> submit(
            MonitoredCallable<I, O, P> callable, I input, TaskProgress<? extends P> startingProgress,
            String monitorId) {
        // The task runs on executor1 and reports to the given monitor.
        return submit(callable, input, startingProgress, monitorId, false);
    }

    @Override
    public <I, O, P extends UpdatingProgress> BackgroundTask<O, P> submit(
            MonitoredCallable<I, O, P> callable, I input,
            TaskProgress<? extends P> startingProgress, boolean sameThread) {
        // No monitor; sameThread picks the caller's thread instead of executor1.
        return submit(callable, input, startingProgress, null, sameThread);
    }

    /**
     * Returns the cached monitor or null, but throws IllegalArgumentException if the monitor's
     * current task is still running on an executor. A same-thread task never blocks reuse, because
     * it has already finished by the time its submit call returns.
     */
    private <P extends UpdatingProgress> PollableTaskMonitorImpl<P> checkPollableMonitorAvailabilityInner(String monitorId) {
        PollableTaskMonitorImpl<P> monitor = getPollableMonitorById(monitorId);
        if (monitor != null) {
            BackgroundTask<Object, UpdatingProgress> existingTask = getTaskById(monitor.getTaskId());
            if (existingTask != null && !existingTask.isSameThread() && !existingTask.isDone()) {
                throw new IllegalArgumentException("The provided monitor is already monitoring a running task!");
            }

        }
        return monitor;
    }

    /**
     * Returns null, leaving the task unmonitored, when monitorId is null or names no cached (or an
     * expired) monitor. The monitor's progress is updated before the task id is assigned, and the
     * listener it returns is registered on the bus.
     */
    private <P extends UpdatingProgress> EventBusProgressListener<P> assignTaskToMonitor(final String taskId,
                                                                                         final String monitorId,
                                                                                         final TaskProgress<? extends P> progressCallback) {
        if (monitorId == null)
            return null;
        PollableTaskMonitorImpl<P> monitor = checkPollableMonitorAvailabilityInner(monitorId);
        if (monitor != null) {
            if (progressCallback != null) {
                monitor.updateProgressState(progressCallback);
            }
            EventBusProgressListener<P> monitorListener = monitor.assignTask(taskId);
            registerListener(monitorListener);
            return monitorListener;
        }
        return null;
    }

    @Override
    public <I, O, P extends UpdatingProgress> BackgroundTask<O, P> submit(
            MonitoredCallable<I, O, P> callable, final I input,
            final TaskProgress<? extends P> progressCallback, final String monitorId,
            boolean sameThread) {
        // A null progress fails here with IllegalStateException, before any id is made or a
        // monitor is touched.
        Preconditions.checkState(progressCallback != null, "Taskprogress is missing!");
        ListeningExecutorService executorService = executor1;
        if (sameThread) {
            // The same-thread executor runs the FutureTask inside submit, so submit returns only
            // after the task has ended and the returned BackgroundTask is already done.
            executorService = MoreExecutors.sameThreadExecutor();
        }
        final String taskId = generateNewTaskId();
        // A busy monitor throws here, before the task is listed or queued, so nothing is left
        // behind.
        final EventBusProgressListener<P> monitorListener = assignTaskToMonitor(taskId, monitorId, progressCallback);
        FutureTask<TaskResult<O, P>> futureTask = new FutureTask<TaskResult<O, P>>(new Callable<TaskResult<O, P>>() {
            @Override
            public TaskResult<O, P> call() throws Exception {
                try {
                    // The Exception handler below catches this IllegalStateException too, so a
                    // progress object that was already cancelled ends up marked failed.
                    if (progressCallback.isCancelled()) {
                        throw new IllegalStateException("Related progress has already been cancelled!");
                    }
                    // From here on, every progress update posts the progress object to the event
                    // bus.
                    progressCallback.setProgressUpdater(this::reportState);
                    progressCallback.start();
                    progressCallback.assignToTask(taskId);
                    return callable.call(input, progressCallback);
                } catch (InterruptedException | CancellationException e) {
                    progressCallback.cancel();
                    throw e;
                } catch (Exception e) {
                    progressCallback.fail(e);
                    LOG.error(e.getMessage(), e);
                    throw e;
                } catch (Throwable e) {
                    progressCallback.fail(e);
                    LOG.error(e.getMessage(), e);
                    throw new IllegalStateException(e.getMessage(), e);
                } finally {
                    // The task is delisted before the last progress post, so a listener reacting
                    // to that final event no longer finds the task by id. Unregistering the
                    // monitor's listener afterwards stops it from getting events from later tasks.
                    tasks.asMap().remove(taskId);
                    reportState();
                    if (monitorListener != null) {
                        eventBus.unregister(monitorListener);
                    }
                }
            }

            private void reportState() {
                eventBus.post(progressCallback);
            }
        }) {
            @Override
            protected void done() {
                // A task cancelled before it ran never reaches the finally block above.
                tasks.asMap().remove(taskId);
            }
        };

        // The task is listed before it is submitted. A same-thread task runs and delists itself
        // during submit, so listing it afterwards would leave it in the non-expiring cache
        // forever.
        BackgroundTask<O, P> task = new BackgroundTask<>(taskId, futureTask, sameThread);
        tasks.put(taskId, task);
        executorService.submit(futureTask);
        return task;
    }

    private <P extends UpdatingProgress> PollableTaskMonitorImpl<P> createPollableMonitorImpl() {
        // Putting the monitor in the cache starts its five-minute idle clock at once.
        PollableTaskMonitorImpl<P> monitor = new PollableTaskMonitorImpl<>(generateNewMonitorId());
        monitorCache.put(monitor.getMonitorId(), monitor);
        return monitor;
    }

    @Override
    public <P extends UpdatingProgress> PollableTaskMonitor<P> createPollableMonitor() {
        return createPollableMonitorImpl();
    }

    @Override
    public <P extends UpdatingProgress> PollableTaskMonitor<P> createPollableMonitorForTask(String taskId) {
        PollableTaskMonitorImpl<P> monitor = createPollableMonitorImpl();
        // The task id is not checked, so a monitor can be created for an unknown or already
        // finished task.
        registerListener(monitor.assignTask(taskId));
        return monitor;
    }


    @SuppressWarnings("unchecked")
    @Override
    public <P extends UpdatingProgress> PollableTaskMonitorImpl<P> getPollableMonitorById(String monitorId) {
        // Guava caches reject null keys, so null is answered here instead.
        if (monitorId == null) {
            return null;
        }
        // A hit counts as an access, so each lookup restarts the monitor's five-minute expiry.
        return (PollableTaskMonitorImpl<P>) monitorCache.getIfPresent(monitorId);
    }

    private <P extends UpdatingProgress> void registerListener(EventBusProgressListener<P> listener) {
        eventBus.register(listener);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <P extends UpdatingProgress> void registerProgressListenerForTask(String taskId,
                                                                            ProgressListener<P> listener) {
        // No reference to the wrapping listener is kept here, so this class cannot unregister it
        // later.
        registerListener(new DelegatingEventBusProgressListener<>(taskId, listener));

    }

    @Override
    public <P extends UpdatingProgress> void registerProgressListenerForMonitor(String monitorId,
                                                                           ProgressListener<P> listener) {
        PollableTaskMonitorImpl<UpdatingProgress> pollableMonitor = getPollableMonitorById(monitorId);
        if (pollableMonitor != null) {
            // The cast is unchecked; the listener is assumed to accept any UpdatingProgress the
            // monitor passes it.
            pollableMonitor.registerAdditionalListener((ProgressListener<UpdatingProgress>)listener);
        } else {
            LOG.warn("monitor does not exist for id: {}", monitorId);
        }
    }

    @Override
    public Map<String, ? extends PollableTaskMonitor<? extends UpdatingProgress>> listPollableMonitors() {
        // This is the cache's own map view, so removals through it evict monitors and fire the
        // removal listener.
        return monitorCache.asMap();
    }

    @Override
    public ListeningExecutorService getExecutor1() {
        return executor1;
    }

    @Override
    public ListeningExecutorService getExecutor2() {
        return executor2;
    }

    @Override
    public <P extends UpdatingProgress> TaskProgress<P> createNewProgress(Class<P> type) throws InstantiationException,
            IllegalAccessException {
        // With a null monitor id the reuse branch is skipped, so a new progress object is always
        // created.
        return createOrResetProgress(type, null);
    }

    @Override
    public <P extends UpdatingProgress> TaskProgress<P> createOrResetProgress(Class<P> type, String monitorId)
            throws InstantiationException, IllegalAccessException {
        // The type needs an accessible no-argument constructor; otherwise the declared reflection
        // exceptions reach the caller.
        P data = type.newInstance();
        if (monitorId != null) {
            PollableTaskMonitorImpl<P> monitor = getPollableMonitorById(monitorId);
            if (monitor != null) {
                // The monitor's current progress object is reused: its data is replaced and its
                // state is set back to CREATED, so anything already holding that object sees the
                // new run. An unknown monitor, or one without progress, falls through to a new
                // object.
                TaskProgress<P> taskProgress = (TaskProgress<P>) monitor.monitor();
                if (taskProgress != null) {
                    taskProgress.setData(data);
                    taskProgress.setProgressState(MonitorInfo.ProgressState.CREATED);
                    return taskProgress;
                }
            }
        }
        // Passing this lets the new progress object attach itself to a monitor later through
        // assign.
        return DefaultTaskProgressFactory.create(data, this);
    }

    @Override
    public void assign(String taskId, String monitorId) {
        // No progress is pushed to the monitor. A null or unknown monitor id does nothing, and a
        // monitor busy with a running executor task throws.
        assignTaskToMonitor(taskId, monitorId, null);
    }

    @Override
    public ListeningExecutorService getExecutor3() {
        return executor3;
    }

    /**
     * Read again on each monitor removal, so a change here affects only later evictions, not
     * timers already started.
     */
    public boolean isCanCancelOrphanTasks() {
        return canCancelOrphanTasks;
    }

    public void setCanCancelOrphanTasks(boolean canCancelOrphanTasks) {
        this.canCancelOrphanTasks = canCancelOrphanTasks;
    }
}
