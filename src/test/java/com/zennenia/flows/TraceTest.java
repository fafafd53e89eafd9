/*
 * Checks how an execution trace is rendered as printed lines, as JSON and as HTML. Printing
 * shortens values to a maximum length, while recorded frames keep the full values. Money shows a
 * method marked @StringValue supplying a value's printed text, and Secret shows a StepContent
 * supplying its own stringValue. The print limit of 12 comes from a system property set before the
 * configuration is installed.
 */
package com.zennenia.flows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.core.StepContent;
import com.zennenia.flows.core.StepContext;
import com.zennenia.flows.core.StepFrame;
import com.zennenia.flows.core.StringValue;
import com.zennenia.flows.steps.Step;
import com.zennenia.flows.steps.StepFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Traces.
 */
class TraceTest {

    private final ExecutionEngine engine = ExecutionEngine.defaultEngine();

    /**
     * Printed through show: integer division makes 250 cents read "2 EUR".
     */
    public static final class Money {
        private final int cents;

        Money(int cents) {
            this.cents = cents;
        }

        @StringValue
        public String show() {
            return cents / 100 + " EUR";
        }
    }

    /**
     * Always prints as "***", whatever the step produced.
     */
    public static final class Secret implements StepContent {
        @Override
        public String stringValue() {
            return "***";
        }
    }

    @BeforeAll
    static void configure() {
        // The printed-trace test expects values cut after 12 characters.
        System.setProperty("sjf.step.content.print.max.length", "12");
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).configure();
    }

    private static List<String> printed(ExecutionResult<?> res) {
        List<String> lines = new ArrayList<>();
        // printExecution passes each line of the trace to the consumer; the test reads them after
        // the call returns.
        res.printExecution(lines::add);
        return lines;
    }

    @Test
    void printedTraceShowsEachFrameWithItsValuesCutToTheMaximumLength() {
        Flow<Integer, String> flow = Step.lift("money", (Integer c) -> new Money(c)).toFlow()
                .then("secret", m -> new Secret())
                .then("long", s -> "abcdefghijklmnopqrstuvwxyz");
        ExecutionResult<String> res = engine.execute(flow, 250);

        List<String> lines = printed(res);
        assertEquals("Flow Execution:", lines.get(0));
        // The first frame line starts with " +- " and later ones with " |- ". Each line shows the
        // step name, its input and its output in printed form.
        assertTrue(lines.get(1).startsWith(" +- {money: 250 -> 2 EUR ("), lines.get(1));
        assertTrue(lines.get(2).startsWith(" |- {secret: 2 EUR -> *** ("), lines.get(2));
        // The 26-letter string is cut to its first 12 letters, followed by "...".
        assertTrue(lines.get(3).startsWith(" |- {long: *** -> abcdefghijkl... ("), lines.get(3));

        List<StepFrame> recorded = new ArrayList<>();
        res.recordExecution(recorded::addAll);
        // The recorded frame still holds the full string.
        assertEquals("abcdefghijklmnopqrstuvwxyz", recorded.get(2).output());
    }

    @Test
    void traceAsJsonIsValidForASuccessAndAFailure() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // Input 1 becomes 2, then 4 inside the group; the check passes, and the fork gives [4,
        // -4]. Input 9 becomes 10, then 20, and the check fails with "too big".
        Flow<Integer, List<Integer>> flow = Step.lift("inc", (Integer x) -> x + 1).toFlow()
                .join("group", Step.lift("twice", (Integer x) -> x * 2))
                .then("check", x -> { if (x > 10) throw new IllegalStateException("too big"); return x; })
                .join(StepFactory.newSerialStep("fork").add((Integer x) -> x).add(x -> -x).successResults());

        JsonNode ok = json.readTree(engine.execute(flow, 1).getExecutionAsJson());
        assertEquals("inc", ok.get(0).get("name").asText());
        // The grouped step's own frame sits in the subFlow array of the group's entry.
        assertEquals("twice", ok.get(1).get("subFlow").get(0).get("name").asText());
        assertEquals("[4, -4]", ok.get(ok.size() - 1).get("output").asText());

        JsonNode failed = json.readTree(engine.execute(flow, 9).getExecutionAsJson());
        assertTrue(failed.get(failed.size() - 1).get("error").asText().contains("too big"));

        // The quote, backslash, carriage return and line feed must survive JSON escaping in the
        // step name, the input, a StepContext.log entry, the output and the error text.
        String text = "say \"hi\"\\ \r\n";
        Flow<String, String> quoting = Step.lift("q\"uote", (String s) -> { StepContext.log(s); return s; }).toFlow()
                .then("fail", s -> { throw new IllegalStateException(s); });
        JsonNode quoted = json.readTree(engine.execute(quoting, text).getExecutionAsJson());
        assertEquals("q\"uote", quoted.get(0).get("name").asText());
        assertEquals(text, quoted.get(0).get("input").asText());
        assertEquals(text, quoted.get(0).get("logs").get(0).asText());
        assertEquals(text, quoted.get(0).get("output").asText());
        assertTrue(quoted.get(1).get("error").asText().contains(text));
    }

    @Test
    void traceAsHtmlIsOnePageWithEveryFrameEscaped() {
        // The output "<b>1" must appear only in escaped form, while the page starts with <html>
        // and ends with </html>.
        String html = engine.execute(Step.lift("tag", (Integer x) -> "<b>" + x).toFlow(), 1).getExecutionAsHtml();
        assertTrue(html.startsWith("<html>"));
        assertTrue(html.endsWith("</html>"));
        assertTrue(html.contains("tag"));
        assertTrue(html.contains("&lt;b&gt;1"));
        assertFalse(html.contains("<b>1"));
    }

    @Test
    void forkWhosePartGivesNullStillPrints() {
        ExecutionResult<List<Integer>> res = engine.execute(StepFactory.newSerialStep("s")
                .add((Integer x) -> (Integer) null).add(x -> x + 1).successResults().toFlow(), 1);

        assertTrue(res.isSuccess(), String.valueOf(res.error()));
        // Arrays.asList is used because List.of rejects null elements. The first part's null
        // result is kept beside 2.
        assertEquals(Arrays.asList(null, 2), res.result());
        List<StepFrame> recorded = new ArrayList<>();
        res.recordExecution(recorded::addAll);
        // The frame output prints the part results, with the null success shown as "null :: null".
        assertTrue(recorded.get(0).output().startsWith("[Success[null :: null], Success[2 :: java.lang.Integer]]"));
    }
}
