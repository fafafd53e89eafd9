package com.zennenia.flows.exceptions;

/**
 * Exception to trigger when same name has been given to more than one bookmark in same execution chain
 *
 */
public final class DuplicateBookmarkNameException extends FlowBreakException {

	private final String bookmarkName;

    /**
     * The message is used as given; the name is kept apart for getBookmarkName.
     */
    public DuplicateBookmarkNameException(String name, String message) {
        super(message);
        this.bookmarkName = name;
    }

    public final String getBookmarkName() {
        return bookmarkName;
    }
}
