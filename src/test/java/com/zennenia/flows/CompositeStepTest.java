/*
 * Tests composite steps built with StepFactory: conditional branches, key matching, serial and
 * parallel parts with their result selectors, iteration over lists, split and fork, and repeat
 * with counts, conditions, intervals and a step chosen for each run. The run helper wraps one step
 * as a flow. The sorted helper orders the per-element results of parallel or iterated steps, which
 * can arrive in any order, before they are compared.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.exceptions.PatternExhaustedException;
import com.zennenia.flows.exceptions.StepSkipException;
import com.zennenia.flows.steps.SerialStep;
import com.zennenia.flows.steps.Step;
import com.zennenia.flows.steps.StepFactory;
import com.zennenia.lambda.tuples.Couple;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pattern, matching, fork, iteration, split and repeat steps.
 */
class CompositeStepTest {

    private final ExecutionEngine engine = ExecutionEngine.defaultEngine();

    @BeforeAll
    static void configure() {
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).configure();
    }

    private <I, O> ExecutionResult<O> run(Step<I, O> step, I input) {
        return engine.execute(step.toFlow(), input);
    }

    /**
     * Takes the value out of each inner ExecutionResult and sorts the values, so the assertions do
     * not depend on the order in which parts finished.
     */
    private static <T> List<T> sorted(ExecutionResult<List<ExecutionResult<T>>> res) {
        return res.result().stream().map(ExecutionResult::result).sorted().collect(Collectors.toList());
    }

    @Test
    void patternStepRunsTheFirstBranchThatHoldsOrOtherwise() {
        // Branches are tried in order and the first that holds wins: 5 matches x > 0 before x > 3
        // is tried. -1 reaches x < 0, and 0 matches no condition, so otherwise gives zero.
        Step<Integer, String> sign = StepFactory.newConditionalStep("sign")
                .when((Integer x) -> x > 0).then(x -> "positive")
                .when(x -> x > 3).then(x -> "big")
                .when(x -> x < 0).then(x -> "negative")
                .otherwise(x -> "zero");
        assertEquals("positive", run(sign, 5).result());
        assertEquals("negative", run(sign, -1).result());
        assertEquals("zero", run(sign, 0).result());
    }

    @Test
    void patternStepWithoutOtherwiseIsExhaustedAndAThrowingConditionFailsIt() {
        // With no otherwise, an input that matches no branch ends the run with
        // PatternExhaustedException as its error.
        Step<Integer, String> positive = StepFactory.newConditionalStep("pos")
                .when((Integer x) -> x > 0).then(x -> "positive");
        assertInstanceOf(PatternExhaustedException.class, run(positive, 0).error());

        IllegalStateException boom = new IllegalStateException("boom");
        // A condition that throws fails the step with that exception; the otherwise branch is not
        // used.
        Step<Integer, String> throwing = StepFactory.newConditionalStep("throwing")
                .when((Integer x) -> { throw boom; }).then(x -> "never")
                .otherwise(x -> "otherwise");
        assertEquals(boom, run(throwing, 1).error());
    }

    @Test
    void matchingStepRunsTheStepOfTheMatchedKey() {
        // match with or puts several keys on one branch: b takes the first branch, c the second,
        // and z none, so otherwise gives 0.
        Step<String, Integer> byKey = StepFactory.newComparableStep("keys")
                .match("a").or("b").then((String s) -> 1)
                .match("c").then(s -> 3)
                .otherwise(s -> 0);
        assertEquals(1, run(byKey, "b").result());
        assertEquals(3, run(byKey, "c").result());
        assertEquals(0, run(byKey, "z").result());

        // on maps the input to a key before matching: length 1 matches, while length 2 has no
        // branch and no otherwise, so the run is exhausted.
        Step<String, String> byLength = StepFactory.newComparableStep("length")
                .on(String::length).match(1).then((String s) -> "one");
        assertEquals("one", run(byLength, "x").result());
        assertInstanceOf(PatternExhaustedException.class, run(byLength, "xy").error());
    }

    @Test
    void serialStepGivesEveryPartTheInputInOrderAndMerges() {
        List<String> order = new ArrayList<>();
        IllegalStateException boom = new IllegalStateException("boom");
        // Every part receives the original input 1, not the previous part's output, and parts run
        // in the order added; the failing b does not stop c.
        SerialStep<Integer, Integer> serial = StepFactory.newSerialStep("serial")
                .add((Integer x) -> { order.add("a" + x); return x + 1; })
                .add(x -> { order.add("b" + x); throw boom; })
                .add(x -> { order.add("c" + x); return x * 10; });

        // successResults keeps the outputs 1 + 1 = 2 and 1 * 10 = 10 in part order, and
        // failureResults keeps only boom.
        assertEquals(List.of(2, 10), run(serial.successResults(), 1).result());
        assertEquals(List.of("a1", "b1", "c1"), order);
        assertEquals(List.of(boom), run(serial.failureResults(), 1).result());
        // end gives all three part results. merge sees the input and that list, giving 1:3, and
        // mergeSuccesses gives 1 + 2 + 10 = 13.
        assertEquals(3, run(serial.end(), 1).result().size());
        assertEquals("1:3", run(serial.merge((in, l) -> in + ":" + l.size()), 1).result());
        assertEquals(13, run(serial.mergeSuccesses((in, l) -> in + l.get(0) + l.get(1)), 1).result());
        assertEquals("boom", run(serial.mergeFailures((in, l) -> l.get(0).getMessage()), 1).result());
    }

    @Test
    void failFastSerialStepSkipsTheRestAfterAFailure() {
        List<Integer> ran = new ArrayList<>();
        // A part added with true stops the rest once it fails. Each skipped part still counts as a
        // failure, given as StepSkipException, so two parts yield two errors and the second part
        // never runs.
        Step<Integer, List<Exception>> failures = StepFactory.newSerialStep("fast")
                .add(true, (Integer x) -> { throw new IllegalStateException("first"); })
                .add(x -> { ran.add(x); return x; })
                .failureResults();

        List<Exception> errors = run(failures, 1).result();

        assertTrue(ran.isEmpty());
        assertEquals(2, errors.size());
        assertInstanceOf(StepSkipException.class, errors.get(1));
    }

    @Test
    void parallelStepRunsEveryPartAndLeavesACallersExecutorRunning() {
        ExecutorService es = Executors.newFixedThreadPool(2);
        try {
            // The plain form, the form with a number and the form with a caller's executor all run
            // every part; each part adds its own amount to 1.
            assertEquals(List.of(2, 3), sorted(run(StepFactory.newParallelStep("p").add((Integer x) -> x + 1).add(x -> x + 2), 1)));
            assertEquals(List.of(2, 3, 4), sorted(run(StepFactory.newParallelStep("p", 2)
                    .add((Integer x) -> x + 1).add(x -> x + 2).add(x -> x + 3), 1)));
            assertEquals(List.of(2, 3), sorted(run(StepFactory.newParallelStep("p", es).add((Integer x) -> x + 1).add(x -> x + 2), 1)));
            // The parallel step leaves a caller's executor running; only the test shuts it down.
            assertFalse(es.isShutdown());
        } finally {
            es.shutdownNow();
        }
    }

    @Test
    void iteratorStepRunsTheStepForEachElement() {
        List<Integer> input = List.of(1, 2, 3);
        // The step runs on each element of the list and gives one result per element.
        assertEquals(List.of(10, 20, 30), sorted(run(StepFactory.newIteratorStep("it").iterate((Integer x) -> x * 10), input)));

        // Element 1 succeeds. Element 2 fails with two, and because of true, element 3 is skipped
        // and reported as StepSkipException.
        List<Exception> failures = run(StepFactory.newIteratorStep("it").iterate(true, (Integer x) -> {
            if (x == 2) throw new IllegalStateException("two");
            return x;
        }).failureResults(), input).result();
        assertEquals("two", failures.get(0).getMessage());
        assertInstanceOf(StepSkipException.class, failures.get(1));

        ExecutorService es = Executors.newSingleThreadExecutor();
        try {
            // parallelIterate, given a number or a caller's executor, gives the same results as
            // plain iteration, and again the executor is not shut down.
            assertEquals(List.of(2, 3, 4), sorted(run(StepFactory.newIteratorStep("pi").parallelIterate((Integer x) -> x + 1, 2), input)));
            assertEquals(List.of(2, 3, 4), sorted(run(StepFactory.newIteratorStep("pi").parallelIterate((Integer x) -> x + 1, es), input)));
            assertFalse(es.isShutdown());
        } finally {
            es.shutdownNow();
        }
    }

    @Test
    void spliteratorStepSplitsThenIterates() {
        // split turns the input into a list that is then iterated, so a,b,c gives A, B and C.
        assertEquals(List.of("A", "B", "C"), sorted(run(StepFactory.newSpliteratorStep("split")
                .split((String s) -> Arrays.asList(s.split(","))).iterate((String s) -> s.toUpperCase()), "a,b,c")));
        // fork(3) hands the same input to three runs, so 7 appears three times.
        assertEquals(List.of(7, 7, 7), sorted(run(StepFactory.newSpliteratorStep("fork")
                .<Integer>fork(3).parallelIterate((Integer x) -> x, 2), 7)));
        // indices(3) ignores the input and yields 1, 2 and 3, so the indices start at 1.
        assertEquals(List.of(1, 2, 3), sorted(run(StepFactory.newSpliteratorStep("indices")
                .<String>indices(3).iterate((Integer i) -> i), "ignored")));
        // indexedFork(2) pairs each index with the input, giving 1:x and 2:x.
        assertEquals(List.of("1:x", "2:x"), sorted(run(StepFactory.newSpliteratorStep("indexed")
                .<String>indexedFork(2).parallelIterate((Couple<Integer, String> c) -> c.first() + ":" + c.second()), "x")));
    }

    @Test
    void repeatRunsTheGivenTimesAtLeastOnce() {
        AtomicInteger runs = new AtomicInteger();
        // Without accumulate, each run gets the original input 10, so the result is 10 plus the
        // last count: 10 + 3 = 13. If the output were fed back, the result would be 16.
        Step<Integer, Integer> thrice = StepFactory.repeatableStep("r")
                .repeat((Integer x) -> x + runs.incrementAndGet()).times(3);
        assertEquals(3 + 10, run(thrice, 10).result());
        assertEquals(3, runs.get());

        runs.set(0);
        // times(0) still runs the step once.
        run(StepFactory.repeatableStep("r").repeat((Integer x) -> runs.incrementAndGet()).times(0), 1);
        assertEquals(1, runs.get());
    }

    @Test
    void repeatAccumulatesUntilTheConditionOrTheCountAndStopsOnFailure() {
        // accumulate feeds each output back as the next input: 3 becomes 6, 12 and 24, and the
        // repeat stops at the first output of 20 or more.
        Step<Integer, Integer> untilBig = StepFactory.repeatableStep("r")
                .repeat((Integer x) -> x * 2).accumulate((in, out) -> out).until((in, out) -> out >= 20);
        assertEquals(24, run(untilBig, 3).result());

        Step<Integer, Integer> bounded = StepFactory.repeatableStep("r")
                .repeat((Integer x) -> x + 1).accumulate((in, out) -> out).timesOrUntil(2, (in, out) -> out > 100);
        assertEquals(3, run(bounded, 1).result());

        AtomicInteger runs = new AtomicInteger();
        // A failure on the second of five runs ends the repeat with that error, and no further
        // runs happen.
        Step<Integer, Integer> failing = StepFactory.repeatableStep("r").repeat((Integer x) -> {
            if (runs.incrementAndGet() == 2) throw new IllegalStateException("second");
            return x;
        }).times(5);
        assertEquals("second", run(failing, 1).error().getMessage());
        assertEquals(2, runs.get());
    }

    @Test
    void repeatWithIntervalPausesBetweenRunsAndFlatRepeatChoosesTheStep() {
        List<Long> times = new CopyOnWriteArrayList<>();
        // Three runs leave two 30 ms pauses, so at least 60 ms pass between the first run and the
        // last.
        Step<Integer, Integer> paced = StepFactory.repeatableStep("r")
                .repeat((Integer x) -> { times.add(System.currentTimeMillis()); return x; })
                .withInterval(30, TimeUnit.MILLISECONDS).times(3);
        run(paced, 1);
        assertEquals(3, times.size());
        assertTrue(times.get(2) - times.get(0) >= 60);

        times.clear();
        // The interval function gives each pause from the one before it, so 20 ms becomes 40 ms
        // and the gap between the second and third runs is at least 40. The outputs 1, 2 and 3
        // stop the repeat at 3.
        Step<Integer, Integer> growing = StepFactory.repeatableStep("r")
                .repeat((Integer x) -> { times.add(System.currentTimeMillis()); return x + 1; })
                .withInterval(20, d -> d * 2).accumulate((in, out) -> out).until((in, out) -> out >= 3);
        assertEquals(3, run(growing, 0).result());
        assertTrue(times.get(2) - times.get(1) >= 40);

        // The step is chosen anew from each run's input. From 0, three runs of + 1 give 3. From 5,
        // every run takes + 100, giving 105, 205 and then 305.
        Step<Integer, Integer> flat = StepFactory.repeatableStep("r")
                .flatRepeat((Integer x) -> x < 5 ? Step.lift((Integer y) -> y + 1) : Step.lift((Integer y) -> y + 100))
                .accumulate((in, out) -> out).times(3);
        assertEquals(3, run(flat, 0).result());
        assertEquals(305, run(flat, 5).result());
    }
}
