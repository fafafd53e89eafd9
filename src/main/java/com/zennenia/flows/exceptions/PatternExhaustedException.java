package com.zennenia.flows.exceptions;

/**
 * Exception to trigger when an Execution step is not exhaustive, ie, doesn't have cases qualifying some inputs
 *
 */
public final class PatternExhaustedException extends FlowBreakException {
    /**
     * The input goes through string concatenation, so a null input shows as 'null'.
     */
    public PatternExhaustedException(String stepName, Object input) {
        super("Non-exhaustive pattern in step '" + stepName + "'. No branch qualified for input '" + input +
                "'. Consider using `otherwise` to make the step exhaustive.");
    }
}
