/*
 * Builds the Spring context for the monitor: it scans the services package, imports the task
 * manager, and defines one event bus and three thread pools as beans. `start` takes the context's
 * `MonitorService` bean and serves it through Jersey on the JDK HTTP server. `main` builds the
 * context, starts the server on the port given as the first argument (8080 if none is given), then
 * logs the port actually bound. The context must exist before `start` is called, because `start`
 * looks the service up in it.
 */
package beldetia.jchem.monitor;

import beldetia.jchem.monitor.taskmanager.TaskManagerImpl;
import beldetia.jchem.monitor.util.SLF4JSubscriberExceptionHandler;
import beldetia.jchem.monitor.util.concurrent.ConcurrentTaskExecutor;
import beldetia.jchem.ws2common.services.MonitorService;

import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Creates the task manager, its event bus and executors, and serves the monitor service over HTTP.
 */
@Configuration
@ComponentScan("beldetia.jchem.monitor.services")
@Import(TaskManagerImpl.class)
public class MonitorApplication {

    private static final Logger LOG = LoggerFactory.getLogger(MonitorApplication.class);

    @Bean
    public EventBus eventBus() {
        // Guava's `EventBus` hands any exception a subscriber throws to this handler, so one
        // failing listener doesn't stop the other subscribers from being called.
        return new EventBus(new SLF4JSubscriberExceptionHandler("progress"));
    }

    /**
     * All three pools share the type `ListeningExecutorService`, so code that injects by type
     * alone sees three candidates and has to choose one by bean name.
     */
    @Bean
    public ListeningExecutorService backgroundTaskExecutor() {
        return new ConcurrentTaskExecutor("background-task-%d");
    }

    @Bean
    public ListeningExecutorService backgroundTaskExecutor2() {
        return new ConcurrentTaskExecutor("background-task2-%d");
    }

    @Bean
    public ListeningExecutorService backgroundTaskExecutor3() {
        return new ConcurrentTaskExecutor("background-task3-%d");
    }

    /**
     * Serves the context's MonitorService at uri; port 0 takes a free port.
     */
    public static HttpServer start(ApplicationContext context, URI uri) {
        // Registering the bean instance rather than its class makes Jersey serve the Spring-built
        // object with its injected dependencies, instead of creating its own.
        ResourceConfig config = new ResourceConfig().register(context.getBean(MonitorService.class));
        // The factory starts the server at once. When the URI gives port 0, the port actually
        // bound is known only from the returned server's address.
        return JdkHttpServerFactory.createHttpServer(uri, config);
    }

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MonitorApplication.class);
        // With no argument the server listens on 8080; any text given is spliced into the URI
        // unchecked, so a bad value fails in `URI.create` or the bind.
        String port = args.length > 0 ? args[0] : "8080";
        HttpServer server = start(context, URI.create("http://localhost:" + port + "/"));
        // Logs the bound port, not the argument, so the message is also correct when port 0 was
        // asked for.
        LOG.info("monitor service at http://localhost:{}/monitor", server.getAddress().getPort());
    }
}
