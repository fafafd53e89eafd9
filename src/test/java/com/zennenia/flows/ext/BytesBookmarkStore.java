/*
 * An in-memory bookmark store that keeps each bookmark as the bytes from the inherited serialize
 * and rebuilds it with deserialize on get.
 */
package com.zennenia.flows.ext;

import com.zennenia.flows.core.Bookmark;
import com.zennenia.flows.core.BookmarkStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A caller's own store: keeps each bookmark as the bytes that serialize gives.
 */
public class BytesBookmarkStore extends BookmarkStore {

    public final Map<String, byte[]> saved = new ConcurrentHashMap<>();

    @Override
    public String type() {
        return "bytes";
    }

    @Override
    public void set(String id, Bookmark bookmark) throws Exception {
        saved.put(id, serialize(bookmark));
    }

    @Override
    public Bookmark get(String id, Bookmark defaultValue) throws Exception {
        byte[] bytes = saved.get(id);
        // An id never set returns defaultValue without deserializing anything.
        return bytes == null ? defaultValue : deserialize(bytes);
    }
}
