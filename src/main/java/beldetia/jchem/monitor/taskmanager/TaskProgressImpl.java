/*
 * Tracks the state, timestamps, payload and error of one background task's progress, and notifies
 * an optional updater on each state change. setData hooks the payload's own updater back into this
 * object, so updates raised inside the payload also reach the updater installed by
 * setProgressUpdater. Ids passed to assignToTask are collected in a set, and the latest one is
 * paired with a monitor id through the MonitorAssigner.
 */
package beldetia.jchem.monitor.taskmanager;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.ws2common.dto.MonitorInfo;

import com.beldetia.connect.common.dto.ErrorInfo;
import com.beldetia.connect.common.rest.ExceptionUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TaskProgressImpl<P extends UpdatingProgress> implements TaskProgress<P>, Serializable {
	private static final Logger log = LoggerFactory.getLogger(TaskProgressImpl.class);
	private static final long serialVersionUID = 1L;

	private final MonitorAssigner assigner;

	public TaskProgressImpl(P data, MonitorAssigner assigner) {
		setData(data);
		this.assigner = assigner;
	}

	private Set<String> assignedTo = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Holds only the latest id from assignToTask and stays null until the first assignment;
	 * assignMonitorId passes this id to the assigner.
	 */
	private String lastAssignedtask;

	private MonitorInfo.ProgressState progressState = MonitorInfo.ProgressState.CREATED;
	private P data;
	private UpdatingProgress.ProgressUpdater updater;
	private ErrorInfo error;
	private Date startedAt = null, finishedAt = null;

	/**
	 * Does nothing until setProgressUpdater supplies an updater; both state changes and payload
	 * updates funnel through here.
	 */
	private void updateProgress() {
		if (updater != null) {
			updater.updateProgress();
		}
	}

	@Override
	public MonitorInfo.ProgressState getProgressState() {
		return progressState;
	}

	@Override
	public void setProgressState(MonitorInfo.ProgressState progressState) {
		// STARTED records a start time only while no finish time exists, so a repeated STARTED
		// before finishing overwrites startedAt but one after finishing does not; FINISHED keeps
		// the first finish time, and other states set no timestamp.
		if (MonitorInfo.ProgressState.STARTED.equals(progressState)) {
			if (finishedAt == null) {
				startedAt = new Date();
			}
		} else if (MonitorInfo.ProgressState.FINISHED.equals(progressState)) {
			if (finishedAt==null) {
				finishedAt = new Date();
			}
		}
                // The state is stored before notifying, so the updater reads the new state.
                this.progressState = progressState;
		updateProgress();
	}

	@Override
	public String toString() {
		return "[" + progressState + "(" + hashCode() + ")] " + data;
	}

	@Override
	public boolean isCancelled() {
		return MonitorInfo.ProgressState.CANCELLED.equals(getProgressState());
	}

	@Override
	public P getData() {
		return data;
	}

	@Override
	public synchronized void setData(P data) {
		if (data != null) {
			// The payload's updater calls back into this instance, so progress the payload reports
			// is forwarded to the external updater; a null payload gets no hook.
			data.setUpdater(new UpdatingProgress.ProgressUpdater() {
				@Override
				public void updateProgress() {
					TaskProgressImpl.this.updateProgress();
				}
			});
		}
		this.data = data;
	}

	@Override
	public void cancel() {
		setProgressState(MonitorInfo.ProgressState.CANCELLED);
	}

	@Override
	public void fail(Throwable error) {
		// The updater is notified inside setProgressState, before the error below is stored.
		setProgressState(MonitorInfo.ProgressState.FAILED);
		setError(ExceptionUtils.generateErrorInfo(error).getErrorInfo());
	}

	@Override
	public void start() {
		setProgressState(MonitorInfo.ProgressState.STARTED);
	}

	@Override
	public void finish(BackgroundTask<?, ?> joinWith) throws InterruptedException, ExecutionException {
		// Blocks until the joined task has a result; if waiting throws, the state is left
		// unchanged.
		if (joinWith != null) {
			joinWith.waitForResult();
		}
		setProgressState(MonitorInfo.ProgressState.FINISHED);
	}

	@Override
	public void setProgressUpdater(UpdatingProgress.ProgressUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void assignToTask(final String taskId) {
		log.debug("assigned tasks: {}", assignedTo);
		this.lastAssignedtask = taskId;
		// Re-assigning an id already in the set leaves the set unchanged, but that id still
		// becomes the latest one.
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

	public void setError(ErrorInfo error) {
		this.error = error;
	}

	@Override
	public void assignMonitorId(String monitorId) {
		// Without an assigner this is a no-op; if assignToTask was never called, the assigner
		// receives a null task id.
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

	public interface MonitorAssigner {
		void assign(String taskId, String monitorId);
	}

}
