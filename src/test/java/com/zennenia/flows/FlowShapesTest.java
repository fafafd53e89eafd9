/*
 * Exercises the flow builder's branches, guards, pauses, error handlers and lifted steps, and the
 * ExecutionResult API. Each test builds a small flow on the identity flow `start`, runs it through
 * `run` on the shared engine, and checks the result or the error. Some tests also check side
 * effects that record or error callbacks add to local lists. The configuration is installed once
 * before all tests, with a logger that drops every message.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.exceptions.FlowBreakException;
import com.zennenia.flows.steps.Step;
import com.zennenia.flows.steps.StepFactory;
import com.zennenia.lambda.monadic.exception.FilteredOutException;
import com.zennenia.lambda.util.Either;
import com.zennenia.lambda.util.Try;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Branches, guards, pauses, error handling, step shapes and results.
 */
class FlowShapesTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * engine and its own `start` flow.
     */
    private final ExecutionEngine engine = ExecutionEngine.defaultEngine();
    /**
     * Identity flow over Integer that each test extends; resultsMapFilterAndPrint runs it bare and
     * expects its input back unchanged.
     */
    private final Flow<Integer, Integer> start = Step.<Integer>id().toFlow();

    @BeforeAll
    static void configure() {
        // @BeforeAll needs a static method under JUnit's default per-method lifecycle; the logger
        // discards every message.
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).configure();
    }

    private <I, O> ExecutionResult<O> run(Flow<I, O> flow, I input) {
        return engine.execute(flow, input);
    }

    @Test
    void branchRunsOnlyWhenItsConditionHoldsAndRecordsSeeTheValue() {
        List<Integer> recorded = new ArrayList<>();
        // For input 5 the condition holds, so the branch gives 50, record adds 50, and recordIf
        // (50 > 10) adds -50. For -3 the branch is skipped and -3 passes through unchanged; record
        // still adds it, but recordIf does not, because -3 > 10 is false.
        Flow<Integer, Integer> flow = start.when(x -> x > 0).then(x -> x * 10)
                .record(recorded::add)
                .recordIf(x -> x > 10, x -> recorded.add(-x));
        assertEquals(50, run(flow, 5).result());
        assertEquals(-3, run(flow, -3).result());
        assertEquals(List.of(50, -50, -3), recorded);

        // Only even inputs are doubled: 4 becomes 8, while 3 skips the step and comes out as 3.
        Flow<Integer, Integer> viaFactory = start.join(StepFactory.executeIf("double", (Integer x) -> x % 2 == 0, x -> x * 2));
        assertEquals(8, run(viaFactory, 4).result());
        assertEquals(3, run(viaFactory, 3).result());
    }

    @Test
    void breakIfAndContinueIfStopTheFlow() {
        IllegalStateException tooBig = new IllegalStateException("too big");
        // Input 5 passes the guard and the next step makes it 6. Input 11 stops the flow with the
        // very `tooBig` instance, so the `+ 1` step never runs.
        Flow<Integer, Integer> broken = start.breakIf(x -> x > 10, tooBig).then(x -> x + 1);
        assertEquals(6, run(broken, 5).result());
        assertSame(tooBig, run(broken, 11).error());
        // The function form builds the exception from the input, so 11 gives the message "11!".
        assertEquals("11!", run(start.breakIf(x -> x > 10, x -> new IllegalArgumentException(x + "!")), 11).error().getMessage());

        // continueIf stops the flow when its predicate is false. 0 fails x > 0, so the error is a
        // FlowBreakException carrying the given message.
        Flow<Integer, Integer> guarded = start.continueIf(x -> x > 0, "must be positive");
        assertEquals(1, run(guarded, 1).result());
        assertInstanceOf(FlowBreakException.class, run(guarded, 0).error());
        assertEquals("must be positive", run(guarded, 0).error().getMessage());
        // The factory form builds the message from the input: -2 gives "bad -2".
        assertEquals("bad -2", run(start.join(StepFactory.continueIf((Integer x) -> x > 0, x -> "bad " + x)), -2).error().getMessage());
    }

    @Test
    void pausesWaitForTheTimeOrTheConditionAndStopAtTheMaximumWait() {
        long s = System.currentTimeMillis();
        // The value passes through unchanged, and the test expects at least 50 ms to have passed.
        assertEquals(1, run(start.pauseFor(50, TimeUnit.MILLISECONDS), 1).result());
        assertTrue(System.currentTimeMillis() - s >= 50);

        // `until` is taken before `s`, so the measured wait can fall a few milliseconds short of
        // 80; the lower bound of 75 allows for that.
        long until = System.currentTimeMillis() + 80;
        s = System.currentTimeMillis();
        assertEquals(2, run(start.pauseUntil(x -> System.currentTimeMillis() >= until, 5, 0), 2).result());
        long waited = System.currentTimeMillis() - s;
        assertTrue(waited >= 75 && waited < 900, "waited " + waited);

        s = System.currentTimeMillis();
        // The condition never turns false, so the pause can only end at its limit. The test
        // expects that to take between one and three seconds, with the value 3 passed through.
        assertEquals(3, run(start.pauseWhile(x -> true, 20, 1), 3).result());
        waited = System.currentTimeMillis() - s;
        assertTrue(waited >= 1000 && waited < 3000, "waited " + waited);
    }

    @Test
    void recoverHandlersAndErrorMappingOnAFlow() {
        IllegalStateException boom = new IllegalStateException("boom");
        // Every negative input throws the same `boom` instance; other inputs pass through
        // unchanged.
        Flow<Integer, Integer> failing = start.then(x -> { if (x < 0) throw boom; return x; });

        // The handler gets the input and the exception, and its value replaces the failure: -1 * 1
        // gives -1.
        assertEquals(-1, run(failing.recover((in, ex) -> in * 1), -1).result());
        assertEquals(7, run(failing.recoverWhen(ex -> ex.getMessage().equals("boom"), (in, ex) -> 7), -1).result());
        // When the exception predicate rejects the error, the original `boom` stays the flow's
        // error.
        assertSame(boom, run(failing.recoverWhen(ex -> false, (in, ex) -> 7), -1).error());
        // IllegalStateException is a RuntimeException, so this handler applies. In the next line
        // IllegalArgumentException does not match, and `boom` passes through.
        assertEquals(8, run(failing.recoverOn("on", RuntimeException.class, (in, ex) -> 8), -1).result());
        assertSame(boom, run(failing.recoverOn("on", IllegalArgumentException.class, (in, ex) -> 8), -1).error());

        List<String> seen = new ArrayList<>();
        // The onError handler sees input -1 and the message "boom". The call with input 1
        // succeeds, so "not called" is never added.
        run(failing.onError((in, ex) -> seen.add("error " + in + " " + ex.getMessage())), -1);
        run(failing.onError((in, ex) -> seen.add("not called")), 1);
        // On success the callback gets an Either whose right side is the value, so input 2 adds
        // "ok 2"; the expected list shows that no "ko" was added.
        run(failing.onSuccessOrError((in, e) -> seen.add(e.isRight() ? "ok " + e.right() : "ko")), 2);
        assertEquals(List.of("error -1 boom", "ok 2"), seen);

        // mapError builds the new exception from the input and the old one: -4 and "boom" give
        // "-4:boom".
        ExecutionResult<Integer> mapped = run(failing.mapError((in, ex) -> new IllegalArgumentException(in + ":" + ex.getMessage())), -4);
        assertInstanceOf(IllegalArgumentException.class, mapped.error());
        assertEquals("-4:boom", mapped.error().getMessage());
    }

    @Test
    void unsafeStepRecoversReactsAndMapsErrors() {
        List<String> seen = new ArrayList<>();
        // 10 / 2 gives 5. 10 / 0 throws ArithmeticException, which the predicate accepts, and the
        // handler turns it into -1.
        Step<Integer, Integer> recovered = StepFactory.unsafeStep("half", (Integer x) -> 10 / x)
                .recover("r", ex -> true, (in, ex) -> -1);
        assertEquals(5, run(start.join(recovered), 2).result());
        assertEquals(-1, run(start.join(recovered), 0).result());

        // A null name is accepted. When the recovery handler itself throws, its exception
        // ("again") becomes the flow's error.
        Step<Integer, Integer> failingRecovery = StepFactory.unsafeStep((Integer x) -> 10 / x)
                .recover(null, ex -> true, (in, ex) -> { throw new IllegalStateException("again"); });
        assertEquals("again", run(start.join(failingRecovery), 0).error().getMessage());

        // Division by zero makes onError add the simple class name "ArithmeticException". In the
        // next line, 10 / 5 succeeds and adds the right side of the Either, "2".
        run(start.join(StepFactory.unsafeStep((Integer x) -> 10 / x).onError("e", (in, ex) -> seen.add(ex.getClass().getSimpleName()))), 0);
        run(start.join(StepFactory.unsafeStep((Integer x) -> 10 / x).onSuccessOrError("f", (in, e) -> seen.add("" + e.right()))), 5);
        assertEquals(List.of("ArithmeticException", "2"), seen);
        // mapError replaces the ArithmeticException with one whose message is "divide".
        assertEquals("divide", run(start.join(StepFactory.unsafeStep((Integer x) -> 10 / x)
                .mapError("m", (in, ex) -> new IllegalStateException("divide"))), 0).error().getMessage());
    }

    @Test
    void liftedEitherTryStateAndThunkFailOnTheirLeftSide() {
        IllegalStateException boom = new IllegalStateException("boom");
        // A right Either becomes the result; a left one becomes the error as the same instance.
        Step<Integer, Integer> either = Step.liftEither(x -> x > 0 ? Either.right(x) : Either.left(boom));
        assertEquals(3, run(either.toFlow(), 3).result());
        assertSame(boom, run(either.toFlow(), -3).error());

        // Try.execute catches the NumberFormatException from parsing "x", and the lifted step
        // reports it as the error.
        Step<String, Integer> tried = Step.liftTry(s -> Try.execute(() -> Integer.parseInt(s)));
        assertEquals(12, run(tried.toFlow(), "12").result());
        assertInstanceOf(NumberFormatException.class, run(tried.toFlow(), "x").error());

        // The function returns a supplier of an Either. 1 gives right(2); 0 gives left(boom).
        Step<Integer, Integer> state = Step.liftState(x -> () -> x > 0 ? Either.right(x + 1) : Either.left(boom));
        assertEquals(2, run(state.toFlow(), 1).result());
        assertSame(boom, run(state.toFlow(), 0).error());

        // The thunk always yields left, so every input fails with `boom`.
        Step<Integer, Integer> thunk = Step.liftThunk(x -> () -> Either.left(boom));
        assertSame(boom, run(thunk.toFlow(), 0).error());
    }

    @Test
    void errorStepsFlattenAndStepComposition() {
        // err with a string fails with that message. The next line shows that the function form
        // gives a FlowBreakException whose message is built from the input.
        assertEquals("stop", run(start.join(Step.err("stop")), 1).error().getMessage());
        assertInstanceOf(FlowBreakException.class, run(start.join(Step.err((Integer x) -> "stop " + x)), 1).error());
        assertEquals("stop 1", run(start.join(Step.err((Integer x) -> "stop " + x)), 1).error().getMessage());
        IllegalStateException boom = new IllegalStateException("boom");
        // error with an exception instance fails with exactly that instance. The function form
        // builds a new exception per input, for example "boom 2".
        assertSame(boom, run(start.join(Step.error(boom)), 1).error());
        assertEquals("boom 2", run(start.join(Step.error((Integer x) -> new IllegalStateException("boom " + x))), 2).error().getMessage());

        // flatten picks a step from the input: 1 runs a lifted step that gives "up", and -1 runs
        // err("down").
        Step<Integer, String> flat = Step.flatten("choose", x -> x > 0 ? Step.lift((Integer y) -> "up") : Step.err("down"));
        assertEquals("up", run(flat.toFlow(), 1).result());
        assertEquals("down", run(flat.toFlow(), -1).error().getMessage());

        Step<Integer, Integer> inc = Step.lift("inc", (Integer x) -> x + 1);
        // withInput fixes the input at 4, so the engine's null input is ignored and the result is
        // 5.
        assertEquals(5, engine.execute(inc.withInput(4), null).result());
        // compose runs the String-to-length function first: "abc" gives 3, and inc gives 4.
        assertEquals(4, engine.execute(inc.compose((String s) -> s.length()), "abc").result());
        // map turns the step's output 2 into "2!".
        assertEquals("2!", engine.execute(inc.map(x -> x + "!"), 1).result());
    }

    @Test
    void resultsMapFilterAndPrint() {
        ExecutionResult<Integer> ok = run(start, 4);
        // Input 4 maps to 5. flatmap runs another flow on 8 and takes over its result.
        assertEquals(5, ok.map(x -> x + 1).result());
        assertEquals(8, ok.flatmap(x -> run(start, x * 2)).result());
        IllegalStateException boom = new IllegalStateException("boom");
        // An exception thrown inside map turns the success into a failure with that same instance.
        assertSame(boom, ok.map(x -> { throw boom; }).error());
        // mapError on a success returns the same result object untouched.
        assertSame(ok, ok.mapError(ex -> boom));
        // A filter that rejects the value gives a FilteredOutException; one that accepts it keeps
        // 4.
        assertInstanceOf(FilteredOutException.class, ok.filter(x -> x > 10).error());
        assertEquals(4, ok.filter(x -> x < 10).result());
        assertEquals(4, ok.resultOrError().right());

        // A failure built from a message keeps that message through map. mapError swaps in the new
        // exception.
        ExecutionResult<Integer> failed = ExecutionResult.failure("nope");
        assertEquals("nope", failed.map(x -> x + 1).error().getMessage());
        assertSame(boom, failed.mapError(ex -> boom).error());
        assertSame(boom, ExecutionResult.failure(boom).resultOrError().left());
        // Success prints the value and its class name. Failure prints "Error: " followed by the
        // message.
        assertEquals("Success[4 :: java.lang.Integer]", ok.toString());
        assertEquals("Failure[Error: nope]", failed.toString());
        // A null result prints null in place of both the value and the class name, and result()
        // returns null.
        assertEquals("Success[null :: null]", run(start.then(x -> (Integer) null), 1).toString());
        assertNull(run(start.then(x -> (Integer) null), 1).result());
    }
}
