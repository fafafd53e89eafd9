package com.zennenia.flows.exceptions;

/**
 * Unchecked exception thrown to indicate an Execution flow breach owing to issues in Library's Control Flow rather
 * than actual exception being thrown by some step
 *
 */
public class SjfException extends RuntimeException {
    public SjfException(String message) {
        // The cause is set to null explicitly, so initCause can no longer be called on this
        // exception.
        super(message, null);
    }

    public SjfException(String message, Exception error) {
        super(message, error);
    }
}
