package com.zennenia.flows.exceptions;

/**
 * Unchecked, so it can be returned as a step's error without a throws clause.
 */
public final class AsyncTimeoutException extends RuntimeException {
    private final String stepName;
    private final long timeTaken;

    /**
     * @param name            name of the step
     * @param timeTaken       time taken till Timeout, in millis
     */
    public AsyncTimeoutException(String name, long timeTaken) {
        // Name "fetch" and 1500 give "Async Step 'fetch' timed out after 1500 millis!".
        super("Async Step '" + name + "' timed out after " + timeTaken + " millis!");
        this.stepName = name;
        this.timeTaken = timeTaken;
    }

    public final String getStepName() {
        return stepName;
    }

    /**
     * @return    Time Taken (in millis) while waiting for the async step before this Timeout
     */
    public long getTimeTaken() {
        return timeTaken;
    }
}
