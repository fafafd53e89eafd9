// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.monadic;

import com.zennenia.lambda.util.Either;

@FunctionalInterface
public interface State<R> {

    Either<Exception, R> result();
}
