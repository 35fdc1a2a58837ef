/*
 * Holds one progress: its lifecycle state, the tasks it is assigned to, payload data, an error,
 * and the start and finish times. The cancel, fail, start and finish methods all go through
 * setProgressState. A fresh start there resets the timing and the assignments, and a finish is
 * checked before it is recorded. assignMonitorId hands the most recently assigned task id to the
 * optional MonitorAssigner, so assignToTask must be called first.
 */
package beldetia.jchem.monitor.taskmanager;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.ws2common.dto.MonitorInfo;
import beldetia.jchem.ws2common.util.UnitNormalizer;

import com.beldetia.connect.common.dto.ErrorInfo;
import com.beldetia.connect.common.rest.ExceptionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultTaskProgress<P extends UpdatingProgress> implements TaskProgress<P>, Serializable {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultTaskProgress.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Callback that links a task id to a monitor id; with a null assigner, assignMonitorId does
	 * nothing.
	 */
	public interface MonitorAssigner {
		public void assign(String taskId, String monitorId);
	}

	private final MonitorAssigner assigner;

	DefaultTaskProgress(MonitorAssigner assigner) {
		this.assigner = assigner;
	}

	/**
	 * background tasks assigned to this monitor
	 */
	private Set<String> assignedTo = Collections.synchronizedSet(Sets.<String> newHashSet());
	/**
	 * Null until assignToTask runs and again after a restart; it is passed to the assigner as is,
	 * even when null.
	 */
	private String lastAssignedtask;

	/**
	 * Actual progress data
	 */
	private MonitorInfo.ProgressState progressState = MonitorInfo.ProgressState.CREATED;
	private P data;
	private ErrorInfo error;

	private Date startedAt = null;
	private Date finishedAt = null;

	/**
	 * @return current progress state
	 */
	@Override
	public MonitorInfo.ProgressState getProgressState() {
		return progressState;
	}

	/**
	 * Sets new progress state
	 * @param progressState the new state of progress
	 */
	@Override
	public void setProgressState(MonitorInfo.ProgressState progressState) {
		if (MonitorInfo.ProgressState.STARTED.equals(progressState)) {
			// Only a first start, or a start after a finish, resets. A repeated STARTED while
			// running keeps the original start time and assignments. Example: start, assign,
			// finish, then start again clears finishedAt and the assigned set, so a second finish
			// needs a new assignToTask.
			if (startedAt == null || finishedAt != null) {
				startedAt = new Date();
				finishedAt = null;
				assignedTo.clear();
				lastAssignedtask = null;
			}
		} else if (MonitorInfo.ProgressState.FINISHED.equals(progressState)) {
			Preconditions.checkState(startedAt != null, "Progress cannot be finished,"
				+ " because has not been started yet!");
			Preconditions.checkState(finishedAt == null, "Progress cannot be finished,"
				+ " because it has been already finished!");
			// FINISHED requires an earlier start, no earlier finish and at least one assigned
			// task. Any failed check throws IllegalStateException before the state changes.
			Preconditions.checkState(assignedTo.size() > 0, "Progress cannot be finished,"
				+ " because no task has been assigned yet!");
			finishedAt = new Date();

			LOG.info("{} task(s) finished in {}", assignedTo.size(), UnitNormalizer
				.TIME_FORMATTER_SHORT_MS.getFormattedValue(finishedAt.getTime()
					- startedAt.getTime()));
		}

		// Any other state, such as CANCELLED or FAILED, is stored without checks and leaves the
		// timestamps untouched.
		this.progressState = progressState;
	}

	@Override
	public String toString() {
		return "[" + progressState + "(" + hashCode() + ")]"
			+ " " + data;
	}

	/**
	 * @return true if the progress has been cancelled
	 */
	@Override
	public boolean isCancelled() {
		return MonitorInfo.ProgressState.CANCELLED.equals(getProgressState());
	}

	@Override
	public P getData() {
		return data;
	}

	@Override
	public void setData(P data) {
		this.data = data;
	}

	@Override
	public void cancel() {
		setProgressState(MonitorInfo.ProgressState.CANCELLED);
	}

	@Override
	public void fail(Throwable error) {
		setProgressState(MonitorInfo.ProgressState.FAILED);
		setError(ExceptionUtils.generateErrorInfo(error).getErrorInfo());
	}

	@Override
	public void start() {
		setProgressState(MonitorInfo.ProgressState.STARTED);
	}

	@Override
	public void finish(BackgroundTask<?, ?> joinWith) throws InterruptedException, ExecutionException {
		if (joinWith != null) {
			// Blocks until the given task completes; if the wait is interrupted or the task fails,
			// the exception propagates and the state is not set to FINISHED.
			joinWith.waitForResult();
		}

		setProgressState(MonitorInfo.ProgressState.FINISHED);
	}

	/**
	 * Not implemented.
	 * @param updater ignored
	 */
	@Override
	public void setProgressUpdater(UpdatingProgress.ProgressUpdater updater) {
	}

	@Override
	public void assignToTask(String taskId) {
		LOG.debug("assigned tasks: {}", assignedTo);

		lastAssignedtask = taskId;
		assignedTo.add(taskId);
	}

	@Override
	public boolean isAssignedToTask(String taskId) {
		return assignedTo.contains(taskId);
	}

	@Override
	public ErrorInfo getError() {
		return error;
	}

	public void setError(ErrorInfo info) {
		this.error = info;
	}

	@Override
	public void assignMonitorId(String monitorId) {
		if (assigner != null) {
			assigner.assign(lastAssignedtask, monitorId);
		}
	}

	@Override
	public Date startedAt() {
		return startedAt;
	}

	@Override
	public Date finishedAt() {
		return finishedAt;
	}
}
