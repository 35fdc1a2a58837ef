/*
 * Builds the standard progress: a DefaultTaskProgress wrapped first for synchronization and then
 * for progress updating, with the data set last through the outermost wrapper.
 */
package beldetia.jchem.monitor.taskmanager;

import beldetia.jchem.monitor.api.ProgressUpdatingTaskProgress;
import beldetia.jchem.monitor.api.SynchronizedTaskProgress;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;

final class DefaultTaskProgressFactory {

	private DefaultTaskProgressFactory() {
		// no-op
	}

	static <P extends UpdatingProgress> TaskProgress<P> create(P data, DefaultTaskProgress.MonitorAssigner assigner) {
		TaskProgress<P> taskProgress = new DefaultTaskProgress<>(assigner);

		// The updating wrapper sits outside the synchronized one, so its calls reach the inner
		// progress through the synchronized layer.
		taskProgress = SynchronizedTaskProgress.wrap(taskProgress);
		taskProgress = ProgressUpdatingTaskProgress.wrap(taskProgress);

		taskProgress.setData(data);

		return taskProgress;
	}

}
