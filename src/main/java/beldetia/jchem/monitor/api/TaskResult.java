/*
 * Holds what a finished task produced: its return value plus the progress object as it stood at
 * the end.
 */
package beldetia.jchem.monitor.api;

public class TaskResult<V, P extends UpdatingProgress> {
    private TaskProgress<? extends P> finalProgress;
    private V returnValue;

    /**
     * Private, so success is the only way to create one.
     */
    private TaskResult(V returnValue, TaskProgress<? extends P> finalProgress) {
        this.returnValue = returnValue;
        this.finalProgress = finalProgress;
    }

    public static <V, P extends UpdatingProgress> TaskResult<V, P> success(V returnValue, TaskProgress<? extends P> finalProgress) {
        return new TaskResult<>(returnValue, finalProgress);
    }

    public TaskProgress<? extends P> getFinalProgress() {
        return finalProgress;
    }

    /**
     * Accepts only TaskProgress of exactly P, which is narrower than the wildcard type the getter
     * returns.
     */
    public void setFinalProgress(TaskProgress<P> finalProgress) {
        this.finalProgress = finalProgress;
    }

    public V getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(V returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public String toString() {
        // Returns a null reference, not the text "null", when there is no return value.
        return returnValue == null ? null : returnValue.toString();
    }
}
