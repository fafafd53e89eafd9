/*
 * Holds a key and a value in final fields; of is the only way to build one outside the class.
 */
package com.zennenia.flows.core;

/**
 * Key-value pair holding a variable
 *
 */
public final class Var {
	private final String key;
	private final Object val;

	private Var(final String key, final Object val) {
		this.key = key;
		this.val = val;
	}

	public static Var of(final String key, Object val) {
		return new Var(key, val);
	}

	final String key() {
		return key;
	}

	final Object val() {
		return val;
	}
}
