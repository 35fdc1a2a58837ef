/*
 * Sends exceptions thrown by Guava EventBus subscribers to an SLF4J logger at error level, named
 * after the EventBus class plus a caller-given identifier.
 */
package beldetia.jchem.monitor.util;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLF4JSubscriberExceptionHandler implements SubscriberExceptionHandler {
    private final Logger logger;

    public SLF4JSubscriberExceptionHandler(String identifier) {
        // A null identifier fails here with NullPointerException, before any logger is created.
        this.logger = LoggerFactory.getLogger(EventBus.class.getName() + "." + Preconditions.checkNotNull(identifier));
    }

    public void handleException(Throwable exception, SubscriberExceptionContext context) {
        // The exception comes after the three placeholder values, so SLF4J logs it with its stack
        // trace.
        this.logger.error("Could not dispatch event: {} to {}: {}", context.getSubscriber(),
                context.getSubscriberMethod(), exception.getMessage(), exception);
    }
}
