/*
 * Tests that async steps let a flow go on at once while the work runs on another thread, that
 * retained completables can be obtained or accumulated later in the flow and time out, that
 * session values are typed and visible from worker threads, and that step-context calls change
 * only the frame of the step that makes them. Every test starts its flow from the shared identity
 * flow `start`. Work on other threads writes to the `events` queue, and `next` reads it, so the
 * assertions check the order in which events arrived.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.Session;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.core.StepContext;
import com.zennenia.flows.core.StepFrame;
import com.zennenia.flows.core.Var;
import com.zennenia.flows.exceptions.AsyncTimeoutException;
import com.zennenia.flows.exceptions.CompletableNotFoundException;
import com.zennenia.flows.steps.Step;
import com.zennenia.flows.steps.StepFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Async steps, the session and the step context.
 */
class AsyncTest {

    private final ExecutionEngine engine = ExecutionEngine.defaultEngine();
    /**
     * Identity step as a flow that each test joins its own steps onto; its frame appears first in
     * traces under the name identity.
     */
    private final Flow<Integer, Integer> start = Step.<Integer>id().toFlow();
    /**
     * Thread-safe queue that async work writes to from other threads; tests read it through next,
     * so they wait for background results instead of racing them.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void configure() {
        // BeforeAll runs once before any test instance is created, so the quiet logger is in place
        // before the engine field is initialised.
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).configure();
    }

    /**
     * Takes n events in arrival order and waits up to five seconds for each. An event that never
     * comes shows as null in the list, so the equality check fails instead of the test hanging.
     */
    private List<String> next(int n) throws InterruptedException {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < n; i++)
            res.add(events.poll(5, TimeUnit.SECONDS));
        return res;
    }

    private static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Test
    void asyncFlowGoesOnAtOnceWhileTheWorkRunsBetweenItsHooksOnAnotherThread() throws Exception {
        // The latch holds the async work until the flow's result has been checked, which shows
        // that the flow returned without waiting for the work.
        CountDownLatch release = new CountDownLatch(1);
        // Caller thread name, compared inside the work to show that the work ran on a different
        // thread.
        String caller = Thread.currentThread().getName();
        Flow<Integer, Integer> flow = start
                .async(x -> events.add("pre " + x),
                        (Integer x) -> {
                            release.await();
                            events.add("work on caller: " + Thread.currentThread().getName().equals(caller));
                            return x * 2;
                        },
                        (x, r) -> events.add("post " + x + " " + r))
                .then(x -> x + 1);

        // The async step passes 3 on unchanged while its work is still blocked, and x + 1 gives 4;
        // the work's own result, 6, never reaches the flow output.
        assertEquals(4, engine.execute(flow, 3).result());
        release.countDown();
        // The pre hook, the work and the post hook run in that order, and the post hook receives
        // both the input 3 and the work's result 3 * 2 = 6.
        assertEquals(List.of("pre 3", "work on caller: false", "post 3 6"), next(3));

        IllegalStateException boom = new IllegalStateException("boom");
        // With a fourth hook, a failing work reports to the error hook with the input and the
        // exception: the first event queued is error 5 boom.
        engine.execute(start.async(x -> { }, (Integer x) -> { throw boom; }, (x, r) -> events.add("post"),
                (x, ex) -> events.add("error " + x + " " + ex.getMessage())), 5);
        assertEquals(List.of("error 5 boom"), next(1));
    }

    @Test
    void asyncStepRunsOnTheCallersExecutor() throws Exception {
        ExecutorService es = Executors.newSingleThreadExecutor(r -> new Thread(r, "callers-pool"));
        try {
            // Given an executor, asyncStep runs the work on it, so the event names the
            // callers-pool thread; the step still passes its input 1 through as the flow result.
            Step<Integer, Integer> step = StepFactory.asyncStep(x -> events.add("pre " + x),
                    (Integer x) -> events.add("work on " + Thread.currentThread().getName()), x -> events.add("post " + x), es);
            assertEquals(1, engine.execute(start.join(step), 1).result());
            assertEquals(List.of("pre 1", "work on callers-pool", "post 1"), next(3));
            // Form that takes only the work, with no hooks.
            engine.execute(start.join(StepFactory.asyncStep((Integer x) -> events.add("plain " + x))), 2);
            assertEquals(List.of("plain 2"), next(1));
        } finally {
            // The test owns this executor, so it shuts it down even when an assertion fails.
            es.shutdownNow();
        }
    }

    @Test
    void retainedCompletableIsMetLaterInTheFlow() throws Exception {
        // slow takes 50 ms, and retainCompletable keeps its pending result under the name slow
        // while the step passes 2 on; meanwhile runs at once and turns 2 into 3.
        Flow<Integer, Integer> retained = start
                .join(StepFactory.completableAsyncStep(Step.lift("slow", (Integer x) -> { sleep(50); return x * 10; }))
                        .retainCompletable("slow"))
                .then("meanwhile", x -> x + 1);

        // obtainCompletable looks up the retained result by name, and waitForCompletion replaces
        // the flow value with it: 2 * 10 = 20, so meanwhile's 3 is dropped.
        assertEquals(20, engine.execute(retained.join(StepFactory.<Integer, Integer>obtainCompletable("slow", Integer.class)
                .waitForCompletion()), 2).result());
        // accumulateCompletable combines the current value with the stored result instead, waiting
        // at most one second: in = 3 and t = 20 give 23.
        assertEquals(23, engine.execute(retained.join(StepFactory.accumulateCompletable("slow", Integer.class,
                (Integer in, Integer t) -> in + t).waitForCompletion(1, TimeUnit.SECONDS)), 2).result());
        // Looking up a name that no step retained ends the run with CompletableNotFoundException
        // as its error.
        assertInstanceOf(CompletableNotFoundException.class, engine.execute(start.join(
                StepFactory.<Integer, Integer>obtainCompletable("never", Integer.class).waitForCompletion()), 1).error());
    }

    @Test
    void waitingForACompletableKeepsTheTraceAndTimesOut() throws Exception {
        // Waiting directly on a completable async step: 1 + 1 = 2, doubled to 4, and the async
        // step's frame joins the trace under its lifted name.
        ExecutionResult<Integer> res = engine.execute(start.then("before", x -> x + 1)
                .join(StepFactory.completableAsyncStep(Step.lift("async-work", (Integer x) -> x * 2)).waitForCompletion()), 1);
        assertEquals(4, res.result());
        assertEquals(List.of("identity", "before", "async-work"), LinearFlowTest.names(res));

        List<AsyncTimeoutException> timeouts = new ArrayList<>();
        // The work sleeps two seconds but the wait allows 50 ms. The run fails with
        // AsyncTimeoutException, and onTimeout receives that same instance, as assertSame checks.
        ExecutionResult<Integer> late = engine.execute(start.join(StepFactory.completableAsyncStep((Integer x) -> { sleep(2000); return x; })
                .waitForCompletion(50, TimeUnit.MILLISECONDS, 10).onTimeout(timeouts::add)), 1);
        assertInstanceOf(AsyncTimeoutException.class, late.error());
        assertSame(late.error(), timeouts.get(0));

        // The same timeout, reached through a completable that was retained and then obtained by
        // name; the listener list then holds one exception for each run that timed out.
        ExecutionResult<Integer> lateRetained = engine.execute(start
                .join(StepFactory.completableAsyncStep((Integer x) -> { sleep(2000); return x; }).retainCompletable("late"))
                .join(StepFactory.<Integer, Integer>obtainCompletable("late", Integer.class)
                        .waitForCompletion(50, TimeUnit.MILLISECONDS).onTimeout(timeouts::add)), 1);
        assertInstanceOf(AsyncTimeoutException.class, lateRetained.error());
        assertEquals(2, timeouts.size());
    }

    @Test
    void sessionValuesAreTypedAndReachPartsOnOtherThreads() throws Exception {
        // Session values set on the test thread. A typed getter gives null when the stored type
        // differs, as getLong on the Integer n shows. A default is returned for a missing name and
        // also, as the Long default for n shows, when the type does not match.
        Session.set("name", "ann");
        Session.set(Var.of("n", 5), Var.of("d", 2.5));
        assertEquals("ann", Session.get("name"));
        assertEquals(5, Session.getInt("n"));
        assertEquals(2.5, Session.getDouble("d"));
        assertNull(Session.getLong("n"));
        assertEquals(7, Session.getInt("missing", 7));
        assertEquals(0L, Session.get("n", 0L));
        assertThrows(IllegalStateException.class, () -> Session.getOrThrow("missing", String.class, new IllegalStateException()));
        // evictInt returns the removed value, and the next read finds nothing.
        assertEquals(5, Session.evictInt("n"));
        assertNull(Session.getInt("n"));
        // Evicting d as a String returns null because d holds a Double, yet d is still removed, so
        // the next getDouble is null as well.
        assertNull(Session.evict("d", String.class));
        assertNull(Session.getDouble("d"));

        // Both parallel parts read name = ann, which was set on the test thread. Their results
        // come back in any order, so they are sorted before comparing: "ann" + -1 gives ann-1 and
        // "ann" + 1 gives ann1.
        ExecutionResult<List<String>> parts = engine.execute(StepFactory.newParallelStep("p", 2)
                .add((Integer x) -> Session.get("name") + x).add(x -> Session.get("name") + -x).successResults().toFlow(), 1);
        assertEquals(List.of("ann-1", "ann1"), parts.result().stream().sorted().collect(Collectors.toList()));

        Thread caller = Thread.currentThread();
        // Async work on another thread also sees the session value set on the test thread.
        engine.execute(start.async((Integer x) -> events.add(Session.get("name") + " on caller: " + (Thread.currentThread() == caller))), 1);
        assertEquals(List.of("ann on caller: false"), next(1));
    }

    @Test
    void stepContextShowsInItsOwnFrameOnly() {
        IllegalStateException noted = new IllegalStateException("noted");
        // stepName renames the current frame and logInputs replaces its recorded input with the
        // joined arguments. Log calls pile up in order, logValueChanges values join into the
        // frame's output, and error attaches an exception while the step still returns 1 + 1 = 2.
        Flow<Integer, Integer> flow = Step.lift("raw", (Integer x) -> {
            StepContext.stepName("custom").logInputs("a", x);
            StepContext.log("first");
            StepContext.log("second");
            StepContext.logValueChanges("v1");
            StepContext.logValueChanges("v2");
            StepContext.error(noted);
            return x + 1;
        }).toFlow().then("next", x -> x);

        ExecutionResult<Integer> res = engine.execute(flow, 1);
        List<StepFrame> frames = new ArrayList<>();
        // recordExecution gives the frames in run order, so the raw step, renamed to custom, is
        // first.
        res.recordExecution(frames::addAll);

        assertEquals(2, res.result());
        StepFrame custom = frames.get(0);
        assertEquals("custom", custom.name());
        assertEquals("a,1", custom.input());
        assertEquals(List.of("first", "second"), custom.logs());
        assertEquals("v1,v2", custom.output());
        assertSame(noted, custom.error());
        // The following frame records its real input, the raw step's output 2, and none of the
        // context calls carry over into it.
        StepFrame next = frames.get(1);
        assertEquals("next", next.name());
        assertEquals("2", next.input());
        assertTrue(next.logs().isEmpty());
        assertNull(next.error());
        assertNotEquals("v1,v2", next.output());
    }
}
