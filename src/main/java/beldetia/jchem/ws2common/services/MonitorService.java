package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.MonitorInfo;
import beldetia.jchem.ws2common.dto.MonitorRequest;
import beldetia.jchem.ws2common.dto.TaskInfo;

import java.util.Collection;
import java.util.Map;

/**
 * Lets clients follow and stop background tasks through monitors.
 */
public interface MonitorService {

	enum MonitorOperation {
		CANCEL, PAUSE, RESUME
	}

	String createMonitor();

	String createMonitor(MonitorRequest request);

	MonitorInfo getMonitor(String monitorId, MonitorOperation operation);

	Map<String, MonitorInfo> listMonitors();

	MonitorInfo cancelMonitor(String monitorId);

	Collection<TaskInfo> lisTtasks();

	void cancelTask(String taskId);
}
