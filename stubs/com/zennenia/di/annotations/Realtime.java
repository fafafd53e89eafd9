// Stand-in for the maker's com.zennenia.di library, which no registry serves: only what this project calls.
package com.zennenia.di.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a provider parameter whose value is handed in at request time under the given key.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Realtime {

    String key();

    boolean nullable() default false;
}
