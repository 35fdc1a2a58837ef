package beldetia.jchem.monitor.api;

/**
 * Represents a class, which is a listener to {@link TaskProgress} object changes.
 */
public interface ProgressListener<P extends UpdatingProgress> {

    /**
     * May be invoked frequently; see DebouncedProgressListener for throttling.
     */
    void onProgressChanged(TaskProgress<? extends P> taskProgress);
}
