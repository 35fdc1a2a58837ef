/*
 * Checks two executors. With one thread, the priority executor must run queued tasks highest
 * priority first. `ConcurrentTaskExecutor` must carry the submitting thread's Spring request
 * attributes over to the task on the pool thread, and leave none bound there once the thread ends.
 */
package beldetia.jchem.monitor.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class ExecutorsTest {

    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    @Test
    public void priorityExecutorRunsHigherPrioritiesFirst() throws Exception {
        // One thread, blocked by the first task, so the next three submissions wait in the queue
        // and their order depends only on priority.
        PriorityTaskExecutor executor = new PriorityTaskExecutor(1);
        CountDownLatch busy = new CountDownLatch(1);
        executor.submit(() -> {
            busy.await();
            return null;
        }, 0);
        List<Integer> ran = new CopyOnWriteArrayList<>();
        // Submitted as 1, 5, 3 and expected to run as 5, 3, 1.
        for (int priority : new int[] {1, 5, 3}) {
            executor.submit(() -> ran.add(priority), priority);
        }
        busy.countDown();
        // `shutdown` still lets the queued tasks run; `awaitTermination` waits up to 10 seconds
        // for them.
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(5, 3, 1), ran);
    }

    @Test
    public void concurrentExecutorCarriesSubmittersRequestAttributes() throws Exception {
        AtomicReference<RequestAttributes> leftOnPoolThread = new AtomicReference<>();
        CountDownLatch poolThreadEnded = new CountDownLatch(1);
        // The thread factory wraps the pool's worker, so once the worker loop ends at shutdown,
        // the test can read whatever request attributes remain on that thread.
        ConcurrentTaskExecutor executor = new ConcurrentTaskExecutor(1, worker -> new Thread(() -> {
            worker.run();
            leftOnPoolThread.set(RequestContextHolder.getRequestAttributes());
            poolThreadEnded.countDown();
        }));
        // A proxy whose every method returns null gives a distinct `RequestAttributes` instance;
        // only its identity is compared.
        RequestAttributes attributes = (RequestAttributes) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {RequestAttributes.class}, (proxy, method, args) -> null);
        // `RequestContextHolder` binds the attributes to the test thread only.
        RequestContextHolder.setRequestAttributes(attributes);

        // The task reads the attributes on the pool thread and must get the instance bound on the
        // submitting thread.
        assertSame(attributes, executor.submit(RequestContextHolder::getRequestAttributes).get());
        executor.shutdown();
        poolThreadEnded.await();
        // After the pool thread ends, nothing may be left bound on it.
        assertNull(leftOnPoolThread.get());
    }
}
