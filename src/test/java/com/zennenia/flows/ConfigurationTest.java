/*
 * Tests the process-wide configuration set once in BeforeAll with its logger, retry context and
 * error notifier, and checks that a later configure call does not replace it. It also tests a
 * custom engine's logger and its pre and post hooks around a retried step, and the background
 * notifier thread that erase stops. The tests run in their declared order because the last one
 * erases the configuration the earlier ones read. All of them share the static LOGS and NOTIFIED
 * collections that the configured callbacks fill.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.steps.Step;
import com.zennenia.flows.steps.StepFactory;
import com.zennenia.lambda.util.retry.RetryContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Configuration, the error notifier and engine hooks.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigurationTest {

    private static final List<String> LOGS = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so the test can check that the configured instance holds this exact object.
     */
    private static final RetryContext RETRY = new RetryContext(2, 10, d -> d);
    /**
     * The notifier runs on another thread, so each entry carries the exception together with the
     * thread it ran on, and the blocking queue lets the test wait for it.
     */
    private static final BlockingQueue<Object[]> NOTIFIED = new LinkedBlockingQueue<>();

    @BeforeAll
    static void configure() {
        SjfConfiguration.defaultConfiguration()
                .withDefaultLogger(LOGS::add)
                .withDefaultRetryContext(RETRY)
                .withDefaultErrorNotifier(ex -> NOTIFIED.add(new Object[]{ex, Thread.currentThread()}))
                .configure();
    }

    @Test
    @Order(1)
    void configuredInstanceKeepsWhatWasSetAndLaterConfigurationsAreIgnored() {
        SjfConfiguration conf = SjfConfiguration.configuredInstance();
        assertNotNull(conf);
        assertSame(RETRY, conf.defaultRetryContext());
        conf.defaultLogger().consume("hello");
        assertTrue(LOGS.contains("hello"));
        // Configuring logs a message naming the in-memory bookmark store.
        assertTrue(LOGS.stream().anyMatch(m -> m.contains("In-Memory BookmarkStore")));

        // A second configure with another retry context is ignored: the same instance is returned,
        // and the default engine still runs a flow (1 + 1 = 2).
        SjfConfiguration.defaultConfiguration().withDefaultRetryContext(new RetryContext(9, 1, d -> d)).configure();
        assertSame(conf, SjfConfiguration.configuredInstance());
        assertEquals(2, ExecutionEngine.defaultEngine().execute(Step.lift((Integer x) -> x + 1).toFlow(), 1).result());
    }

    @Test
    @Order(2)
    void customEngineLogsAndRunsItsHooksInOrder() {
        List<String> logs = new CopyOnWriteArrayList<>();
        List<String> pre = new CopyOnWriteArrayList<>();
        List<String> post = new CopyOnWriteArrayList<>();
        ExecutionEngine engine = ExecutionEngine.custom()
                .withLogger(logs::add)
                .addPreHooks((name, in) -> pre.add("1:" + name + "=" + in))
                .addPreHooks((name, in) -> pre.add("2:" + name + "=" + in))
                .addPostHooks(frame -> post.add(frame.name() + "->" + frame.output()))
                .getEngine();
        // An array, so that the lambda can change the try count.
        int[] tries = {0};
        Flow<Integer, Integer> flow = Step.lift("a", (Integer x) -> x + 1).toFlow()
                .join(StepFactory.retryableStep(Step.lift("flaky", (Integer x) -> {
                    if (tries[0]++ == 0) throw new IllegalStateException("first try");
                    return x * 10;
                }), new RetryContext(1, 1, d -> d)));

        ExecutionResult<Integer> res = engine.execute(flow, 1);

        assertEquals(20, res.result());
        // Pre hooks run in the order added before every attempt: a with 1, then flaky with 2
        // twice, once for the failing try and once for the retry. The post hooks record only a → 2
        // and flaky → 2 * 10 = 20, so the failed attempt leaves no post entry.
        assertEquals(List.of("1:a=1", "2:a=1", "1:flaky=2", "2:flaky=2", "1:flaky=2", "2:flaky=2"), pre);
        assertEquals(List.of("a->2", "flaky->20"), post);
        // The custom engine's logger receives the retry message, which gives the attempt number
        // and the delay.
        assertTrue(logs.contains("Step 'flaky' - Retrying 1 after 1 millis..."));
    }

    @Test
    @Order(3)
    void failingStepReachesTheNotifierInTheBackgroundUntilErase() throws InterruptedException {
        IllegalStateException boom = new IllegalStateException("boom");
        NOTIFIED.clear();
        ExecutionResult<Integer> res = ExecutionEngine.defaultEngine()
                .execute(Step.<Integer, Integer>lift("fails", x -> { throw boom; }).toFlow(), 1);
        assertSame(boom, res.error());

        // The failure reaches the notifier on a background thread, so the test waits up to five
        // seconds and checks that it was a different thread.
        Object[] notified = NOTIFIED.poll(5, TimeUnit.SECONDS);
        assertNotNull(notified);
        assertSame(boom, notified[0]);
        Thread notifierThread = (Thread) notified[1];
        assertNotSame(Thread.currentThread(), notifierThread);
        assertTrue(LOGS.stream().anyMatch(m -> m.contains("Notifying application about exception type 'IllegalStateException'")));

        // erase stops the notifier thread; join waits up to five seconds before the test checks
        // that the thread has ended.
        SjfConfiguration.configuredInstance().erase();
        notifierThread.join(5000);
        assertFalse(notifierThread.isAlive());
    }
}
