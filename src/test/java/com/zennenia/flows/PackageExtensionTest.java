/*
 * Binds an extension that lists no modules and only the package com.zennenia.flows.ext, then
 * checks that the bookmark store is chosen by the id in the system property sjf.bookmark.store.id.
 * An unknown id must make configure throw an SjfException and leave no configured instance. The id
 * bytesStore, the name of StoreProvider's provider method, must then configure successfully.
 */
package com.zennenia.flows;

import com.zennenia.flows.core.SjfConfiguration;
import com.zennenia.flows.core.SjfExtension;
import com.zennenia.flows.exceptions.SjfException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * An extension whose packages() hold a provider class, and the store chosen by its id.
 */
class PackageExtensionTest {

    private static final SjfExtension EXTENSION = new SjfExtension() {
        @Override
        protected List<Object> modules() {
            return List.of();
        }

        @Override
        protected List<String> packages() {
            return List.of("com.zennenia.flows.ext");
        }
    };

    @BeforeAll
    static void configure() {
        // An id that matches no provider must fail the whole configure call, not leave a
        // half-built configuration behind.
        System.setProperty("sjf.bookmark.store.id", "noSuchStore");
        assertThrows(SjfException.class,
                () -> SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).bindExtension(EXTENSION).configure());
        assertNull(SjfConfiguration.configuredInstance());

        // bytesStore is the name of the @DependencyProvider method in StoreProvider.
        System.setProperty("sjf.bookmark.store.id", "bytesStore");
        SjfConfiguration.defaultConfiguration().withDefaultLogger(msg -> { }).bindExtension(EXTENSION).configure();
    }

    @Test
    void providerClassInExtensionPackageChosenByIdProvidesTheBookmarkStore() {
        ExtensionTest.assertStoreIsUsed();
    }
}
