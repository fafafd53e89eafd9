/*
 * Wraps the argument values of a call together with their count, and builds a display string once
 * at construction. inputStr can replace that text later, and toString returns the current text.
 */
package com.zennenia.flows.core;

import com.zennenia.lambda.util.Mutable;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public final class Input {

    private final Object[] inputs;
    private final int arity;
    private final Mutable<String> inputStr;

    private Input(Object... inputs) {
        this.inputs = inputs;
        this.arity = inputs.length;
        // One value prints as its stringified form, with null printed as "null". No values print
        // "()". Two values print "(x, y)", where x and y are the SjfUtil.stringify results.
        this.inputStr = Mutable.of(arity == 1 ? Objects.toString(SjfUtil.stringify(inputs[0])) :
                                   arity == 0 ? "()" : '(' +
                                                       Arrays.stream(inputs)
                                                       .map(SjfUtil::stringify)
                                                       .collect(Collectors.joining(", ")) +
                                                       ')');
    }

    public static Input of(Object... inputs) {
        return new Input(inputs);
    }

    public final Object[] inputs() {
        return inputs;
    }

    public final int arity() {
        return arity;
    }

    public final Input inputStr(String value) {
        // A null replacement is ignored, so the previous display text is kept.
        if (value != null) {
            inputStr.mutate(x -> value);
        }
        return this;
    }

    @Override
    public final String toString() {
        return inputStr.get();
    }
}
