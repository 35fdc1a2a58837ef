package beldetia.jchem.monitor.api;

import beldetia.jchem.ws2common.dto.MonitorInfo;

import com.google.common.base.Preconditions;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Represents progress data, that is able to trigger a task progress state update.
 * <br><br>Instances of this class are meant to be updated and be able update a parent monitor object.
 * This means it can be used inside a MonitoredCallable, where the progress can be updated as the algorithm progresses.
 */
public class UpdatingProgress {

    private transient ProgressUpdater updater;

    /**
     * Counted down once by setUpdater; getUpdater waits on it so updates fired before the updater
     * is attached do not fail at once.
     */
    private final transient CountDownLatch updaterLatch = new CountDownLatch(1);
    /**
     * Starts at zero, so updates proceed unless pause has been called.
     */
    private transient volatile CountDownLatch latch = new CountDownLatch(0);
    /**
     * Guards replacing and counting down the latch, so pause and resume from request threads do
     * not race.
     */
    private final transient Object pauseLock = new Object();

    /**
     * Blocks while paused; an interrupt ends the wait and the update still proceeds, with the
     * interrupt kept for the task to see.
     */
    protected final void updateProgress() {
        try {
            latch.await(); // wait for resume
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        getUpdater().updateProgress();
    }

    public Object getSerializableData(MonitorInfo.ProgressState currentState) {
        return this;
    }

    /**
     * Waits at most 10 seconds, then throws IllegalStateException if no updater has been set by
     * then.
     */
    public final ProgressUpdater getUpdater() {
        try {
            // wait up to 10 seconds for the updater to be set
            updaterLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) { // just continue, keeping the interrupt
            Thread.currentThread().interrupt();
        }
        Preconditions.checkState(updater != null, "ProgressUpdater must be set at this point!");
        return updater;
    }

    public final void setUpdater(ProgressUpdater updater) {
        this.updater = updater;
        updaterLatch.countDown();
    }

    /**
     * Makes further progress updates wait until resume is called.
     */
    public final void pause() {
        // Replaces the latch only when not already paused, so repeated pause calls need only one
        // resume.
        synchronized (pauseLock) {
            if (latch.getCount() == 0) {
                latch = new CountDownLatch(1);
            }
        }
    }

    /**
     * Finishes previous pause called and continues
     */
    public final void resume() {
        // Counts down the latch current at that moment; a latch created by a later pause is
        // unaffected.
        synchronized (pauseLock) {
            latch.countDown();
        }
    }

    /**
     * Interface method to supply functionality to update a progress state.<br>
     * The basic use case is to implement this class in a task progress.
     */
    public interface ProgressUpdater {

        void updateProgress();
    }
}
