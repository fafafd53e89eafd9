package com.zennenia.flows.ext;

import com.zennenia.di.annotations.DependencyProvider;
import com.zennenia.flows.core.BookmarkStore;

/**
 * Provides the store, as a module object or found in this package.
 */
public class StoreProvider {

    public static final BytesBookmarkStore STORE = new BytesBookmarkStore();

    @DependencyProvider
    BookmarkStore bytesStore() {
        return STORE;
    }
}
