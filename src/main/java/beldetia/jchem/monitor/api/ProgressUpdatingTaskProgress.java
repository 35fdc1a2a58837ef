/*
 * Makes changes visible to an updater callback. A state change calls the updater once the delegate
 * is updated, and data set here gets this wrapper's updateProgress as its own updater. Progress
 * objects raised from inside the data therefore also reach the updater.
 */
package beldetia.jchem.monitor.api;

import beldetia.jchem.ws2common.dto.MonitorInfo;

import com.google.common.base.Preconditions;

/**
 * A wrapping TaskProgress implementation, which sets updater-callbacks on data and progress state modifications.
 */
public class ProgressUpdatingTaskProgress<P extends UpdatingProgress> extends DelegatingTaskProgress<P> {

    private UpdatingProgress.ProgressUpdater updater;

    public static <P extends UpdatingProgress> TaskProgress<P> wrap(TaskProgress<P> delegate) {
        return new ProgressUpdatingTaskProgress<>(delegate);
    }

    /**
     * Does nothing until setProgressUpdater has supplied an updater.
     */
    private void updateProgress() {
        if (updater != null) {
            updater.updateProgress();
        }
    }

    public ProgressUpdatingTaskProgress(TaskProgress<P> delegate) {
        super(delegate);
    }

    @Override
    public void setProgressState(MonitorInfo.ProgressState progressState) {
        super.setProgressState(progressState);
        updateProgress();
    }

    @Override
    public void setData(P data) {
        // A null argument throws NullPointerException before the delegate is touched. The callback
        // is installed before the data is handed on.
        Preconditions.checkNotNull(data, "Cannot set null data!")
                .setUpdater(this::updateProgress);
        super.setData(data);
    }

    @Override
    public void setProgressUpdater(UpdatingProgress.ProgressUpdater updater) {
        // Kept locally for updateProgress and also passed on, so the delegate holds the same
        // updater.
        this.updater = updater;
        super.setProgressUpdater(updater);
    }
}
