package beldetia.jchem.monitor.api;

/**
 * The progress passed in is the channel for reporting data and state while call runs.
 */
public interface MonitoredCallable<I, O, P extends UpdatingProgress> {

    /**
     * Computes a result, or throws an exception if unable to do so.
     * This method has access to the task progress
     *
     * @param input the input value
     * @param progress the progress object we can use to set data for monitoring
     * @return computed result
     * @throws Exception if unable to compute a result
     */
    TaskResult<O, P> call(I input, TaskProgress<? extends P> progress) throws Exception;
}
