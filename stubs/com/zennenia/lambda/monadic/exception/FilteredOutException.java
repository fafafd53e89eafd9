// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.monadic.exception;

public class FilteredOutException extends RuntimeException {

    public FilteredOutException(Object value) {
        super("Value filtered out: " + value);
    }
}
