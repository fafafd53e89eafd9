// Stand-in for the maker's com.zennenia.di library, which no registry serves: only what this project calls.
package com.zennenia.di.exceptions;

public class SdfException extends RuntimeException {

    public SdfException(String message) {
        super(message);
    }

    public SdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
