/*
 * State, monitor id and task id are fixed at construction. Timestamps, the JSON data payload and
 * the error are filled in later through setters. There are no getters: clients see the fields in
 * the serialized JSON under their field names, which the HTTP test reads as state, monitorId,
 * taskId and data.
 */
package beldetia.jchem.ws2common.dto;

import com.beldetia.connect.common.dto.ErrorInfo;
import com.google.gson.JsonElement;

import java.util.Date;

/**
 * The state of a monitored task as a client polls it.
 */
public class MonitorInfo {

	/**
	 * The tests show a progress at `CREATED` before it starts and `STARTED` while it runs, ending
	 * in `FINISHED`, `CANCELLED` or `FAILED`.
	 */
	public enum ProgressState {
		CREATED, STARTED, FINISHED, CANCELLED, FAILED
	}

	private final ProgressState state;
	private final String monitorId;
	private final String taskId;
	private Date startedAt;
	private Date finishedAt;
	/**
	 * Carries the progress's own data object as JSON; for the tests' `Counter`, this is where
	 * `count` appears.
	 */
	private JsonElement data;
	private ErrorInfo error;

	public MonitorInfo(ProgressState state, String monitorId, String taskId) {
		this.state = state;
		this.monitorId = monitorId;
		this.taskId = taskId;
	}

	public void setStartedAt(Date startedAt) {
		this.startedAt = startedAt;
	}

	public void setFinishedAt(Date finishedAt) {
		this.finishedAt = finishedAt;
	}

	public void setData(JsonElement data) {
		this.data = data;
	}

	public void setError(ErrorInfo error) {
		this.error = error;
	}
}
