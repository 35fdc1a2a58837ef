/*
 * Monitor that stores the latest progress reported for the tasks it watches, so it can be polled
 * by id. assignTask returns a subscriber; for events of that task, the subscriber records the
 * progress and passes it on to every extra listener. The returned subscriber is not registered
 * anywhere here, so its caller must subscribe it for events to arrive.
 */
package beldetia.jchem.monitor.taskmanager;

import beldetia.jchem.monitor.api.PollableTaskMonitor;
import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;

import com.google.common.collect.Lists;

import java.util.List;

class PollableTaskMonitorImpl<P extends UpdatingProgress> implements PollableTaskMonitor<P> {

	private final String monitorId;
	private volatile String lastAssignedTaskId;

	PollableTaskMonitorImpl(String monitorId) {
		this.monitorId = monitorId;
	}

	/**
	 * Copy-on-write, so a listener may be registered while events are dispatched on another
	 * thread.
	 */
	private List<ProgressListener<P>> additionalListeners = Lists.newCopyOnWriteArrayList();

	/**
	 * Volatile because event delivery writes it and pollers read it; it stays null until the first
	 * matching event.
	 */
	private volatile TaskProgress<? extends P> progress = null;

	@Override
	public TaskProgress<? extends P> monitor() {
		return progress;
	}

	void updateProgressState(TaskProgress<? extends P> progress) {
		this.progress = progress;
	}

	@Override
	public String getMonitorId() {
		return monitorId;
	}

	public EventBusProgressListener<P> assignTask(String taskId) {
		// Only the latest task id is kept, so getTaskId reports the last one assigned, while
		// subscribers returned earlier still update this monitor.
		lastAssignedTaskId = taskId;

		return new EventBusProgressListener<P>(taskId) {

			@Override
			public void onProgressChanged(TaskProgress<? extends P> taskProgress) {
				// monitor progress state
				updateProgressState(taskProgress);
				// call additional listeners
				for (ProgressListener<P> additionalListener : additionalListeners) {
					additionalListener.onProgressChanged(taskProgress);
				}
			}

		};
	}

	@Override
	public String getTaskId() {
		return lastAssignedTaskId;
	}

	public void registerAdditionalListener(ProgressListener<P> listener) {
		additionalListeners.add(listener);
	}

}
