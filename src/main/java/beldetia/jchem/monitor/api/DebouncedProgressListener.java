/*
 * Thins out progress notifications: each call is forwarded to the wrapped listener only if the
 * progress state differs from the last forwarded one or more than debounceMillis have passed since
 * the last forward. The last forwarded time and state are kept in fields and are replaced only
 * when a call is forwarded.
 */
package beldetia.jchem.monitor.api;

import beldetia.jchem.ws2common.dto.MonitorInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapping ProgressListener, which stores the last forwarded state and time, and only forwards
 * a change when the state differs or the debounce window has elapsed.
 */
public class DebouncedProgressListener<P extends UpdatingProgress> implements ProgressListener<P> {
    private static final Logger LOG = LoggerFactory.getLogger(DebouncedProgressListener.class);

    private final ProgressListener<? super P> delegate;
    private final long debounceMillis;

    public static <P extends UpdatingProgress> ProgressListener<P> wrap(
            ProgressListener<? super P> delegate, long debounceMillis) {
        return new DebouncedProgressListener<>(delegate, debounceMillis);
    }

    private DebouncedProgressListener(ProgressListener<? super P> delegate, long debounceMillis) {
        this.delegate = delegate;
        this.debounceMillis = debounceMillis;
    }

    private long lastChange = 0;
    private MonitorInfo.ProgressState lastState = null;

    @Override
    public void onProgressChanged(TaskProgress<? extends P> taskProgress) {
        long currentTime = System.currentTimeMillis();
        MonitorInfo.ProgressState currentState = taskProgress.getProgressState();
        // With debounceMillis 500 and a forward of RUNNING at t=1000, a RUNNING call at 1300 or
        // 1500 is dropped (the test is strictly greater), while a FINISHED call at 1300 goes
        // through. Dropped calls are not stored or replayed later.
        if (currentTime - lastChange > debounceMillis
                || !currentState.equals(lastState)) {
            delegate.onProgressChanged(taskProgress);
            lastChange = currentTime;
            lastState = currentState;
        }
    }
}
