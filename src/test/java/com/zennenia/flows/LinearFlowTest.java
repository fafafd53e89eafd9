/*
 * Checks that a linear flow runs its steps in order, feeds each step's output to the next, and
 * records one frame per named step. It also checks that the first failing step stops the flow,
 * with the thrown exception as the error. The static names helper, which reads frame names from a
 * result, is shared with RetryTest.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.core.StepFrame;
import com.zennenia.flows.steps.Step;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Linear flows.
 */
class LinearFlowTest {

    private final ExecutionEngine engine = ExecutionEngine.defaultEngine();

    @BeforeAll
    static void configure() {
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).configure();
    }

    /**
     * The list is returned only after recordExecution, so callers rely on it calling the consumer
     * with the frames before it returns.
     */
    static List<String> names(ExecutionResult<?> res) {
        List<String> names = new ArrayList<>();
        res.recordExecution(frames -> names.addAll(frames.stream().map(StepFrame::name).collect(Collectors.toList())));
        return names;
    }

    @Test
    void linearFlowRunsEachStepInOrderWithAFramePerNamedStep() {
        // 5 doubles to 10 and inc makes it 11; map gives "v11". Only the two named steps appear as
        // frames, so map adds none.
        Flow<Integer, String> flow = Step.lift("double", (Integer x) -> x * 2).toFlow()
                .then("inc", x -> x + 1)
                .map(x -> "v" + x);

        ExecutionResult<String> res = engine.execute(flow, 5);

        assertTrue(res.isSuccess());
        assertEquals("v11", res.result());
        assertEquals(List.of("double", "inc"), names(res));
    }

    @Test
    void composeWithInputShiftFlattenAndJoin() {
        Flow<Integer, Integer> base = Flow.lift(Step.lift("inc", (Integer x) -> x + 1));
        // compose parses "7" first, then inc gives 8.
        assertEquals(8, engine.execute(base.compose((String s) -> Integer.parseInt(s)), "7").result());
        // withInput fixes the input at 3, ignoring the engine's null, and the result is 4. In the
        // next line, shift replaces the value with the supplier's output.
        assertEquals(4, engine.execute(base.withInput(3), null).result());
        assertEquals("shifted", engine.execute(base.shift(() -> "shifted"), 1).result());

        // The choice is made on base's output, not on the raw input: 1 becomes 2, which is
        // positive, giving "+2"; -1 becomes 0, which is not positive, giving "-0".
        Flow<Integer, String> flat = base.flatten(x -> x > 0
                ? Step.lift("positive", (Integer y) -> "+" + y)
                : Step.lift("negative", (Integer y) -> "-" + y));
        assertEquals("+2", engine.execute(flat, 1).result());
        assertEquals("-0", engine.execute(flat, -1).result());

        AbstractStep<Integer, Integer> twice = Step.lift("times2", (Integer x) -> x * 2);
        // 4 becomes 5, then 10, then 10. The joined step appears at the top level under the group
        // name "group", not as "times2", and Step.id() appears as "identity".
        ExecutionResult<Integer> joined = engine.execute(base.join("group", twice).join(Step.id()), 4);
        assertEquals(10, joined.result());
        assertEquals(List.of("inc", "group", "identity"), names(joined));
    }

    @Test
    void stepThatThrowsGivesFailureCarryingTheExceptionAndStopsTheFlow() {
        IllegalStateException boom = new IllegalStateException("boom");
        List<Integer> reached = new ArrayList<>();
        // The explicit type argument supplies the output type, which a lambda that only throws
        // cannot give.
        Flow<Integer, Integer> flow = Step.lift("ok", (Integer x) -> x).toFlow()
                .<Integer>then("fails", x -> { throw boom; })
                .then("after", x -> { reached.add(x); return x; });

        ExecutionResult<Integer> res = engine.execute(flow, 1);

        assertTrue(res.isFailure());
        assertSame(boom, res.error());
        assertTrue(reached.isEmpty());
        // The failing step gets a frame, but "after" gets none, and `reached` stays empty.
        assertEquals(List.of("ok", "fails"), names(res));
    }
}
