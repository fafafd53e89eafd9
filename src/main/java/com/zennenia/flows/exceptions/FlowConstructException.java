package com.zennenia.flows.exceptions;

/**
 * Exception to trigger when an Execution flow is being constructed in illegal manner
 *
 */
public class FlowConstructException extends FlowBreakException {
    /**
     * Extends FlowBreakException, so handlers for that type also catch this.
     */
    public FlowConstructException(String message) {
        super(message);
    }
}
