/*
 * Exposes the task manager's pollable monitors and background tasks as a REST resource under
 * /monitor. Creating a monitor delegates to the task manager, and binds it to a task when the
 * request names one. Reads, listings and cancels look monitors up and turn each into a MonitorInfo
 * through the shared transformer field. A missing monitor id becomes a 404, while cancelTask
 * ignores an unknown task id. Task listings carry only the id and the name of each task.
 */
package beldetia.jchem.monitor.services;

import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.PollableTaskMonitor;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;
import beldetia.jchem.ws2common.dto.MonitorInfo;
import beldetia.jchem.ws2common.dto.MonitorRequest;
import beldetia.jchem.ws2common.dto.TaskInfo;
import beldetia.jchem.ws2common.services.MonitorService;
import beldetia.jchem.ws2common.util.serializer.WsGsonBuilder;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Path("/monitor")
public class MonitorServiceImpl implements MonitorService {

	private static final Logger LOG = LoggerFactory.getLogger(MonitorServiceImpl.class);

	@Autowired
	private TaskManager taskmanager;

	@Override
	public String createMonitor() {
		return createMonitor(null);
	}

	@Override
	public String createMonitor(MonitorRequest request) {
		// A null request and a request without a task id both create an unbound monitor; the
		// no-argument overload relies on this by passing null.
		if (request != null && request.getTaskId() != null) {
			return taskmanager.createPollableMonitorForTask(request.getTaskId())
				.getMonitorId();
		} else {
			return taskmanager.createPollableMonitor().getMonitorId();
		}
	}

	@Override
	public MonitorInfo getMonitor(String monitorId, MonitorOperation operation) {
		PollableTaskMonitor<? extends UpdatingProgress> monitor
			= taskmanager.getPollableMonitorById(monitorId);

		if (monitor == null) {
			// The client gets status 404 here instead of a null body.
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		TaskProgress<?> m = monitor.monitor();
		// A monitor with no progress yet ignores the operation and is just reported, so CANCEL,
		// PAUSE and RESUME are silently no-ops until a task reports progress; PAUSE and RESUME
		// are no-ops too while the progress has no data.
		if (m != null && operation != null) {
			switch (operation) {
				case CANCEL:
					m.cancel();
					break;
				case PAUSE:
					if (m.getData() != null) {
						m.getData().pause();
					}
					break;
				case RESUME:
					if (m.getData() != null) {
						m.getData().resume();
					}
					break;
				// Any operation other than the three handled ends here as an unchecked exception
				// that propagates out of the method instead of returning a MonitorInfo.
				default:
					throw new IllegalStateException("Unsupported operation: " +
						operation);

			}
		}

		// The info is built after the operation runs, so it reflects any state change the
		// operation made, such as CANCEL.
		return transformer.apply(monitor);
	}

	@Override
	public Map<String, MonitorInfo> listMonitors() {
		Map<String, ? extends PollableTaskMonitor<? extends UpdatingProgress>> monitors
			= taskmanager.listPollableMonitors();
		// Maps.transformValues returns a lazy view, so each MonitorInfo is rebuilt on every read
		// from the progress current at that moment.
		return Maps.transformValues(monitors, transformer);
	}

	@Override
	public MonitorInfo cancelMonitor(String monitorId) {
		// Cancels the monitor's progress only; stopping the background task itself goes through
		// cancelTask.
		return getMonitor(monitorId, MonitorOperation.CANCEL);
	}

	@Override
	public Collection<TaskInfo> listTasks() {
		Collection<BackgroundTask<?, ? extends UpdatingProgress>> tasks
			= taskmanager.getTasks();

		// Collections2.transform is also a lazy view, so each TaskInfo is built when the
		// collection is iterated.
		return Collections2.transform(tasks,
			new Function<BackgroundTask<?, ? extends UpdatingProgress>, TaskInfo>() {
				@Override
				public TaskInfo apply(BackgroundTask<?, ? extends UpdatingProgress> task) {
					TaskInfo taskInfo = new TaskInfo();
					taskInfo.setTaskId(task.getTaskId());
					taskInfo.setTaskName(task.getTaskName());
					return taskInfo;
				}
			}
		);
	}

	@Override
	public void cancelTask(String taskId) {

		LOG.info("cancelling task {}", taskId);

		BackgroundTask<Object, UpdatingProgress> task = taskmanager.getTaskById(taskId);
		// An unknown task id is silently ignored.
		if (task != null) {
			task.cancel(true);
		}
	}

	/**
	 * Shared by getMonitor and listMonitors. Before any progress is reported, a monitor shows as
	 * CREATED with no timestamps, data or error.
	 */
	private Function<PollableTaskMonitor<? extends UpdatingProgress>, MonitorInfo> transformer
	= new Function<PollableTaskMonitor<? extends UpdatingProgress>, MonitorInfo>() {
		@Override
		public MonitorInfo apply(PollableTaskMonitor<? extends UpdatingProgress> monitor) {

			if (monitor == null) {
				return null;
			}

			TaskProgress<? extends UpdatingProgress> progress = monitor.monitor();

			MonitorInfo mi = new MonitorInfo(progress == null ?
				MonitorInfo.ProgressState.CREATED :
				progress.getProgressState(),
				monitor.getMonitorId(),
				monitor.getTaskId());

			if (progress != null) {
				mi.setStartedAt(progress.startedAt());
				mi.setFinishedAt(progress.finishedAt());
				if (progress.getData() != null) {
					// The data chooses what to expose for the current state through
					// getSerializableData, and Gson turns that into a JSON tree, so MonitorInfo
					// carries a structure rather than a string.
					mi.setData(WsGsonBuilder.getGson()
						.toJsonTree(progress.getData()
							.getSerializableData(progress.getProgressState())));
				}
				if (progress.getError() != null) {
					mi.setError(progress.getError());
				}
			}

			return mi;
		}
	};

}
