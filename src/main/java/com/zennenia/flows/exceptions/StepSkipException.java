package com.zennenia.flows.exceptions;

/**
 * Exception to trigger when an Execution step is skipped
 *
 */
public class StepSkipException extends RuntimeException {
    /**
     * Not a FlowBreakException, so handlers for that type do not catch it.
     */
    public StepSkipException(String message) {
        super(message);
    }
}
