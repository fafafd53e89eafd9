/*
 * Records which execution first claimed an idempotent id and which fully qualified bookmark names
 * that execution has already used.
 */
package com.zennenia.flows.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BookmarkKeys {

    /**
     * The map serves as a concurrent set, so every key maps to this one placeholder.
     */
    private static final Object DUMMY = new Object();

    private final String id;
    private final String lastBookmarkName;
    private final Map<String, Object> fqBmMap;

    public BookmarkKeys(String id, String lastBookmarkName) {
        this.id = id;
        this.lastBookmarkName = lastBookmarkName;
        this.fqBmMap = new ConcurrentHashMap<>();
    }

    public String id() {
        return id;
    }

    public String lastBookmarkName() {
        return lastBookmarkName;
    }

    boolean isUniqueFqBm(String fqBm) {
        // putIfAbsent is atomic, so for a given name exactly one caller gets true and every later
        // call gets false.
        return fqBmMap.putIfAbsent(fqBm, DUMMY) == null;
    }
}
