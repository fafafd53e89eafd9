// Stand-in for the maker's com.zennenia.lambda library, which no registry serves: only what this project calls.
package com.zennenia.lambda.util;

public final class Either<L, R> {

    private final boolean isRight;
    private final L left;
    private final R right;

    private Either(boolean isRight, L left, R right) {
        this.isRight = isRight;
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L left) {
        return new Either<>(false, left, null);
    }

    public static <L, R> Either<L, R> right(R right) {
        return new Either<>(true, null, right);
    }

    public boolean isLeft() {
        return !isRight;
    }

    public boolean isRight() {
        return isRight;
    }

    public L left() {
        return left;
    }

    public R right() {
        return right;
    }

    @Override
    public String toString() {
        return isRight ? "Right(" + right + ")" : "Left(" + left + ")";
    }
}
