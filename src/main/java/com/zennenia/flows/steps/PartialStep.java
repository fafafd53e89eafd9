/*
 * Half-built step completed by then, which takes an executable or step and returns T.
 */
package com.zennenia.flows.steps;

import com.zennenia.flows.core.AbstractStep;
import com.zennenia.lambda.executable.Executable;

public interface PartialStep<I, O, T> {
    T then(Executable<I, O> executable);

    T then(AbstractStep<I, O> step);
}
