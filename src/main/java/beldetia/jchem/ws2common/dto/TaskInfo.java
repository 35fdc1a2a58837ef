package beldetia.jchem.ws2common.dto;

/**
 * A running background task, as listed to clients.
 */
public class TaskInfo {

	/**
	 * The only way out is JSON, under the keys taskId and taskName.
	 */
	private String taskId;
	private String taskName;

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
}
