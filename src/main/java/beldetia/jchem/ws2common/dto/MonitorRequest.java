package beldetia.jchem.ws2common.dto;

/**
 * Asks for a new monitor, tied to a task when taskId is given.
 */
public class MonitorRequest {

	/**
	 * Filled from the JSON body. A body of {} leaves it null, which gives a monitor without a
	 * task.
	 */
	private String taskId;

	public String getTaskId() {
		return taskId;
	}
}
