/*
 * Event bus listener that keeps its base class's filtering by task id but hands each matching
 * progress event to a separate ProgressListener, so a plain listener can be subscribed for a
 * single task.
 */
package beldetia.jchem.monitor.taskmanager;

import beldetia.jchem.monitor.api.ProgressListener;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;

class DelegatingEventBusProgressListener<P extends UpdatingProgress> extends EventBusProgressListener<P> {

	private final ProgressListener<P> delegate;

	DelegatingEventBusProgressListener(String taskId, ProgressListener<P> delegate) {
		super(taskId);
		this.delegate = delegate;
	}

	@Override
	public void onProgressChanged(TaskProgress<? extends P> taskProgress) {
		delegate.onProgressChanged(taskProgress);
	}

}
