package com.zennenia.flows.exceptions;

/**
 * Exception raised when completable with given name and type was not found in execution-context
 *
 */
public final class CompletableNotFoundException extends FlowBreakException {
	private final String key;

	/**
	 * type appears only in the message; only key is kept for getKey.
	 */
	public CompletableNotFoundException(String key, String type) {
		super("Completable with name '" + key + "' and type '" + type + "' not found!");
		this.key = key;
	}

	public final String getKey() {
		return key;
	}
}
