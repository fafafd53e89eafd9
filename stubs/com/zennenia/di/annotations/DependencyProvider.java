// Stand-in for the maker's com.zennenia.di library, which no registry serves: only what this project calls.
package com.zennenia.di.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that provides a dependency of its declared return type.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DependencyProvider {

    boolean singleton() default true;
}
