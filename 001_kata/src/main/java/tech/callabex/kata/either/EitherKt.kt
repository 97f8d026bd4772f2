/*
 * Extension functions over a two-sided Either (Left or Right) for folding, checking, binding,
 * mapping, filtering, extracting, joining and sequencing lists. Most right-side operations return
 * a Left untouched and apply their function only to a Right, and the Left variants mirror this.
 * bindTry and mapTry catch any Throwable into an EitherTryResult that also keeps the input right
 * value, and handler turns that result back into an Either, so handler is called after them.
 * sequence turns a list of Eithers into one Either and stops at the first Left.
 */
package tech.callabex.kata.either

import tech.callabex.kata.either.EitherTryResult.EitherResult
import tech.callabex.kata.either.EitherTryResult.ExceptionThrown

// Fold:
inline fun <L, R, A> Either<L, R>.fold(fnL: (L) -> A, fnR: (R) -> A): A = when (this) {
    is Left<L> ->
        fnL(left)
    is Right<R> ->
        fnR(right)
}

// Two-step fold: foldL supplies the function for the left value, foldR the one for the right value
fun <L, R, A> Either<L, R>.foldL(fnL: (L) -> A) = FoldIntermediate<L, R, A>(this, fnL)

/**
 * Second step of foldL: applies the stored fnL or the given fnR depending on the stored either's
 * side, so foldL(f).foldR(g) gives the same result as fold(f, g).
 */
fun <L, R, A> FoldIntermediate<L, R, A>.foldR(fnR: (R) -> A): A = when (either) {
    is Left<L> ->
        fnL(either.left)
    is Right<R> ->
        fnR(either.right)
}

// Checks:
val Either<*, *>.isLeft: Boolean
    get() = when (this) {
        is Left<*> ->
            true
        is Right<*> ->
            false
    }

val Either<*, *>.isRight: Boolean
    get() = when (this) {
        is Left<*> ->
            false
        is Right<*> ->
            true
    }

// Binding:
inline fun <L, R, S> Either<L, R>.bind(fn: (R) -> Either<L, S>): Either<L, S> = when (this) {
    is Left<L> ->
        this
    is Right<R> ->
        fn(right)
}

/**
 * Like bind, but fn runs with an EitherFixedLeftSyntax receiver, so its body can build results
 * without restating the left type.
 */
inline fun <L, R, S> Either<L, R>.bindSyntax(fn: EitherFixedLeftSyntax<L>.(R) -> Either<L, S>): Either<L, S> =
    when (this) {
        is Left<L> ->
            this
        is Right<R> ->
            fn(Either.fixedLeftSyntax(), right)
    }

// Mapping:
inline fun <L, R, S> Either<L, R>.map(fn: (R) -> S): Either<L, S> = when (this) {
    is Left<L> ->
        this
    is Right<R> ->
        Either.fixedLeftSyntax<L>().right(fn(right))
}

// Filters for Right:
inline fun <L, R> Either<L, R>.filter(body: FilterSyntax<L, R>.() -> Unit): Either<L, R> = when (this) {
    is Left<L> ->
        this
    is Right<R> -> {
        val r = right
        // body configures a fresh FilterSyntax, which is then destructured into the predicate and
        // the handler for a failing value.
        val (test, handler) = FilterSyntax<L, R>()
            .apply(body)

        // A passing value returns this same instance; a failing one is replaced by whatever the
        // handler returns, which may be a Left or a different Right.
        if (test(r))
            this
        else
            handler(r)
    }
}

/**
 * Runs body only on a Right, for side effects, and returns the receiver unchanged so it can sit in
 * a chain.
 */
inline fun <L, R> Either<L, R>.peekRight(body: (R) -> Unit): Either<L, R> {
    if (this is Right<R>) {
        body(this.right)
    }
    return this
}

inline fun <L, R> Either<L, R>.peekLeft(body: (L) -> Unit): Either<L, R> {
    if (this is Left<L>) {
        body(this.left)
    }
    return this
}

// Quick accessors:
inline fun <L, R> Either<L, R>.onLeft(block: (Either<L, R>) -> Nothing): R = when (this) {
    is Left<L> ->
        block(this)
    is Right<R> ->
        this.right
}

/**
 * block returns Nothing, so it must throw or return non-locally; otherwise the expression yields
 * the left value.
 */
inline fun <L, R> Either<L, R>.onRight(block: (Either<L, R>) -> Nothing): L = when (this) {
    is Left<L> ->
        this.left
    is Right<R> ->
        block(this)
}

/**
 * Callable only when both sides share a type, so either side can be returned as T directly.
 */
fun <T> Either<T, T>.get(): T = when (this) {
    is Left<T> ->
        this.left
    is Right<T> ->
        this.right
}

/**
 * Throws NoSuchElementException for a Right, so check isLeft first when unsure.
 */
fun <L> Either<L, *>.getLeft(): L = when (this) {
    is Left<L> ->
        this.left
    is Right<*> ->
        throw NoSuchElementException("this Either contains a right value!")
}

fun <R> Either<*, R>.getRight(): R = when (this) {
    is Left<*> ->
        throw NoSuchElementException("this Either contains a left value!")
    is Right<R> ->
        this.right
}

/**
 * o is evaluated even for a Right; orElseGet computes the fallback only for a Left.
 */
fun <R> Either<*, R>.orElse(o: R): R = when (this) {
    is Left<*> ->
        o
    is Right<R> ->
        this.right
}

/**
 * Converts a left value into the right type, e.g. Left(3) with { it * 2 } gives 6.
 */
inline fun <L, R> Either<L, R>.orElseMap(fn: (L) -> R): R = when (this) {
    is Left<L> ->
        fn(this.left)
    is Right<R> ->
        this.right
}

inline fun <L, R> Either<L, R>.orElseGet(fn: () -> R): R = when (this) {
    is Left<L> ->
        fn()
    is Right<R> ->
        this.right
}

inline fun <R> Either<*, R>.orThrow(fn: () -> Throwable): R = when (this) {
    is Left<*> ->
        throw fn()
    is Right<R> ->
        this.right
}

// Binding:
inline fun <L, R, M> Either<L, R>.bindLeft(fn: (L) -> Either<M, R>): Either<M, R> = when (this) {
    is Left<L> ->
        fn(left)
    is Right<R> ->
        this
}

/**
 * Left-side mirror of bindSyntax, giving fn an EitherFixedRightSyntax receiver.
 */
inline fun <L, R, M> Either<L, R>.bindLeftSyntax(fn: EitherFixedRightSyntax<R>.(L) -> Either<M, R>): Either<M, R> =
    when (this) {
        is Left<L> ->
            fn(Either.fixedRightSyntax(), left)
        is Right<R> ->
            this
    }

// Filters for Left:
inline fun <L, R> Either<L, R>.filterLeft(body: FilterLeftSyntax<L, R>.() -> Unit): Either<L, R> = when (this) {
    is Left<L> -> {
        val l = left
        val (test, handler) = FilterLeftSyntax<L, R>()
            .apply(body)

        // Same pass or fail rule as filter, applied to the left value.
        if (test(l))
            this
        else
            handler(l)
    }
    is Right<R> ->
        this
}

// Mapping:
inline fun <L, R, M> Either<L, R>.mapLeft(fn: (L) -> M): Either<M, R> = when (this) {
    is Left<L> ->
        Either.fixedRightSyntax<R>().left(fn(left))
    is Right<R> ->
        this
}

// Join:
// A Left holds no nested Either and is returned as it is.
fun <L, R> Either<L, Either<L, R>>.join(): Either<L, R> =
    this.foldL { this as Either<L, R> }
        .foldR { it }

/**
 * Joins an `Either` that carries a nested `Either` on its left side; a `Right` is returned as it is.
 */
@JvmName("joinViaLeft")
fun <L, R> Either<Either<L, R>, R>.join(): Either<L, R> =
    this.foldL { it }
        .foldR { this as Either<L, R> }

// Binding and mapping that catch exceptions thrown on the Right side:
inline fun <L, R, S> Either<L, R>.bindTry(fn: EitherFixedLeftSyntax<L>.(R) -> Either<L, S>): EitherTryResult<L, R, S> =
    when (this) {
        is Left<L> ->
            EitherResult(this)
        is Right<R> -> try {
            EitherResult(fn(Either.fixedLeftSyntax(), right))
        } catch (e: Throwable) {
            // Keeps the original right input next to the exception so handler can use both.
            ExceptionThrown(right, e)
        }
    }

/**
 * Like map, but a throwing fn yields ExceptionThrown instead of propagating.
 */
inline fun <L, R, S> Either<L, R>.mapTry(fn: (R) -> S): EitherTryResult<L, R, S> = when (this) {
    is Left<L> ->
        EitherResult(this)
    is Right<R> -> try {
        EitherResult(Either.fixedLeftSyntax<L>().right(fn(right)))
    } catch (e: Throwable) {
        ExceptionThrown(right, e)
    }
}

/**
 * A normal result passes through as it is; a caught exception is turned into an Either by fn.
 */
inline fun <L, R, S> EitherTryResult<L, R, S>.handler(fn: EitherFixedLeftSyntax<L>.(R, Throwable) -> Either<L, S>):
    Either<L, S> = when (this) {
    is EitherResult<L, S> ->
        this.e
    is ExceptionThrown<R> ->
        fn(Either.fixedLeftSyntax(), this.r, this.exc)
}

// Converters:
fun <L, R> List<Either<L, R>>.sequence(): Either<L, List<R>> { return when {
    // An empty list gives a Right holding an empty list.
    isEmpty() ->
        Either.right(listOf())
    // A single element is handled directly, without building the ArrayList.
    size == 1 -> {
        val e = this[0]

        when (e) {
            is Left<L> ->
                e
            is Right<R> ->
                Either.fixedLeftSyntax<L>().right(listOf(e.right))
        }
    }
    else -> {
        val values = ArrayList<R>()

        for (v in this) {
            if (v.isLeft)
                // Returns the first Left found, e.g. [Right(1), Left("x"), Right(3)] gives
                // Left("x") and the third element is never examined.
                return v as Left<L>
            else
                values.add(v.getRight())
        }
        // Every element was a Right, and values keep the input order, e.g. [Right(1), Right(2)]
        // gives Right([1, 2]).
        Either.right(values.toList())
    }
}
}
