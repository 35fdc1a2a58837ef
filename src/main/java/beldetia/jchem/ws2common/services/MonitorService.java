package beldetia.jchem.ws2common.services;

import beldetia.jchem.ws2common.dto.MonitorInfo;
import beldetia.jchem.ws2common.dto.MonitorRequest;
import beldetia.jchem.ws2common.dto.TaskInfo;

import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Lets clients follow and stop background tasks through monitors; implementations carry the
 * resource's {@code @Path}.
 */
public interface MonitorService {

	enum MonitorOperation {
		CANCEL, PAUSE, RESUME
	}

	/**
	 * A plain Java call: POST is mapped to the overload that takes a request.
	 */
	String createMonitor();

	/**
	 * The plain-text answer is the new monitor's id and nothing else.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	String createMonitor(MonitorRequest request);

	/**
	 * A missing operation arrives as null and the call only reads. PAUSE or RESUME lets a poll
	 * also steer the task.
	 */
	@GET
	@Path("{monitorId}")
	@Produces(MediaType.APPLICATION_JSON)
	MonitorInfo getMonitor(@PathParam("monitorId") String monitorId,
		@QueryParam("operation") MonitorOperation operation);

	/**
	 * The map is keyed by monitor id.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	Map<String, MonitorInfo> listMonitors();

	/**
	 * Answers with the state after cancelling. This also cancels the progress the monitor follows.
	 */
	@DELETE
	@Path("{monitorId}")
	@Produces(MediaType.APPLICATION_JSON)
	MonitorInfo cancelMonitor(@PathParam("monitorId") String monitorId);

	@GET
	@Path("tasks")
	@Produces(MediaType.APPLICATION_JSON)
	Collection<TaskInfo> listTasks();

	/**
	 * Because the method is void, JAX-RS answers 204 No Content.
	 */
	@DELETE
	@Path("tasks/{taskId}")
	void cancelTask(@PathParam("taskId") String taskId);
}
