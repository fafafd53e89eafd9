/*
 * Tests retries on single steps, on retryable scopes of a flow, and on forks and iterators inside
 * a scope. The calls map counts invocations per name, so each test can check how often a wrapped
 * function ran. flaky and throwsOnFirstCall fail only on the first call for their name, so with
 * one retry (ONCE) they succeed on the second call. Each test instance starts with an empty map
 * under JUnit's default per-method lifecycle.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.exceptions.FlowBreakException;
import com.zennenia.flows.steps.Step;
import com.zennenia.flows.steps.StepFactory;
import com.zennenia.lambda.executable.Executable;
import com.zennenia.lambda.util.retry.RetryContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Retries.
 */
class RetryTest {

    /**
     * One retry with a delay of 1 that the function leaves unchanged. The first test shows the
     * pattern: RetryContext(3, 20, d -> d * 2) gives 4 calls spaced at least 20, 40 and 80 ms
     * apart.
     */
    private static final RetryContext ONCE = new RetryContext(1, 1, d -> d);

    private final ExecutionEngine engine = ExecutionEngine.defaultEngine();
    /**
     * Parallel steps call flaky from several threads, and computeIfAbsent on a ConcurrentHashMap
     * creates each counter atomically.
     */
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

    @BeforeAll
    static void configure() {
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).configure();
    }

    /**
     * Reads a count without changing it; a name never called gives 0.
     */
    private int calls(String name) {
        return calls.computeIfAbsent(name, k -> new AtomicInteger()).get();
    }

    private boolean firstCall(String name) {
        // The atomic increment lets only one caller per name see 1, even across threads.
        return calls.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet() == 1;
    }

    /**
     * Fails on its first call only.
     */
    private <T, R> Executable<T, R> flaky(String name, Executable<T, R> e) {
        return x -> {
            if (firstCall(name)) throw new IllegalStateException(name);
            return e.execute(x);
        };
    }

    /**
     * Fails the first call for the name and then returns the given value, for use as a predicate
     * in breakIf and continueIf.
     */
    private boolean throwsOnFirstCall(String name, boolean value) {
        if (firstCall(name)) throw new IllegalStateException(name);
        return value;
    }

    private static <T> List<T> results(List<ExecutionResult<T>> l) {
        return l.stream().map(ExecutionResult::result).collect(Collectors.toList());
    }

    @Test
    void failingStepIsRetriedUpToTheCountWithGrowingDelaysThenFails() {
        List<Long> times = new ArrayList<>();
        IllegalStateException boom = new IllegalStateException("boom");
        Flow<Integer, Integer> flow = StepFactory.retryableStep(Step.<Integer, Integer>lift("always", x -> {
            times.add(System.currentTimeMillis());
            throw boom;
        }), new RetryContext(3, 20, d -> d * 2)).toFlow();

        ExecutionResult<Integer> res = engine.execute(flow, 1);

        assertSame(boom, res.error());
        // One first call plus three retries gives four calls, and the delays double from 20 ms to
        // 40 ms to 80 ms.
        assertEquals(4, times.size());
        assertTrue(times.get(1) - times.get(0) >= 20);
        assertTrue(times.get(2) - times.get(1) >= 40);
        assertTrue(times.get(3) - times.get(2) >= 80);
        // The retries leave a single frame for the step.
        assertEquals(List.of("always"), LinearFlowTest.names(res));
    }

    @Test
    void stepSucceedingOnALaterTryGivesItsResultAndFlowBreakIsNotRetried() {
        Flow<Integer, Integer> flow = StepFactory.retryableStep(flaky("later", (Integer x) -> x + 1), ONCE).toFlow();
        // The first call throws; the one retry gives 1 + 1 = 2, after two calls.
        assertEquals(2, engine.execute(flow, 1).result());
        assertEquals(2, calls("later"));

        Flow<Integer, Integer> broken = StepFactory.retryableStep(Step.<Integer, Integer>lift("break", x -> {
            firstCall("break");
            throw new FlowBreakException("stop");
        }), ONCE).toFlow();
        assertInstanceOf(FlowBreakException.class, engine.execute(broken, 1).error());
        // A FlowBreakException is not retried, so the step runs only once.
        assertEquals(1, calls("break"));
    }

    @Test
    void retryableFlowRetriesEveryStepItAppendsUntilTheScopeEnds() {
        // Value trace: 1 becomes 2 (then), 4 (map), 5 (flatten), stays 5 (record), becomes 6
        // (when, since 5 > 0), passes breakIf and continueIf, then becomes 7 (join). Every step
        // from then to join fails once and is retried inside the scope. "after" lies outside the
        // scope, so its first failure ends the first run.
        Flow<Integer, Integer> flow = Step.<Integer>id().toFlow().beginRetryableScope(ONCE)
                .then("then", flaky("then", x -> x + 1))
                .map(x -> x * 2)
                .flatten(x -> Step.lift("inner", flaky("flatten", (Integer y) -> y + 1)))
                .record(x -> flaky("record", y -> y).execute(x))
                .when(x -> x > 0).then(flaky("when", x -> x + 1))
                .breakIf(x -> throwsOnFirstCall("breakIf", false), new IllegalStateException("breakIf"))
                .continueIf(x -> throwsOnFirstCall("continueIf", true), "continueIf")
                .join(Step.lift("join", flaky("join", x -> x + 1)))
                .endRetryableScope()
                .then("after", flaky("after", x -> x));

        ExecutionResult<Integer> res = engine.execute(flow, 1);

        assertInstanceOf(IllegalStateException.class, res.error());
        assertEquals("after", res.error().getMessage());
        for (String name : List.of("then", "flatten", "record", "when", "join", "breakIf", "continueIf"))
            assertEquals(2, calls(name), name);
        assertEquals(1, calls("after"));
        // On the second run every name is past its first call, so nothing fails and the flow gives
        // 7.
        assertEquals(7, engine.execute(flow, 1).result());
    }

    @Test
    void retryableScopeMapsAndPassesOnAFlowBreak() {
        RetryableFlow<Integer, Integer> scope = Step.<Integer>id().toFlow().beginRetryableScope(ONCE);
        assertEquals(2, engine.execute(scope.map(x -> x + 1), 1).result());
        // A FlowBreakException from Step.err inside a scope passes through unretried, with its
        // message.
        ExecutionResult<Integer> broken = engine.execute(scope.join(Step.err("e")), 1);
        assertInstanceOf(FlowBreakException.class, broken.error());
        assertEquals("e", broken.error().getMessage());
    }

    @Test
    void retryableStepBecomesARetryableFlow() {
        // 2 * 3 gives 6 after one retry, so the step ran twice.
        RetryableFlow<Integer, Integer> flow = StepFactory.retryableStep(flaky("step", (Integer x) -> x * 3), ONCE)
                .toRetryableFlow();
        assertEquals(6, engine.execute(flow, 2).result());
        assertEquals(2, calls("step"));
    }

    @Test
    void forksAndIteratorsInARetryableFlowAreRetriedPartByPart() {
        RetryableFlow<Integer, Integer> scope = Step.<Integer>id().toFlow().beginRetryableScope(ONCE);

        // Each serial part fails once and is retried on its own: 1 + 1 = 2 and 1 + 2 = 3.
        ExecutionResult<List<ExecutionResult<Integer>>> serial = engine.execute(scope.join(StepFactory.newSerialStep("s")
                .add(flaky("s1", (Integer x) -> x + 1))
                .add(flaky("s2", x -> x + 2))), 1);
        assertEquals(List.of(2, 3), results(serial.result()));

        ExecutionResult<List<ExecutionResult<Integer>>> iterated = engine.execute(scope
                .map(x -> List.of(x, x + 1))
                .join(StepFactory.newIteratorStep("it").iterate((Integer x) -> {
                    // Each element has its own name ("it1", "it2"), so each fails once and is
                    // retried before giving 10 and 20.
                    if (firstCall("it" + x)) throw new IllegalStateException();
                    return x * 10;
                })), 1);
        assertEquals(List.of(10, 20), results(iterated.result()));

        ExecutionResult<List<ExecutionResult<Integer>>> split = engine.execute(scope
                .join(StepFactory.newSpliteratorStep("sp").<Integer>fork(2).parallelIterate(flaky("sp", (Integer x) -> x), 2)), 5);
        assertEquals(List.of(5, 5), results(split.result()));
        // Both parts share the name "sp", so only the first call overall fails. Its retry plus the
        // other part's call gives 3 calls, not 4.
        assertEquals(3, calls("sp"));
    }

    @Test
    void parallelPartsThatRecordNoFrameKeepTheirResults() {
        ExecutionResult<List<Exception>> forked = engine.execute(StepFactory.newParallelStep("p", 2)
                .add((Integer x) -> x + 1)
                .add(Step.err("boom"))
                .failureResults(), 1);
        // failureResults keeps only the exceptions of failed parts: the err part gives "boom", and
        // the x + 1 part gives nothing.
        assertEquals(List.of("boom"), forked.result().stream().map(Exception::getMessage).collect(Collectors.toList()));

        ExecutionResult<List<Exception>> iterated = engine.execute(StepFactory.newIteratorStep("pi")
                .<Integer, Integer>parallelIterate(Step.err("boom"), 2)
                .failureResults(), List.of(1, 2));
        // Both elements fail, so two exceptions come back.
        assertEquals(2, iterated.result().size());
    }
}
