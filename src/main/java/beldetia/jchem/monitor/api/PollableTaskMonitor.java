package beldetia.jchem.monitor.api;

/**
 * A task monitor, which can be polled for the current progress.
 */
public interface PollableTaskMonitor<P extends UpdatingProgress> {

    /**
     * Returns the current progress for polling.
     */
    TaskProgress<? extends P> monitor();

    String getMonitorId();

    String getTaskId();

}
