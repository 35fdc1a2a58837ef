/*
 * Drives the monitor service end to end. Each test builds a fresh Spring context and an HTTP
 * server on a free port, then sends raw requests under /monitor and parses the JSON replies. Tasks
 * are submitted straight to the context's `TaskManager` bean and tied to monitors by id. Progress
 * advances on background threads, so assertions about it poll through `await` rather than reading
 * once.
 */
package beldetia.jchem.monitor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.jchem.monitor.MonitorApplication;
import beldetia.jchem.monitor.api.BackgroundTask;
import beldetia.jchem.monitor.api.DelegatingTaskProgress;
import beldetia.jchem.monitor.api.TaskManager;
import beldetia.jchem.monitor.api.TaskProgress;
import beldetia.jchem.monitor.api.UpdatingProgress;

import com.google.common.io.CharStreams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class MonitorServiceHttpTest {

    /**
     * Bounds each test at 20 seconds, since one test submits a task that loops until it is
     * cancelled.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    /**
     * Each `step` bumps `count`, which the tests then read back from a monitor's data.
     */
    public static class Counter extends UpdatingProgress {
        int count;

        void step() {
            count++;
            updateProgress();
        }
    }

    /**
     * Checks may throw because they make HTTP calls.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    private AnnotationConfigApplicationContext context;
    private HttpServer server;
    /**
     * Holds the status of the most recent `call`, and each call overwrites it, so any assertion on
     * it has to come right after the call it refers to.
     */
    private int status;

    @Before
    public void start() {
        context = new AnnotationConfigApplicationContext(MonitorApplication.class);
        // Port 0 lets the system pick a free port; `call` reads the real one from
        // `server.getAddress()`.
        server = MonitorApplication.start(context, URI.create("http://localhost:0/"));
    }

    @After
    public void stop() {
        // Stops the server with no grace period before closing the context it serves.
        server.stop(0);
        context.close();
    }

    private String call(String method, String path, String jsonBody) throws Exception {
        // An empty path addresses the collection itself, that is, "/monitor".
        URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/monitor" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Only a request with a body opens the output stream, and a JSON body is sent with a JSON
        // content type.
        if (jsonBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // `getResponseCode` sends the request and blocks until the reply arrives.
        status = connection.getResponseCode();
        // `HttpURLConnection` throws from `getInputStream` on 4xx or 5xx replies, so those bodies
        // come from `getErrorStream`, which can be null. A null stream yields "".
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return in == null ? "" : CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private JsonObject json(String method, String path) throws Exception {
        // Only for replies that are a JSON object (a monitor, or the map of all monitors); the
        // task list, an array, is parsed separately.
        return JsonParser.parseString(call(method, path, null)).getAsJsonObject();
    }

    private String state(String monitorId) throws Exception {
        return json("GET", "/" + monitorId).get("state").getAsString();
    }

    private int count(String monitorId) throws Exception {
        return json("GET", "/" + monitorId).getAsJsonObject("data").get("count").getAsInt();
    }

    private static void await(Check check) throws Exception {
        // Tries up to 500 times, 10 ms apart, so about 5 seconds, then asserts once more, so a
        // condition that never holds fails the test.
        for (int i = 0; i < 500 && !check.holds(); i++) {
            Thread.sleep(10);
        }
        assertTrue(check.holds());
    }

    private boolean tasksListed(String taskId) throws Exception {
        // The task list is a JSON array of objects, each with a `taskId`.
        for (JsonElement task : JsonParser.parseString(call("GET", "/tasks", null)).getAsJsonArray()) {
            if (taskId.equals(task.getAsJsonObject().get("taskId").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createsListsAndPollsMonitors() throws Exception {
        // An empty JSON object asks for a monitor with no task; the reply body is the new monitor
        // id as plain text.
        String free = call("POST", "", "{}");
        assertEquals(200, status);
        // The id "some-task" names no submitted task, yet the test expects the monitor to report
        // it back as its `taskId`.
        String forTask = call("POST", "", "{\"taskId\": \"some-task\"}");

        JsonObject monitor = json("GET", "/" + free);
        assertEquals("CREATED", monitor.get("state").getAsString());
        assertEquals(free, monitor.get("monitorId").getAsString());
        assertEquals("some-task", json("GET", "/" + forTask).get("taskId").getAsString());

        JsonObject all = json("GET", "");
        assertTrue(all.has(free) && all.has(forTask));

        // An unknown monitor id is expected to give 404.
        call("GET", "/no-such-monitor", null);
        assertEquals(404, status);
    }

    @Test
    public void followsPausesAndCancelsRunningTask() throws Exception {
        String monitorId = call("POST", "", "{}");
        TaskManager taskManager = context.getBean(TaskManager.class);
        TaskProgress<Counter> progress = taskManager.createNewProgress(Counter.class);
        // The task never returns on its own; only cancelling it ends the loop, through an
        // interrupt of `Thread.sleep`. The input is null because the callable ignores it.
        BackgroundTask<Object, Counter> task = taskManager.submit((String input, TaskProgress<? extends Counter> p) -> {
            while (true) {
                p.getData().step();
                Thread.sleep(5);
            }
        }, null, progress, monitorId);
        String taskId = task.getTaskId();

        // A first nonzero count shows the task is running and reporting through this monitor.
        await(() -> count(monitorId) > 0);
        assertEquals("STARTED", state(monitorId));
        assertEquals(taskId, json("GET", "/" + monitorId).get("taskId").getAsString());
        assertTrue(tasksListed(taskId));

        // paused, the count settles; resumed, it goes on
        json("GET", "/" + monitorId + "?operation=PAUSE");
        // An array, so the lambda can store each reading. The check holds once two readings in a
        // row are equal: the first compares -1 with the count, and a later pair such as 7 then 7
        // shows the pause has taken hold.
        int[] last = {-1};
        await(() -> last[0] == (last[0] = count(monitorId)));
        // 100 ms is time for about 20 steps at 5 ms each, so an unchanged count shows the task is
        // really paused.
        Thread.sleep(100);
        assertEquals(last[0], count(monitorId));
        json("GET", "/" + monitorId + "?operation=RESUME");
        await(() -> count(monitorId) > last[0]);

        // a monitor created for the task follows it; cancelling the monitor cancels the progress
        String follower = call("POST", "", "{\"taskId\": \"" + taskId + "\"}");
        await(() -> "STARTED".equals(state(follower)));
        // Cancelling the follower must also turn the first monitor `CANCELLED`, which shows both
        // report the same progress.
        assertEquals("CANCELLED", json("DELETE", "/" + follower).get("state").getAsString());
        assertEquals("CANCELLED", state(monitorId));

        // `cancelTask` returns void, which JAX-RS answers with 204 No Content; the task then
        // leaves the list on its own thread, hence the `await`.
        call("DELETE", "/tasks/" + taskId, null);
        assertEquals(204, status);
        await(() -> !tasksListed(taskId));
    }

    @Test
    public void pauseAndResumeReportMonitorWhoseProgressHasNoData() throws Exception {
        String monitorId = call("POST", "", "{}");
        TaskManager taskManager = context.getBean(TaskManager.class);
        // Wraps a real progress so that `getData` returns null, to check that pause and resume
        // still answer 200 when there is no data.
        TaskProgress<Counter> noData = new DelegatingTaskProgress<Counter>(taskManager.createNewProgress(Counter.class)) {
            @Override
            public Counter getData() {
                return null;
            }
        };
        // Keeps the task running during both requests; `countDown` at the end releases the worker
        // thread.
        CountDownLatch release = new CountDownLatch(1);
        taskManager.submit((String input, TaskProgress<? extends Counter> p) -> {
            release.await();
            return null;
        }, null, noData, monitorId);

        call("GET", "/" + monitorId + "?operation=PAUSE", null);
        assertEquals(200, status);
        call("GET", "/" + monitorId + "?operation=RESUME", null);
        assertEquals(200, status);
        release.countDown();
    }
}
