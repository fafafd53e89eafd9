package com.zennenia.flows.exceptions;

/**
 * Thrown to indicate a breach in Execution Contract
 *
 */
public class FlowBreakException extends RuntimeException {
    /**
     * Unchecked base of the contract-breach exceptions, so callers need no throws clause.
     */
    public FlowBreakException(String message) {
        super(message);
    }
}
