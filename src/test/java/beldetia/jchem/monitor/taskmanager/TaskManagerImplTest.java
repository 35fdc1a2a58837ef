/*
 * Pins down the behaviour of the context's `TaskManager` bean: task lifecycle and progress states,
 * failure and cancellation, task listing, running in the caller's thread, binding a monitor and
 * resetting its progress, listener delivery, debouncing, finishing after a joined task, and the
 * preconditions of `finish`. Each test gets a fresh context. Latches hold tasks at known points,
 * so assertions see them running or blocked as intended.
 */
package beldetia.jchem.monitor.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.jchem.monitor.MonitorApplication;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.DebouncedProgressListener;
import beldetia.jchem.monitor.api.MonitoredCallable;
import beldetia.jchem.monitor.api.PollableTaskMonitor;
import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.TaskResult;
import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.ws2common.dto.MonitorInfo.ProgressState;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class TaskManagerImplTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    public static class Counter extends UpdatingProgress {
        int count;

        void step() {
            count++;
            updateProgress();
        }
    }

    private AnnotationConfigApplicationContext context;
    private TaskManager taskManager;

    @Before
    public void startContext() {
        context = new AnnotationConfigApplicationContext(MonitorApplication.class);
        taskManager = context.getBean(TaskManager.class);
    }

    @After
    public void closeContext() {
        context.close();
    }

    private TaskProgress<Counter> newProgress() throws Exception {
        return taskManager.createNewProgress(Counter.class);
    }

    /**
     * Always passes "in" as input; a null `monitorId` submits the task with no monitor.
     */
    private <O> BackgroundTask<O, Counter> submit(MonitoredCallable<String, O, Counter> callable,
                                                  TaskProgress<Counter> progress, String monitorId) {
        return taskManager.submit(callable, "in", progress, monitorId);
    }

    @Test
    public void runsTaskInBackgroundAndFinishesItsProgress() throws Exception {
        TaskProgress<Counter> progress = newProgress();
        AtomicReference<ProgressState> stateWhileRunning = new AtomicReference<>();
        // The callable records the state it sees while running, steps the data once, finishes the
        // progress itself, and returns a success result built from that progress.
        BackgroundTask<String, Counter> task = submit((input, p) -> {
            stateWhileRunning.set(p.getProgressState());
            p.getData().step();
            p.finish(null);
            return TaskResult.success(input + " done", p);
        }, progress, null);

        // `waitForResult` gives the callable's value itself, here "in" plus " done".
        assertEquals("in done", task.waitForResult());
        assertEquals(ProgressState.STARTED, stateWhileRunning.get());
        assertEquals(ProgressState.FINISHED, progress.getProgressState());
        assertEquals(1, progress.getData().count);
        assertNotNull(progress.startedAt());
        assertNotNull(progress.finishedAt());
    }

    @Test
    public void failingTaskFailsItsProgress() throws Exception {
        TaskProgress<Counter> progress = newProgress();
        // The `IOException` is expected in two places: as the cause of the future's
        // `ExecutionException`, and on the progress as an error whose type is the exception's
        // class name.
        BackgroundTask<Object, Counter> task = submit((input, p) -> {
            throw new IOException("disk gone");
        }, progress, null);
        try {
            task.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        assertEquals(ProgressState.FAILED, progress.getProgressState());
        assertEquals(IOException.class.getName(), progress.getError().getType());
        assertEquals("disk gone", progress.getError().getMessage());

        // a progress cancelled before submit fails the task without running the callable
        TaskProgress<Counter> cancelled = newProgress();
        // Cancelling before submission must make the future fail with an `IllegalStateException`
        // cause, and the callable must never run.
        cancelled.cancel();
        AtomicBoolean ran = new AtomicBoolean();
        try {
            submit((input, p) -> {
                ran.set(true);
                return null;
            }, cancelled, null).get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        assertFalse(ran.get());
    }

    @Test
    public void cancelledTaskIsCancelledAndUnlisted() throws Exception {
        TaskProgress<Counter> progress = newProgress();
        CountDownLatch running = new CountDownLatch(1);
        // The 60-second sleep makes sure the task is still running when it is cancelled;
        // `cancel(true)` interrupts the sleep.
        BackgroundTask<Object, Counter> task = submit((input, p) -> {
            running.countDown();
            Thread.sleep(60_000);
            return null;
        }, progress, null);
        CountDownLatch ended = new CountDownLatch(1);
        // Registered by task id. Waiting on this listener rather than on the future ensures the
        // `CANCELLED` state has been reported before the list is checked.
        taskManager.registerProgressListenerForTask(task.getTaskId(), p -> {
            if (p.getProgressState() == ProgressState.CANCELLED) {
                ended.countDown();
            }
        });
        running.await();
        assertTrue(taskManager.getTasks().contains(task));

        task.cancel(true);
        ended.await();
        assertEquals(ProgressState.CANCELLED, progress.getProgressState());
        assertFalse(taskManager.getTasks().contains(task));
    }

    @Test
    public void taskWhoseHandleIsDroppedStaysListedWhileRunning() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        // Keeps only the id, so nothing in the test holds the task's handle.
        String taskId = submit((input, p) -> {
            running.countDown();
            Thread.sleep(60_000);
            return null;
        }, newProgress(), null).getTaskId();
        running.await();
        // Gives the collector a chance to reclaim the unreferenced handle; the manager must still
        // return the running task by its id.
        System.gc();
        BackgroundTask<Object, Counter> task = taskManager.getTaskById(taskId);
        assertNotNull(task);
        task.cancel(true);
        assertFalse(taskManager.getTasks().contains(task));
    }

    @Test
    public void sameThreadSubmitHasFinishedOnReturn() throws Exception {
        AtomicReference<Thread> runner = new AtomicReference<>();
        // The `true` flag runs the callable on the caller's thread, so the task is already done
        // when `submit` returns.
        BackgroundTask<Object, Counter> task = taskManager.submit((String input, TaskProgress<? extends Counter> p) -> {
            runner.set(Thread.currentThread());
            return null;
        }, "in", newProgress(), true);
        assertTrue(task.isDone());
        assertSame(Thread.currentThread(), runner.get());
    }

    @Test
    public void monitorFollowsOneRunningTaskAndResetsItsProgress() throws Exception {
        PollableTaskMonitor<Counter> monitor = taskManager.createPollableMonitor();
        TaskProgress<Counter> progress = newProgress();
        Counter firstData = progress.getData();
        CountDownLatch release = new CountDownLatch(1);
        BackgroundTask<Object, Counter> task = submit((input, p) -> {
            release.await();
            return null;
        }, progress, monitor.getMonitorId());
        // Submitting with the monitor's id binds it: the monitor returns the very same progress
        // object, and reports the task's id.
        assertSame(progress, monitor.monitor());
        assertEquals(task.getTaskId(), monitor.getTaskId());

        try {
            // A second task on a monitor whose task still runs is refused with
            // `IllegalArgumentException`.
            submit((input, p) -> null, newProgress(), monitor.getMonitorId());
            fail();
        } catch (IllegalArgumentException expected) {
            // the monitor's task still runs
        }
        release.countDown();
        task.get();

        // Once the task ends, resetting by monitor id gives back the same progress object in
        // `CREATED`, with a fresh data instance.
        TaskProgress<Counter> reset = taskManager.createOrResetProgress(Counter.class, monitor.getMonitorId());
        assertSame(progress, reset);
        assertEquals(ProgressState.CREATED, reset.getProgressState());
        assertNotSame(firstData, reset.getData());
    }

    @Test
    public void listenersHearProgressUpdates() throws Exception {
        PollableTaskMonitor<Counter> monitor = taskManager.createPollableMonitor();
        List<Integer> heardByTask = new CopyOnWriteArrayList<>();
        List<Integer> heardByMonitor = new CopyOnWriteArrayList<>();
        // The monitor listener can be registered before any task exists; the task listener only
        // after `submit`, since the task id comes from it. The latch keeps the callable from
        // stepping until both are registered.
        taskManager.registerProgressListenerForMonitor(monitor.getMonitorId(),
            (ProgressListener<Counter>) p -> heardByMonitor.add(p.getData().count));
        CountDownLatch listening = new CountDownLatch(1);
        BackgroundTask<Object, Counter> task = submit((input, p) -> {
            listening.await();
            p.getData().step();
            p.getData().step();
            return null;
        }, newProgress(), monitor.getMonitorId());
        taskManager.registerProgressListenerForTask(task.getTaskId(),
            (ProgressListener<Counter>) p -> heardByTask.add(p.getData().count));
        listening.countDown();
        task.get();

        // two updates from the data, then the final report
        assertEquals(Arrays.asList(1, 2, 2), heardByTask);
        // Both listeners must hear the same sequence of counts.
        assertEquals(heardByTask, heardByMonitor);
    }

    @Test
    public void debouncedListenerPassesStateChangesAndDropsRepeatsInItsWindow() throws Exception {
        List<ProgressState> heard = new CopyOnWriteArrayList<>();
        // The 60-second window makes only the state decide what passes. The repeated `CREATED` is
        // dropped, while `STARTED` passes despite arriving inside the window.
        ProgressListener<Counter> listener = DebouncedProgressListener.wrap(
            p -> heard.add(p.getProgressState()), 60_000);
        TaskProgress<Counter> progress = newProgress();
        listener.onProgressChanged(progress);
        listener.onProgressChanged(progress);
        // `start` moves the progress to `STARTED` with no task involved.
        progress.start();
        listener.onProgressChanged(progress);
        assertEquals(Arrays.asList(ProgressState.CREATED, ProgressState.STARTED), heard);
    }

    @Test
    public void finishWaitsForJoinedTask() throws Exception {
        CountDownLatch releaseFirst = new CountDownLatch(1);
        BackgroundTask<Object, Counter> first = submit((input, p) -> {
            releaseFirst.await();
            return null;
        }, newProgress(), null);
        CountDownLatch finishing = new CountDownLatch(1);
        TaskProgress<Counter> progress = newProgress();
        BackgroundTask<Boolean, Counter> second = submit((input, p) -> {
            finishing.countDown();
            // `finish` is given the first task and must block until that task is done, so the
            // returned `isDone` is expected to be true.
            p.finish(first);
            return TaskResult.success(first.isDone(), p);
        }, progress, null);

        finishing.await();
        // Gives the second task 100 ms to complete, which it would do if `finish` didn't wait for
        // the first.
        Thread.sleep(100);
        assertFalse(second.isDone());
        releaseFirst.countDown();
        assertTrue(second.waitForResult());
        assertEquals(ProgressState.FINISHED, progress.getProgressState());
    }

    @Test
    public void finishingRules() throws Exception {
        // `finish` must throw `IllegalStateException`, and leave the state as it was, unless the
        // progress is started, assigned to a task and not yet finished.
        TaskProgress<Counter> progress = newProgress();
        assertFinishRefused(progress); // not started
        progress.start();
        assertFinishRefused(progress); // no task assigned
        // Any task id meets the assignment precondition.
        progress.assignToTask("task");
        progress.finish(null);
        assertFinishRefused(progress); // finished already
        assertEquals(ProgressState.FINISHED, progress.getProgressState());
    }

    private static void assertFinishRefused(TaskProgress<?> progress) throws Exception {
        ProgressState before = progress.getProgressState();
        try {
            progress.finish(null);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(before, progress.getProgressState());
        }
    }
}
