/*
 * Keeps one shared, process-wide store of bookmarks keyed by idempotent id, held in a concurrent
 * map.
 */
package com.zennenia.flows.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InMemoryBookmark extends BookmarkStore {

    private static final InMemoryBookmark instance = new InMemoryBookmark();
    private final Map<String, Bookmark> inMemoryStore;


    private InMemoryBookmark() {
        this.inMemoryStore = new ConcurrentHashMap<>();
    }

    static InMemoryBookmark getInstance() {
        return instance;
    }

    @Override
    public String type() {
        return "InMemory";
    }

    @Override
    public final void set(String idempotentId, Bookmark bookmark) {
        inMemoryStore.put(idempotentId, bookmark);
    }

    @Override
    public final Bookmark get(String idempotentId, Bookmark initial) {
        // Stores the initial bookmark only when the id has no entry, and otherwise returns the
        // existing one. A null initial is not stored.
        return inMemoryStore.computeIfAbsent(idempotentId, x -> initial);
    }
}
