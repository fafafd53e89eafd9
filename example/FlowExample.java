import com.zennenia.flows.Flow;
import com.zennenia.flows.core.ExecutionEngine;
import com.zennenia.flows.core.ExecutionResult;
import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.steps.Step;

/**
 * Builds a flow of a few steps and runs it: the result and the trace of the run are printed.
 */
public class FlowExample {

    public static void main(String[] args) {
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).configure();

        Flow<String, String> flow = Step.lift("parse", (String s) -> Integer.parseInt(s.trim()))
                .toFlow()
                .then("square", x -> x * x)
                .map(x -> "squared: " + x);

        ExecutionResult<String> res = ExecutionEngine.defaultEngine().execute(flow, " 12 ");

        System.out.println(res);
        res.printExecution(System.out::println);
    }
}
