/*
 * Guava event bus subscriber that passes on only its own task's events: listenProgress receives
 * every posted TaskProgress and forwards it to onProgressChanged only when the progress reports
 * being assigned to the stored task id.
 */
package beldetia.jchem.monitor.taskmanager;

import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;

import com.google.common.eventbus.Subscribe;

abstract class EventBusProgressListener<P extends UpdatingProgress> implements ProgressListener<P> {

	private final String taskId;

	EventBusProgressListener(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskId() {
		return taskId;
	}

	@Subscribe
	public final void listenProgress(TaskProgress<P> progress) {
		// A null task id matches nothing, so such a listener never fires.
		if (taskId != null && progress.isAssignedToTask(taskId)) {
			onProgressChanged(progress);
		}
	}

}
